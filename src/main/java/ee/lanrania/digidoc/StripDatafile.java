/*
 * Reads a DigiDoc container from a stream and writes each data file's content to a file named
 * after that entry, resolved against the working directory.
 */
package ee.lanrania.digidoc;

import ee.lanrania.utils.FileHandling;
import ee.sk.digidoc.DataFile;
import ee.sk.digidoc.DigiDocException;
import ee.sk.digidoc.SignedDoc;
import ee.sk.digidoc.factory.DigiDocFactory;
import ee.sk.utils.ConfigManager;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.apache.log4j.Logger;

public class StripDatafile {

    public void strip(ByteArrayInputStream input) {
        try {
            DigiDocFactory factory = ConfigManager.instance().getDigiDocFactory();
            SignedDoc sdoc = factory.readDigiDocFromStream(input);
            // A null container is logged with a new Exception so the log shows a stack trace, and
            // nothing is written.
            if (sdoc == null) {
                Logger.getLogger(getClass()).error("Signed Doc is null", new Exception());
                return;
            }
            for (int i = 0; i < sdoc.countDataFiles(); i++) {
                DataFile file = sdoc.getDataFile(i);
                // Entries with the same file name overwrite each other, so the last one wins.
                File outfile = new File(file.getFileName());
                FileHandling.saveToFile(file.getBodyAsData(), outfile);
            }
        } catch (DigiDocException ex) {
            Logger.getLogger(getClass()).error(ex.getMessage(), ex);
        }
    }
}
