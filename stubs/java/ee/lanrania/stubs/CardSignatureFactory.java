/*
 * Stand-in for the ID card (a PKCS#11 device): JDigiDoc's PKCS#12 factory over stubs/pki/card.p12,
 * whose password is the card's PIN. Two members act as the card does: reset() leaves the card
 * usable for the next session, and sign() signs the digest it is given.
 */
package ee.lanrania.stubs;

import ee.sk.digidoc.DigiDocException;
import ee.sk.digidoc.Signature;
import ee.sk.digidoc.factory.Pkcs12SignatureFactory;
import ee.sk.utils.ConfigManager;
import ee.sk.utils.ConvertUtils;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;

public class CardSignatureFactory extends Pkcs12SignatureFactory {

	@Override
	public void reset() throws DigiDocException {
		super.reset();
		init();
	}

	/** RSA PKCS#1 v1.5 over the DigestInfo of the given digest, as the card computes it. */
	@Override
	public byte[] sign(byte[] digest, int token, String pin, Signature sig) throws DigiDocException {
		ConfigManager cfg = ConfigManager.instance();
		try (FileInputStream in = new FileInputStream(cfg.getProperty("DIGIDOC_KEYSTORE_FILE"))) {
			KeyStore card = KeyStore.getInstance(cfg.getProperty("DIGIDOC_KEYSTORE_TYPE"));
			card.load(in, pin.toCharArray());
			java.security.Signature rsa = java.security.Signature.getInstance("NONEwithRSA");
			rsa.initSign((PrivateKey) card.getKey(card.aliases().nextElement(), pin.toCharArray()));
			rsa.update(ConvertUtils.addDigestAsn1Prefix(digest));
			return rsa.sign();
		} catch (Exception ex) {
			throw new DigiDocException(DigiDocException.ERR_TOKEN_LOGIN, "Card refused to sign: " + ex, ex);
		}
	}
}
