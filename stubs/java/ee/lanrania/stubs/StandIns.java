/*
 * Starts the OCSP responder's and the directory's stand-ins together on 127.0.0.1, for a run by
 * hand; they serve until the process is stopped.
 */
package ee.lanrania.stubs;

public class StandIns {

	public static void main(String[] args) throws Exception {
		OcspResponder.start();
		DirectoryServer.start();
		System.out.println("OCSP responder on 127.0.0.1:" + OcspResponder.PORT + ", directory on 127.0.0.1:"
				+ DirectoryServer.PORT + "; stop with Ctrl-C");
		Thread.currentThread().join();
	}
}
