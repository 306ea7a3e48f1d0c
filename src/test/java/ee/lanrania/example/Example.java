package ee.lanrania.example;

import ee.lanrania.digidoc.DecryptDigiDoc;
import ee.lanrania.digidoc.DigiDocInitializer;
import ee.lanrania.digidoc.EncryptDigiDoc;
import ee.lanrania.digidoc.SignDigidoc;
import ee.lanrania.digidoc.StripDatafile;
import ee.lanrania.digidoc.beans.Recipient;
import ee.lanrania.digidoc.ldap.LDAPSearch;

import java.io.ByteArrayInputStream;
import java.io.File;

/**
 * What the web application does with the library, run in stubs/ against the running stand-ins:
 * encrypts a file for the person with the given personal code, decrypts it with the card, saves
 * the decrypted data file and signs the file. Usage: Example FILE PERSONAL_CODE
 */
public class Example {

	/** The PIN and PIN2 of the card's stand-in. */
	private static final String PIN = "12345";

	public static void main(String[] args) throws Exception {
		File source = new File(args[0]);
		DigiDocInitializer digiDoc = new DigiDocInitializer("JDigiDocID.cfg");
		Recipient recipient = new Recipient("", "", args[1], LDAPSearch.findAuthCertificate(args[1]));
		new LDAPSearch().destroy();
		File cdoc = new EncryptDigiDoc(recipient).encryptToFile(source, new File(source.getName() + ".cdoc"));
		System.out.println("encrypted: " + cdoc.getAbsolutePath());
		byte[] ddoc = new DecryptDigiDoc(PIN).decrypt(cdoc);
		new StripDatafile().strip(new ByteArrayInputStream(ddoc));
		System.out.println("decrypted: " + new File(source.getName()).getAbsolutePath());
		System.out.println("signed: " + new SignDigidoc(PIN).signFile(source).getAbsolutePath());
		digiDoc.destroy();
	}
}
