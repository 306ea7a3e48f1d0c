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
 * Decrypts with the PIN given at construction. Failures are logged and not thrown, so callers get
 * no signal of them.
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

    public void decrypt(File input) {
        try {
            byte[] data = FileHandling.getBytesFromFile(input);
            decrypt(data);
        } catch (IOException ex) {
            Logger.getLogger(getClass()).error(ex.getMessage(), ex);
        }
    }

    public void decrypt(byte[] input) {
        // Both streams are in memory, so the whole encrypted input is held as one array.
        ByteArrayInputStream fis = new ByteArrayInputStream(input);
        ByteArrayOutputStream fos = new ByteArrayOutputStream();
        try {
            try {
                EncryptedStreamParser streamParser = ConfigManager.instance().getEncryptedStreamParser();
                // The recipient's plain-string form selects which encrypted key the PIN opens, and
                // it must match the name written at encryption time.
                streamParser.decryptStreamUsingRecipientName(fis, fos, 0, pin, recipient.toPlainStr());
            } catch (DigiDocException ex) {
                Logger.getLogger(DecryptDigiDoc.class.getName()).error(ex.getMessage(), ex);
            }
        }finally{
            // Closing byte-array streams has no effect, so the IOException is ignored.
            try {
                fis.close();
                fos.close();
            } catch (IOException ex) {
            }
        }
    }
}
