/*
 * Prints what WebAppUtils reports about the descriptor example/web.xml, builds its Spring context,
 * and checks whether AppContext holds that same context before closing it. If a URL argument is
 * given, it copies the certificates that the server presents into a new keystore and lists their
 * subjects.
 */
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.springframework.context.support.FileSystemXmlApplicationContext;

import brinodex.webapp.utils.AppContext;
import brinodex.webapp.utils.WebAppUtils;
import brinodex.webapp.utils.ssl.KeyStoreUtils;

public class Example {
	public static void main(String[] args) throws Exception {
		String descriptor = "example/web.xml";
		System.out.println("descriptor exists: " + WebAppUtils.descriptorExists(descriptor));
		System.out.println("filter-name of com.example.ShopFilter: " + WebAppUtils.getApplicationName(descriptor, "com.example.ShopFilter"));

		FileSystemXmlApplicationContext ctx = WebAppUtils.getApplicationContext(descriptor);
		System.out.println("AppContext holds that context: " + (AppContext.getApplicationContext() == ctx));
		ctx.close();

		if (args.length > 0) {
			// A fresh temporary directory is used on each run, so createKeyStore never meets an
			// existing file.
			String keyStorePath = new File(Files.createTempDirectory("example").toFile(), "certs.jks").getPath();
			KeyStoreUtils.createKeyStore(keyStorePath, "changeit");
			Certificate[] certs = KeyStoreUtils.getServerCertificates(new URL(args[0]));
			for (int i = 0; i < certs.length; i++) {
				// The aliases are numbered by chain position (server-0, server-1, and so on), and
				// passing true writes each entry to the file at once.
				KeyStoreUtils.addCertificate(keyStorePath, "changeit", "server-" + i, certs[i], true);
			}
			System.out.println("keystore " + keyStorePath + " holds:");
			for (Certificate cert : KeyStoreUtils.getCertificates(keyStorePath, "changeit")) {
				// The cast assumes that every entry is an X.509 certificate.
				System.out.println("  " + ((X509Certificate) cert).getSubjectX500Principal());
			}
		}
	}
}
