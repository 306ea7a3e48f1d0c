/*
 * Checks signing with SignDigidoc through the card's key and an OCSP responder started once for
 * the class. Every signing call returns a DDOC file. check() reads that file back, compares the
 * data, requires exactly one signature with a confirmation, and runs full verification. The
 * responder server is shared static state. The test that stops it must start a new one in its
 * finally block, or the later tests and stop() would run against a dead server.
 */
package ee.lanrania.digidoc;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import ee.lanrania.stubs.OcspResponder;
import ee.lanrania.utils.FileHandling;
import ee.sk.digidoc.DigiDocException;
import ee.sk.digidoc.Signature;
import ee.sk.digidoc.SignatureProductionPlace;
import ee.sk.digidoc.SignedDoc;
import ee.sk.utils.ConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 5 and 6: the card's stand-in signs, the OCSP responder's stand-in confirms. */
public class SignDigidocTest {

	/**
	 * This field is reassigned when the responder is restarted, so stop() always stops the current
	 * instance.
	 */
	static HttpServer ocsp;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		new DigiDocInitializer("JDigiDocID.cfg");
		ocsp = OcspResponder.start();
	}

	@AfterClass
	public static void stop() {
		// A delay of zero closes the server at once without waiting for open exchanges.
		ocsp.stop(0);
	}

	/** Reads the container back, checks its one confirmed, valid signature and returns it. */
	static Signature check(File ddoc, byte[] signed) throws Exception {
		SignedDoc sdoc = ConfigManager.instance().getDigiDocFactory().readSignedDoc(ddoc.getPath());
		assertArrayEquals(signed, sdoc.getDataFile(0).getBodyAsData());
		assertEquals(1, sdoc.countSignatures());
		// A non-null notary means that an OCSP confirmation was attached to the signature.
		assertNotNull(sdoc.getSignature(0).getUnsignedProperties().getNotary());
		List<?> errors = sdoc.verify(true, true);
		// An empty error list means that verification found no problems; the list itself is the
		// failure message.
		assertTrue(errors.toString(), errors.isEmpty());
		return sdoc.getSignature(0);
	}

	@Test
	public void twoSignersSignAFileAndBytesOneAfterTheOther() throws Exception {
		File source = tmp.newFile("contract.txt");
		FileHandling.saveToFile("I agree".getBytes("UTF-8"), source);
		check(new SignDigidoc(EncryptDecryptTest.PIN).signFile(source), "I agree".getBytes("UTF-8"));
		// A separate SignDigidoc instance signs each container, so each container holds one
		// signature.
		check(new SignDigidoc(EncryptDecryptTest.PIN).signBytes(new byte[] {42}, "application/octet-stream"), new byte[] {42});
	}

	@Test
	public void rolesAndProductionPlaceStandInTheSignature() throws Exception {
		SignDigidoc signer = new SignDigidoc(EncryptDecryptTest.PIN);
		signer.setRoles(new String[] {"Director"});
		// Both the role and the place are set before signing, so they land in the signed
		// properties checked below.
		signer.setSignatureProductionPlace(new SignatureProductionPlace("Tartu", "Tartumaa", "51003", "EE"));
		Signature sig = check(signer.signBytes("<a/>".getBytes("UTF-8"), "text/xml"), "<a/>".getBytes("UTF-8"));
		assertEquals("Director", sig.getSignedProperties().getClaimedRole(0));
		assertEquals("Tartu", sig.getSignedProperties().getSignatureProductionPlace().getCity());
	}

	@Test(expected = Exception.class)
	public void emptyPin2GivesNoSignature() throws Exception {
		// Any exception is accepted, so the test does not fix which layer refuses the empty PIN2.
		new SignDigidoc("").signBytes(new byte[] {1}, "application/octet-stream");
	}

	@Test
	public void noSignatureIsReturnedWithoutAConfirmation() throws Exception {
		// With the responder stopped, no confirmation can be obtained.
		ocsp.stop(0);
		try {
			new SignDigidoc(EncryptDecryptTest.PIN).signBytes(new byte[] {1}, "application/octet-stream");
			// fail throws AssertionError, which is not a DigiDocException, so it escapes the catch
			// and fails the test.
			fail("signed without an OCSP confirmation");
		} catch (DigiDocException expected) {
		} finally {
			// Restarting the responder reassigns the shared field for the later tests and for
			// stop().
			ocsp = OcspResponder.start();
		}
	}

	@Test
	public void mainPrintsTheFixedContainer() throws Exception {
		File dir = new File("C:/Temp");
		dir.mkdirs();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			// Signs "hello" and moves the result to the fixed path etervis.ddoc, which main reads.
			FileHandling.moveFile(new SignDigidoc(EncryptDecryptTest.PIN).signBytes("hello".getBytes("UTF-8"), "text/plain"), new File(dir, "etervis.ddoc"));
			// Auto-flush on the capture stream keeps main's output from being lost before
			// System.out is restored.
			System.setOut(new PrintStream(printed, true, "UTF-8"));
			SignDigidoc.main(new String[0]);
		} finally {
			System.setOut(out);
			new File(dir, "etervis.ddoc").delete();
			dir.delete();
			new File("C:").delete();
		}
		assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").startsWith("hello"));
		// getAbsolutePath does not need the folder to exist, so this check still works after the
		// finally block has deleted it.
		assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("signedFile = " + dir.getAbsolutePath()));
	}
}
