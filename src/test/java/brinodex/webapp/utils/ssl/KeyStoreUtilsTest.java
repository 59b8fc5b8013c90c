/*
 * Tests KeyStoreUtils file round trips and server-certificate retrieval using one RSA key pair,
 * generated once for the class by running the JDK keytool. The resulting PKCS12 store and its
 * certificate play two roles. They supply the entry that tests add and remove, and they are the
 * identity of a local TLS server whose presented chain getServerCertificates must return. Each
 * test writes its own store file under a temporary directory shared by the whole class.
 */
package brinodex.webapp.utils.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class KeyStoreUtilsTest {
	private static final String PASS = "secret123";

	@TempDir
	static File dir;

	private static KeyStore serverStore;
	private static Certificate serverCert;

	@BeforeAll
	static void makeServerKeyPair() throws Exception {
		String path = new File(dir, "server.p12").getPath();
		// The key password equals the store password because KeyManagerFactory.init below takes a
		// single password. The certificate is valid for one day, and inheritIO sends keytool
		// output to the test console.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "1",
				"-storetype", "PKCS12", "-keystore", path, "-storepass", PASS, "-keypass", PASS).inheritIO().start();
		// A nonzero exit fails setup before any test runs.
		assertEquals(0, keytool.waitFor());
		serverStore = KeyStoreUtils.loadKeyStore(path, PASS, "PKCS12");
		serverCert = KeyStoreUtils.getCertificate("server", serverStore);
	}

	@Test
	public void createLoadAndSaveForDefaultAndGivenType() throws Exception {
		String jks = new File(dir, "default.jks").getPath();
		KeyStoreUtils.createKeyStore(jks, PASS);
		KeyStore loaded = KeyStoreUtils.loadKeyStore(jks, PASS);
		// The two-argument forms are expected to produce a JKS store.
		assertEquals("JKS", loaded.getType());
		assertTrue(KeyStoreUtils.getCertificates(loaded).isEmpty());

		String p12 = new File(dir, "given.p12").getPath();
		KeyStore created = KeyStoreUtils.createKeyStore(p12, PASS, "PKCS12");
		// This adds the entry only in memory, so saveKeyStore is what persists it, and the reload
		// confirms the write.
		created.setCertificateEntry("server", serverCert);
		KeyStoreUtils.saveKeyStore(created, p12, PASS);
		loaded = KeyStoreUtils.loadKeyStore(p12, PASS, "PKCS12");
		assertEquals("PKCS12", loaded.getType());
		assertEquals(Collections.singletonList(serverCert), KeyStoreUtils.getCertificates(loaded));
	}

	@Test
	public void addAndRemoveAreSavedOnlyWhenAsked() throws Exception {
		String path = new File(dir, "edit.jks").getPath();
		KeyStoreUtils.createKeyStore(path, PASS);

		// With false the change is not saved, so reading the file back finds no entry and returns
		// null.
		KeyStoreUtils.addCertificate(path, PASS, "server", serverCert, false);
		assertNull(KeyStoreUtils.getCertificate(path, PASS, "server"));
		KeyStoreUtils.addCertificate(path, PASS, "server", serverCert, true);
		assertEquals(serverCert, KeyStoreUtils.getCertificate(path, PASS, "server"));
		assertEquals(Collections.singletonList(serverCert), KeyStoreUtils.getCertificates(path, PASS));

		// Again nothing is saved, so the certificate is still in the file until the call with
		// true.
		KeyStoreUtils.removeCertificate(path, PASS, "server", false);
		assertEquals(serverCert, KeyStoreUtils.getCertificate(path, PASS, "server"));
		KeyStoreUtils.removeCertificate(path, PASS, "server", true);
		assertTrue(KeyStoreUtils.getCertificates(path, PASS).isEmpty());
	}

	@Test
	public void loadWithWrongPasswordThrows() throws Exception {
		String path = new File(dir, "locked.jks").getPath();
		KeyStoreUtils.createKeyStore(path, PASS);
		// A wrong password must surface as an IOException from loading.
		assertThrows(IOException.class, () -> KeyStoreUtils.loadKeyStore(path, "wrong"));
	}

	@Test
	public void serverCertificatesAreThoseTheServerPresents() throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(serverStore, PASS.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source select the platform defaults.
		ctx.init(kmf.getKeyManagers(), null, null);
		// Port 0 picks a free port, the backlog is 1, and the socket binds to loopback only.
		try (SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread accept = new Thread(() -> {
				try (SSLSocket socket = (SSLSocket) server.accept()) {
					socket.startHandshake();
					// Reading blocks until the client closes, which keeps the connection open
					// through the handshake. An IOException from an abrupt close is ignored.
					socket.getInputStream().read();
				} catch (IOException ignored) {
				}
			});
			accept.start();
			URL url = new URL("https://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/");
			// The test expects the one self-signed certificate even though it names localhost
			// rather than the numeric address used in the URL.
			assertArrayEquals(new Certificate[] { serverCert }, KeyStoreUtils.getServerCertificates(url));
			// The ten-second limit keeps a stuck accept thread from hanging the test before the
			// server socket closes.
			accept.join(10000);
		}
	}
}
