/*
 * Loads the DigiDoc configuration that the other classes' ConfigManager.instance() calls depend
 * on, and resets it.
 */
package ee.lanrania.digidoc;

import ee.sk.utils.ConfigManager;

public class DigiDocInitializer {

    public DigiDocInitializer(String digiDocConfigPath) {
        ConfigManager.init(digiDocConfigPath);
    }

    public void destroy() {
        ConfigManager.instance().reset();
    }
}
