/*
 * Fetches an authentication certificate by serial number over LDAP, through one static connection
 * shared by every caller. Host and port come from the shared configuration. The lookup is
 * synchronized on the class, so only one search uses the connection at a time. destroy closes the
 * shared connection and clears it.
 */
package ee.lanrania.digidoc.ldap;

import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import ee.lanrania.utils.ConfigurationProvider;

import org.apache.commons.configuration.Configuration;

public class LDAPSearch {
	private static final Configuration configuration = ConfigurationProvider.getConfig();
	private static LDAPConnection connection = new LDAPConnection();
	
	public synchronized static byte[] findAuthCertificate(String serialNumber) throws LDAPException{
		connection.connect(configuration.getString("ldap.host"), configuration.getInt("ldap.port"));
		// equality filter escapes the value, so it cannot alter the filter expression
		Filter filter = Filter.createEqualityFilter("serialNumber", String.valueOf(serialNumber));
		// Searches the whole subtree under the authentication branch, and the empty attribute list
		// asks for all user attributes.
		SearchRequest searchRequest	= new SearchRequest("ou=Authentication,o=ESTEID,c=EE", SearchScope.SUB, filter, new String[]{});
		SearchResult searchResult = connection.search(searchRequest);
	    // Only the first match is used; an empty result makes get(0) throw
	    // IndexOutOfBoundsException.
	    SearchResultEntry sre = searchResult.getSearchEntries().get(0);
		return sre.getAttribute("userCertificate;binary").getValueByteArray();
	}

	public void destroy() {
		connection.close();
		connection = null;
	}
	
}
