/*
 * Loads config.cfg on the first call and returns the same Configuration after that. If loading
 * fails, the error is logged and null is returned, and the next call tries to load again.
 */
package ee.lanrania.utils;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

public class ConfigurationProvider {
    
	private static Configuration config;

	/**
	 * Initialize configuration
	 * @return Singleton Configuration
	 */
	public static Configuration getConfig() {
                
		if (config == null) {
			try {
				config = new PropertiesConfiguration("config.cfg");
			} catch (ConfigurationException ex) {
				Logger.getLogger(ConfigurationProvider.class).error(ex.getMessage(), ex);
			}
		}
		return config;
	}

}
