/*
 * Encrypts a file for one or more recipients. The file is first packed into a DIGIDOC-XML 1.3
 * container, and that container's bytes become the AES-128-CBC encrypted payload of an XML
 * encryption document, with one RSA-wrapped key for each recipient certificate. encryptToBytes
 * drives the work: it calls createEncryptedDocument, which calls addRecipient for each recipient,
 * and it returns the document's XML. encryptToTemp and encryptToFile save those bytes to a file.
 * The recipient list is set at construction and read on every encryption, and main runs the same
 * steps once on fixed files.
 */
package ee.lanrania.digidoc;

import ee.lanrania.digidoc.beans.Recipient;
import ee.lanrania.utils.FileHandling;
import ee.sk.digidoc.DigiDocException;
import ee.sk.digidoc.SignedDoc;
import ee.sk.xmlenc.EncryptedData;
import ee.sk.xmlenc.EncryptedKey;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.activation.MimetypesFileTypeMap;

import org.apache.log4j.Logger;

public class EncryptDigiDoc {

    /**
     * Recipients who each get an encrypted key. A list passed to the constructor is kept as given,
     * not copied, so later changes to that list change who gets a key.
     */
    private List<Recipient> recipients;

    /**
     * Runs the encryption steps once on fixed local files. It writes the plain container first and
     * then the encrypted document, and errors are only logged.
     */
    public static void main(String[] args) {
        try {            
            new DigiDocInitializer("C:/Users/example.user/Documents/xtee/svn/trunk/web_app/MISP2/src/JDigiDocID.cfg");
            SignedDoc sdoc = new SignedDoc("DIGIDOC-XML", "1.3");
            File input = new File("C:/Temp/data.xml");
            File ddoc = new File("C:/Temp/data.ddoc");
            String mime = new MimetypesFileTypeMap().getContentType(input);
            sdoc.addDataFile(input, mime, "EMBEDDED_BASE64");
            sdoc.writeToFile(ddoc);
            X509Certificate cert = SignedDoc.readCertificate("C:/Temp/10000000000.cer");            
            EncryptedData encData = new EncryptedData(null, null, null, "http://www.w3.org/2001/04/xmlenc#", "http://www.w3.org/2001/04/xmlenc#aes128-cbc");
            encData.addEncryptedKey(new EncryptedKey(
                    null,
                    (new Recipient("MARI", "MAASIKAS", "10000000000", FileHandling.getBytesFromFile(new File("C:/Temp/10000000000.cer")))).toPlainStr(),
                    "http://www.w3.org/2001/04/xmlenc#rsa-1_5",
                    null,
                    null,
                    cert)
                    );
            byte[] inData = SignedDoc.readFile(ddoc);
            encData.setData(inData);
            encData.setDataStatus(EncryptedData.DENC_DATA_STATUS_UNENCRYPTED_AND_NOT_COMPRESSED);
            encData.setEncryptionMethod("http://www.w3.org/2001/04/xmlenc#aes128-cbc");
            // Unlike encryptToBytes, this records the container's name and size rather than the
            // original file's.
            encData.addProperty("orig_file", ddoc.getName() + "|" + (ddoc.length()/1024) + "KB||D0");
            encData.encrypt(EncryptedData.DENC_COMPRESS_NEVER);
            FileOutputStream fos = new FileOutputStream("C:/Temp/data.cdoc");
            fos.write(encData.toXML());
            fos.close();

        } catch (DigiDocException ex) {
            Logger.getLogger(EncryptDigiDoc.class).error(ex.getMessage(), ex);
        }
        catch (IOException ioe) {
            Logger.getLogger(EncryptDigiDoc.class).error(ioe.getMessage(), ioe);
        }
    }

    /**
     * Wraps the single recipient in a new one-element list, so the rest of the class only handles
     * lists.
     */
    public EncryptDigiDoc(Recipient recipient) throws IOException {
        recipients = new ArrayList<Recipient>(1);
        recipients.add(recipient);
    }

    public EncryptDigiDoc(List<Recipient> recipients) throws IOException {
        this.recipients = recipients;
    }

    /**
     * If the EncryptedData or a recipient's key cannot be built, the exception is logged and
     * rethrown, so no document is encrypted for only some of the recipients.
     */
    private EncryptedData createEncryptedDocument() throws DigiDocException {
        Logger.getLogger(getClass()).debug("Creating encrypted document");
        EncryptedData cdoc = null;
        try {
            // create encrypted data
            cdoc = new EncryptedData(null,
                    null,
                    null, // mime tyyp
                    "http://www.w3.org/2001/04/xmlenc#",
                    "http://www.w3.org/2001/04/xmlenc#aes128-cbc");
            // With a null or empty list the document is returned without any encrypted key.
            if (recipients != null && !recipients.isEmpty()) {
                for (Recipient rc : recipients) {
                    addRecipient(cdoc, rc);
                }
            }
        } catch (DigiDocException ex) {
            Logger.getLogger(getClass()).error(ex.getMessage(), ex);
            throw ex;
        }
        return cdoc;
    }

    /**
     * Parses the recipient's stored certificate bytes and adds one key entry for it. Under rsa-1_5
     * the document's symmetric key is wrapped with that certificate's RSA public key, and the
     * recipient's plain-text identity goes into the entry. A certificate that cannot be read
     * throws DigiDocException, which stops the whole document from being built.
     */
    private void addRecipient(EncryptedData cdoc, Recipient r) throws DigiDocException {
        X509Certificate recvCert = SignedDoc.readCertificate(r.getCertificate());
        // add the recipient's EncryptedKey
        EncryptedKey ekey = new EncryptedKey(
                null,
                r.toPlainStr(),
                "http://www.w3.org/2001/04/xmlenc#rsa-1_5",
                null,
                null,
                recvCert);
        cdoc.addEncryptedKey(ekey);        
    }

      /**
       * The key entries are built before any file work, so a bad recipient certificate fails
       * before a temp file is created. When an I/O step fails, this returns null after logging; a
       * DigiDocException from the library propagates to the caller.
       */
      public byte[] encryptToBytes(File source) throws DigiDocException{
        Logger.getLogger(getClass()).debug("Starting encryption");
        try {
            EncryptedData cdoc = createEncryptedDocument();
            SignedDoc sdoc = new SignedDoc("DIGIDOC-XML", "1.3");
            // The MIME type is guessed from the file name by the activation framework's default
            // type map.
            String mime = new MimetypesFileTypeMap().getContentType(source);
            sdoc.addDataFile(source, mime, "EMBEDDED_BASE64");
            // Everything before the last dot is used, so "report.v2.pdf" gives the prefix
            // "report.v2". createTempFile rejects prefixes shorter than three characters, so
            // "ab.txt" gets the prefix "ab___".
            int extensionStart = source.getName().lastIndexOf(".");
            // names without an extension are used whole
            String prefix = extensionStart >= 0 ? source.getName().substring(0, extensionStart) : source.getName();
            File ddoc = File.createTempFile(prefix.length() < 3 ? prefix + "___" : prefix, ".ddoc");
            sdoc.writeToFile(ddoc);
            // The container goes to disk first and is read back as the bytes to encrypt, then the
            // unencrypted file is deleted.
            byte[] inData = SignedDoc.readFile(ddoc);
            ddoc.delete();
            cdoc.setData(inData);
            // Tells encrypt() that the data is not yet encrypted or compressed.
            cdoc.setDataStatus(EncryptedData.DENC_DATA_STATUS_UNENCRYPTED_AND_NOT_COMPRESSED);
            // The size is in whole kilobytes because of integer division. A 1500-byte "report.pdf"
            // gives "report.pdf|1KB||D0", and anything under 1024 bytes gives 0KB. The size is the
            // source file's, not the larger container's.
            cdoc.addProperty("orig_file", source.getName() + "|" + (source.length() / 1024) + "KB||D0");
            // DENC_COMPRESS_NEVER keeps the payload uncompressed, which matches the status set
            // just above.
            cdoc.encrypt(EncryptedData.DENC_COMPRESS_NEVER);
            return cdoc.toXML();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(EncryptDigiDoc.class).error(ex.getMessage(), ex);
        } catch (IOException ex) {
            Logger.getLogger(EncryptDigiDoc.class).error(ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Same as encryptToFile with no output, so the result lands in a new temp file named
     * encr*.cdoc.
     */
    public File encryptToTemp(File source) throws DigiDocException {
        return encryptToFile(source, null);
    }

    public File encryptToFile(File source, File output) throws DigiDocException {
        try {
            byte[] result = encryptToBytes(source);
            // A given output file is written to; otherwise each call creates a fresh temp file.
            File outfile = (output != null) ? output : File.createTempFile("encr", ".cdoc");        

            String path = FileHandling.saveToFile(result, outfile);
            // A null path from saveToFile becomes a null result.
            return path != null ? new File(path) : null;
           
        } catch (IOException ex) {
            Logger.getLogger(EncryptDigiDoc.class).error(ex.getMessage(), ex);
            return null;
        }
    }
}
