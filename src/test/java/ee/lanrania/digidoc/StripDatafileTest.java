/*
 * Builds a DDOC that embeds two data files and writes it to a temporary file. It then passes the
 * file's bytes to StripDatafile.strip and checks that each data file reappears in the working
 * directory under its original name with identical bytes. Those outputs lie outside
 * TemporaryFolder, so the finally block deletes them.
 */
package ee.lanrania.digidoc;

import static org.junit.Assert.*;

import ee.lanrania.utils.FileHandling;
import ee.sk.digidoc.SignedDoc;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 7: the data files are saved in the working directory, stubs/. */
public class StripDatafileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void savesEveryDataFileUnderItsOwnName() throws Exception {
		// The class has no setup method, so the test loads the configuration itself.
		new DigiDocInitializer("JDigiDocID.cfg");
		SignedDoc sdoc = new SignedDoc("DIGIDOC-XML", "1.3");
		File one = tmp.newFile("strip-one.txt");
		File two = tmp.newFile("strip-two.bin");
		FileHandling.saveToFile("first".getBytes("UTF-8"), one);
		FileHandling.saveToFile(new byte[] {0, 1, 2}, two);
		// EMBEDDED_BASE64 embeds the content, so strip can recover the bytes from the container
		// alone.
		sdoc.addDataFile(one, "text/plain", "EMBEDDED_BASE64");
		sdoc.addDataFile(two, "application/octet-stream", "EMBEDDED_BASE64");
		File ddoc = tmp.newFile("two.ddoc");
		sdoc.writeToFile(ddoc);
		try {
			new StripDatafile().strip(new ByteArrayInputStream(FileHandling.getBytesFromFile(ddoc)));
			assertArrayEquals("first".getBytes("UTF-8"), FileHandling.getBytesFromFile(new File("strip-one.txt")));
			// The bytes include a zero, so binary content must round-trip unchanged.
			assertArrayEquals(new byte[] {0, 1, 2}, FileHandling.getBytesFromFile(new File("strip-two.bin")));
		} finally {
			new File("strip-one.txt").delete();
			new File("strip-two.bin").delete();
		}
	}
}
