/*
 * Starts the directory server once for the class and looks up authentication certificates by
 * personal code. It compares each result byte for byte with the certificate file under pki/.
 */
package ee.lanrania.digidoc.ldap;

import static org.junit.Assert.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import ee.lanrania.stubs.DirectoryServer;
import ee.lanrania.utils.FileHandling;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8, against the directory's stand-in that stubs/config.cfg points at. */
public class LDAPSearchTest {

	static InMemoryDirectoryServer directory;

	@BeforeClass
	public static void start() throws Exception {
		directory = DirectoryServer.start();
	}

	@AfterClass
	public static void stop() {
		// LDAPSearch is closed down before the server shuts down.
		new LDAPSearch().destroy();
		directory.shutDown(true);
	}

	@Test
	public void findsEachPersonsOwnCertificate() throws Exception {
		assertArrayEquals(FileHandling.getBytesFromFile(new File("pki/10000000000.cer")), LDAPSearch.findAuthCertificate("10000000000"));
		assertArrayEquals(FileHandling.getBytesFromFile(new File("pki/38001010001.cer")), LDAPSearch.findAuthCertificate("38001010001"));
	}

	@Test(expected = IndexOutOfBoundsException.class)
	public void unknownCodeThrows() throws Exception {
		// An unknown code throws IndexOutOfBoundsException instead of returning null.
		LDAPSearch.findAuthCertificate("49999999999");
	}
}
