/*
 * Stand-in for SK's LDAP directory (a server): UnboundID's in-memory directory server on
 * 127.0.0.1, loaded from stubs/directory.ldif, without schema checking.
 */
package ee.lanrania.stubs;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

public class DirectoryServer {

	/** The port that ldap.port in stubs/config.cfg names. */
	public static final int PORT = 18389;

	public static InMemoryDirectoryServer start() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("c=EE");
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), PORT, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, "directory.ldif");
		server.startListening();
		return server;
	}
}
