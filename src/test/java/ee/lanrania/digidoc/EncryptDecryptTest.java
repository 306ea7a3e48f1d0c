/*
 * Checks encryption of files into CDOC containers and their decryption with the card, using the
 * recipient certificates under pki/. Each test writes its plaintext into a JUnit temporary folder
 * through file(). It then encrypts the plaintext for one or more Recipients and decrypts it with
 * DecryptDigiDoc. body() unpacks the first data file of the decrypted container. The configuration
 * is loaded once for the class into the ConfigManager singleton, and every test shares it. The
 * failure cases expect decryption to return null rather than throw, and expect a certificate that
 * cannot encrypt to stop encryption with a DigiDocException.
 */
package ee.lanrania.digidoc;

import static org.junit.Assert.*;

import ee.lanrania.digidoc.beans.Recipient;
import ee.lanrania.utils.FileHandling;
import ee.sk.digidoc.DigiDocException;
import ee.sk.digidoc.SignedDoc;
import ee.sk.utils.ConfigManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 1, 2 and 4: runs in stubs/, with the card's stand-in over pki/card.p12 (PIN 12345). */
public class EncryptDecryptTest {

	/**
	 * SignDigidocTest also uses this value as the signing PIN, so changing it affects both
	 * classes.
	 */
	static final String PIN = "12345";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void init() {
		// Only the side effect on ConfigManager matters, so the instance is not kept.
		new DigiDocInitializer("JDigiDocID.cfg");
	}

	/**
	 * Mari is the recipient whose certificate matches the card, as the decrypt tests show; jaan()
	 * is a recipient the card cannot decrypt for.
	 */
	static Recipient mari() throws Exception {
		return new Recipient("MARI", "MAASIKAS", "10000000000", FileHandling.getBytesFromFile(new File("pki/10000000000.cer")));
	}

	static Recipient jaan() throws Exception {
		return new Recipient("JAAN", "TAMM", "38001010001", FileHandling.getBytesFromFile(new File("pki/38001010001.cer")));
	}

	/**
	 * A null result from decrypt makes the ByteArrayInputStream constructor throw
	 * NullPointerException here, instead of failing an assertion.
	 */
	static byte[] body(byte[] container) throws Exception {
		SignedDoc sdoc = ConfigManager.instance().getDigiDocFactory().readDigiDocFromStream(new ByteArrayInputStream(container));
		return sdoc.getDataFile(0).getBodyAsData();
	}

	/**
	 * TemporaryFolder.newFile throws if the name already exists, so each name can be used only
	 * once per test.
	 */
	File file(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		FileHandling.saveToFile(text.getBytes("UTF-8"), f);
		return f;
	}

	@Test
	public void initializerLoadsAndClearsTheConfig() {
		new DigiDocInitializer("JDigiDocID.cfg").destroy();
		assertNull(ConfigManager.instance().getProperty("DIGIDOC_SIGN_IMPL"));
		// The configuration must be reloaded here because the later tests share the same
		// ConfigManager singleton.
		new DigiDocInitializer("JDigiDocID.cfg");
		assertEquals("pki/card.p12", ConfigManager.instance().getProperty("DIGIDOC_KEYSTORE_FILE"));
	}

	@Test
	public void fileEncryptedForTwoRecipientsDecryptsWithTheCard() throws Exception {
		// Mari is listed second, which shows that the card finds its entry even when it is not the
		// first recipient.
		File cdoc = new EncryptDigiDoc(Arrays.asList(jaan(), mari())).encryptToFile(file("report.xml", "<a>secret</a>"), tmp.newFile("out.cdoc"));
		// Each recipient is written as surname, given name, code and ID-KAART, for example
		// "MAASIKAS,MARI,10000000000,ID-KAART".
		assertTrue(new String(FileHandling.getBytesFromFile(cdoc), "UTF-8").contains("Recipient=\"MAASIKAS,MARI,10000000000,ID-KAART\""));
		assertArrayEquals("<a>secret</a>".getBytes("UTF-8"), body(new DecryptDigiDoc(PIN, mari()).decrypt(cdoc)));
		// The PIN-only constructor with raw bytes must yield the same body as the recipient-aware
		// constructor with the file.
		assertArrayEquals("<a>secret</a>".getBytes("UTF-8"), body(new DecryptDigiDoc(PIN).decrypt(FileHandling.getBytesFromFile(cdoc))));
	}

	@Test
	public void temporaryCdocDecryptsAndShortNamesEncrypt() throws Exception {
		File cdoc = new EncryptDigiDoc(mari()).encryptToTemp(file("ab.txt", "short name"));
		assertTrue(cdoc.getName().startsWith("encr") && cdoc.getName().endsWith(".cdoc"));
		assertArrayEquals("short name".getBytes("UTF-8"), body(new DecryptDigiDoc(PIN).decrypt(cdoc)));
		// encryptToTemp chooses the location, so TemporaryFolder's cleanup cannot be relied on to
		// remove this file.
		cdoc.delete();
	}

	@Test
	public void mainEncryptsTheFixedPaths() throws Exception {
		// On systems other than Windows, this path resolves to a relative folder C: in the working
		// directory, which is why the finally block also deletes "C:".
		File dir = new File("C:/Temp");
		dir.mkdirs();
		try {
			FileHandling.saveToFile("<fixed/>".getBytes("UTF-8"), new File(dir, "data.xml"));
			// Copies Mari's certificate to the fixed path that main reads, named after her
			// personal code.
			FileHandling.copyFiles(new File("pki/10000000000.cer"), new File(dir, "10000000000.cer"));
			EncryptDigiDoc.main(new String[0]);
			assertArrayEquals("<fixed/>".getBytes("UTF-8"), body(new DecryptDigiDoc(PIN).decrypt(new File(dir, "data.cdoc"))));
			// main leaves both data.cdoc and data.ddoc behind, and both must carry the fixed body.
			assertArrayEquals("<fixed/>".getBytes("UTF-8"), body(FileHandling.getBytesFromFile(new File(dir, "data.ddoc"))));
		} finally {
			// The files are deleted first because File.delete does not remove a directory that is
			// not empty.
			for (File f : dir.listFiles()) {
				f.delete();
			}
			dir.delete();
			new File("C:").delete();
		}
	}

	@Test
	public void wrongPinGivesNoPlaintext() throws Exception {
		byte[] cdoc = new EncryptDigiDoc(mari()).encryptToBytes(file("data.xml", "<a/>"));
		// A wrong PIN yields null rather than an exception.
		assertNull(new DecryptDigiDoc("00000").decrypt(cdoc));
	}

	@Test
	public void cardHolderWhoIsNoRecipientGetsNoPlaintext() throws Exception {
		byte[] cdoc = new EncryptDigiDoc(jaan()).encryptToBytes(file("data.xml", "<a/>"));
		assertNull(new DecryptDigiDoc(PIN).decrypt(cdoc));
	}

	@Test(expected = DigiDocException.class)
	public void recipientWhoseCertificateCannotEncryptStopsTheEncryption() throws Exception {
		// The responder is listed after a valid recipient, so a bad certificate anywhere in the
		// list stops the whole encryption.
		Recipient responder = new Recipient("OCSP", "RESPONDER", "0", FileHandling.getBytesFromFile(new File("pki/ocsp.cer")));
		new EncryptDigiDoc(Arrays.asList(mari(), responder)).encryptToBytes(file("data.xml", "<a/>"));
	}

	@Test
	public void noPlaintextContainerIsLeftInTheTempDirectory() throws Exception {
		// nanoTime keeps the name unique, so leftovers from other runs cannot match.
		String name = "plain" + System.nanoTime();
		new EncryptDigiDoc(mari()).encryptToBytes(file(name + ".xml", "<a>secret</a>"));
		// Only the top level of the temp directory is scanned, so the source file inside
		// TemporaryFolder's own subfolder does not match.
		for (String left : new File(System.getProperty("java.io.tmpdir")).list()) {
			assertFalse(left, left.startsWith(name));
		}
	}

	@Test
	public void unwritableOutputGivesNoFile() throws Exception {
		// The parent folder "missing" does not exist, so the write fails and encryptToFile returns
		// null instead of throwing.
		assertNull(new EncryptDigiDoc(mari()).encryptToFile(file("data.xml", "<a/>"), new File(tmp.getRoot(), "missing/out.cdoc")));
	}
}
