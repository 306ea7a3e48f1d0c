/*
 * Signs a file or a byte array as the single entry of a new DIGIDOC-XML 1.3 container, then writes
 * the signed container to a temporary .ddoc file. The constructor fetches the signature factory
 * and, using PIN2, the signer's certificate from token 0. Both are kept in fields that sign()
 * later uses together with the optional roles and production place. signFile and signBytes only
 * build the container and pass it to sign(), which digests, signs, gets the confirmation, verifies
 * and saves. main only reads and prints an existing container.
 */
package ee.lanrania.digidoc;

import ee.lanrania.digidoc.exceptions.LanraniaDigidocException;
import ee.sk.digidoc.DataFile;
import ee.sk.digidoc.DigiDocException;
import ee.sk.digidoc.Signature;
import ee.sk.digidoc.SignatureProductionPlace;
import ee.sk.digidoc.SignedDoc;
import ee.sk.digidoc.factory.DigiDocFactory;
import ee.sk.digidoc.factory.SignatureFactory;
import ee.sk.utils.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.activation.MimetypesFileTypeMap;

import org.apache.log4j.Logger;

public class SignDigidoc {

    /**
     * The card signing interface from the library configuration. sign() resets it and clears this
     * field once it has finished.
     */
    private SignatureFactory signatureFactory;
    private String pin2;
    private X509Certificate cert;
    private String[] roles = null;
    private SignatureProductionPlace signatureProductionPlace = null;

    /**
     * Errors here, including an empty PIN2, are logged and not thrown. A failed construction
     * therefore leaves cert, and possibly signatureFactory, null.
     */
    public SignDigidoc(String pin2) {
        try {
            if (signatureFactory != null) {
                signatureFactory = null;
            }
            signatureFactory = ConfigManager.instance().getSignatureFactory();
            this.pin2 = pin2;
            init();
        } catch (Exception ex) {
            Logger.getLogger(SignDigidoc.class.getName()).error(ex.getMessage(), ex);
        }
    }

    /**
     * PIN2 is checked for null or empty before the token is used. The certificate comes from token
     * index 0, the same index that sign() signs with.
     */
    private void init() throws LanraniaDigidocException, DigiDocException {
        Logger.getLogger(SignDigidoc.class.getName()).debug("Digidoc initiliazation");
        if (pin2 == null || pin2.length() == 0) {
            throw new LanraniaDigidocException("Pin 2 failure");
        }
        this.cert = signatureFactory.getCertificate(0, pin2);
        Logger.getLogger(SignDigidoc.class.getName()).debug("Initialization done");
    }

    public File signFile(File source) throws DigiDocException, IOException {
        SignedDoc sdoc = new SignedDoc("DIGIDOC-XML", "1.3");
        String mime = new MimetypesFileTypeMap().getContentType(source);
        // The MIME type is guessed from the file name by the default activation type map.
        sdoc.addDataFile(source, mime, "EMBEDDED_BASE64");
        File signed = sign(sdoc);
        sdoc = null;
        return signed;
    }

    public File signBytes(byte[] source, String mime) throws DigiDocException, IOException {
         SignedDoc sdoc = new SignedDoc("DIGIDOC-XML", "1.3");
         // The entry is created from an empty temporary file, which gives its name and is deleted
         // at once. Its content and size come from source instead.
         File entry = File.createTempFile("digidoc", ".bin");
         DataFile df = sdoc.addDataFile(entry, mime, "EMBEDDED_BASE64");
         entry.delete();
         df.setBody(source);
         df.setSize(source.length);
        File signed = sign(sdoc);
        sdoc = null;
        return signed;
    }

    private File sign(SignedDoc sdoc) throws DigiDocException, IOException {
        // Roles and place are whatever the setters stored, and both are null by default.
        Signature signat = sdoc.prepareSignature(cert, roles, signatureProductionPlace);
        // Only the SignedInfo digest goes to the card, which returns the signature value for that
        // digest.
        byte[] sidigest = signat.calculateSignedInfoDigest();
        byte[] sigval = signatureFactory.sign(sidigest, 0, pin2, signat);
        signat.setSignatureValue(sigval);
        // If the confirmation fails, the factory is reset and the exception is rethrown, so no
        // file is written.
        try {
            signat.getConfirmation();
        } catch (DigiDocException ex) {
            Logger.getLogger(SignDigidoc.class.getName()).error("Failed to aquire signature confirmation", ex);
            signatureFactory.reset();
            throw ex;
        }
        // Each verification error is logged, but errors do not stop the write; the container is
        // saved whether or not the list is empty.
        ArrayList errs = sdoc.verify(true, true);
        if (errs.isEmpty()) {
            Logger.getLogger(getClass()).debug(" --> OK");
        } else {
            Logger.getLogger(getClass()).debug(" --> ERROR");
        }
        for (int j = 0; j < errs.size(); j++) {
            Logger.getLogger(getClass()).error(errs.get(j));
        }

        // The signed container goes to a new temp file, whose path is returned. Nothing here
        // deletes it.
        File destination = File.createTempFile("digidoc", ".ddoc");
        sdoc.writeToFile(destination);
        // The factory is reset after a successful signing as well. The field is then cleared and
        // the local references dropped before garbage collection is requested.
        signatureFactory.reset();
        signat = null;
        sigval = null;
        sidigest = null;
        signatureFactory = null;
        System.gc();
        return destination;
    }

    /**
     * @return the roles
     */
    public String[] getRoles() {
        return roles;
    }

    /**
     * @param roles the roles to set
     */
    public void setRoles(String[] roles) {
        // Roles are read when sign() prepares the signature, so they must be set before signFile
        // or signBytes is called.
        this.roles = roles;
    }

    /**
     * @return the signatureProductionPlace
     */
    public SignatureProductionPlace getSignatureProductionPlace() {
        return signatureProductionPlace;
    }

    /**
     * @param signatureProductionPlace the signatureProductionPlace to set
     */
    public void setSignatureProductionPlace(SignatureProductionPlace signatureProductionPlace) {
        // Like roles, this is read only when sign() prepares the signature.
        this.signatureProductionPlace = signatureProductionPlace;
    }

    /**
     * Reads an existing container from a fixed path and prints its first data file's body and its
     * path. Nothing is signed.
     */
    public static void main(String[] args) throws DigiDocException, IOException {
        new DigiDocInitializer("C:/Users/example.user/Documents/xtee/svn/trunk/web_app/MISP2/src/JDigiDocID.cfg");
        DigiDocFactory digFac = ConfigManager.instance().getDigiDocFactory();
        SignedDoc sdoc = digFac.readSignedDoc("C://Temp//etervis.ddoc");
        DataFile file = sdoc.getDataFile(0);
        System.out.println(file.getBodyAsString());
        System.out.println("signedFile = " + sdoc.getPath());
    }
}
