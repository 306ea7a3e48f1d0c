package ee.lanrania.digidoc;

import ee.lanrania.digidoc.beans.Recipient;
import ee.lanrania.utils.FileHandling;
import ee.sk.digidoc.DigiDocException;
import ee.sk.utils.ConfigManager;
import ee.sk.xmlenc.factory.EncryptedStreamParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Decrypts with the PIN given at construction. Failures are logged and not thrown; the decrypt
 * methods then return null.
 */
public class DecryptDigiDoc {

    private String pin;
    private Recipient recipient;

    public DecryptDigiDoc(String pin) {
        this.pin = pin;
    }

    public DecryptDigiDoc(String pin, Recipient recipient){
        this.pin = pin;
        this.recipient = recipient;
    }

    public byte[] decrypt(File input) {
        try {
            return decrypt(FileHandling.getBytesFromFile(input));
        } catch (IOException ex) {
            Logger.getLogger(getClass()).error(ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * @return the decrypted bytes: the DDOC container that the file was wrapped in
     */
    public byte[] decrypt(byte[] input) {
        // Both streams are in memory, so the whole encrypted input is held as one array.
        ByteArrayInputStream in = new ByteArrayInputStream(input);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            try {
                EncryptedStreamParser streamParser = ConfigManager.instance().getEncryptedStreamParser();
                // The card certificate's serial number selects which encrypted key the PIN opens;
                // the recipient's name, if given, is only logged.
                streamParser.decryptStreamUsingRecipientName(in, out, 0, pin, recipient != null ? recipient.toPlainStr() : null);
                return out.toByteArray();
            } catch (DigiDocException ex) {
                Logger.getLogger(DecryptDigiDoc.class.getName()).error(ex.getMessage(), ex);
            }
        }finally{
            // Closing byte-array streams has no effect, so the IOException is ignored.
            try {
                in.close();
                out.close();
            } catch (IOException ex) {
            }
        }
        return null;
    }
}
