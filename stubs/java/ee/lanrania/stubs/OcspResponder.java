/*
 * Stand-in for SK's OCSP responder (a server): an HTTP responder on 127.0.0.1 that answers each
 * OCSP request with a signed BasicOCSPResp, status good for every certificate asked, signed with
 * the test responder key in stubs/pki/ocsp.p12 and echoing the request's nonce.
 */
package ee.lanrania.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class OcspResponder {

	/** The port that DIGIDOC_OCSP_RESPONDER_URL in stubs/JDigiDocID.cfg names. */
	public static final int PORT = 18080;

	public static HttpServer start() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("pki/ocsp.p12")) {
			store.load(in, "ocsp".toCharArray());
		}
		String alias = store.aliases().nextElement();
		PrivateKey key = (PrivateKey) store.getKey(alias, "ocsp".toCharArray());
		X509CertificateHolder cert = new JcaX509CertificateHolder((X509Certificate) store.getCertificate(alias));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", exchange -> {
			try {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = exchange.getRequestBody().read(buf)) > 0;) {
					body.write(buf, 0, n);
				}
				OCSPReq request = new OCSPReq(body.toByteArray());
				BasicOCSPRespBuilder answer = new BasicOCSPRespBuilder(new RespID(cert.getSubject()));
				Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
				if (nonce != null) {
					answer.setResponseExtensions(new Extensions(nonce));
				}
				for (Req req : request.getRequestList()) {
					// The CertID is not checked against any issuer, so even a certificate this key
					// did not issue gets GOOD, where RFC 6960 provides the status unknown.
					answer.addResponse(req.getCertID(), CertificateStatus.GOOD);
				}
				byte[] out = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, answer.build(
						new JcaContentSignerBuilder("SHA256withRSA").build(key), new X509CertificateHolder[] {cert}, new Date())).getEncoded();
				exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
				exchange.sendResponseHeaders(200, out.length);
				try (OutputStream os = exchange.getResponseBody()) {
					os.write(out);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// An unparsable request gets a bare HTTP 500 here, whereas RFC 6960 defines an
				// OCSP response with status malformedRequest.
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
			}
		});
		server.start();
		return server;
	}
}
