package brinodex.webapp.utils.ssl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * This utility class provides methods to manage java keystores.
 * 
 */
public class KeyStoreUtils {
	/**
	 * Load a keystore. Default type is JKS. 
	 * @param keyStorePath keystore file location
	 * @param keyStorePass keystore password
	 * @return the keystore object
	 * @throws KeyStoreException if no Provider supports a KeyStoreSpi implementation for the specified type
	 * @throws NoSuchAlgorithmException if the algorithm used to check the integrity of the keystore cannot be found
	 * @throws CertificateException If any of the certificates in the keystore could not be loaded
	 * @throws IOException if there is an I/O or format problem with the keystore data, if a password is required but not given, or if the given password was incorrect
	 */
	public static KeyStore loadKeyStore(String keyStorePath, String keyStorePass) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		return loadKeyStore(keyStorePath, keyStorePass, "JKS");
	}
	
	/**
	 * Load a keystore. 
	 * @param keyStorePath keystore file location
	 * @param keyStorePass keystore password
	 * @param keyStoreType keystore file type. Possible values: JKS, PKCS12, ... 
	 * @return the keystore object
	 * @throws KeyStoreException if no Provider supports a KeyStoreSpi implementation for the specified type
	 * @throws NoSuchAlgorithmException if the algorithm used to check the integrity of the keystore cannot be found
	 * @throws CertificateException If any of the certificates in the keystore could not be loaded
	 * @throws IOException if there is an I/O or format problem with the keystore data, if a password is required but not given, or if the given password was incorrect
	 */
	public static KeyStore loadKeyStore(String keyStorePath, String keyStorePass, String keyStoreType) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		// getInstance does not read the file. The type must match the file's format, or load
		// fails.
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		try (FileInputStream fis = new FileInputStream(keyStorePath)) {
			// The password is used to check the file's integrity. A null keyStorePass throws
			// NullPointerException here, before anything is read.
			keyStore.load(fis, keyStorePass.toCharArray());
		}
		return keyStore;
	}
	
	/**
	 * Get a list of all certificates stored in a keystore.
	 * @param keyStore the keystore
	 * @return a list of certificates.
	 * @throws KeyStoreException if the keystore has not been initialized (loaded)
	 */
	public static List<Certificate> getCertificates(KeyStore keyStore) throws KeyStoreException {
		List<Certificate> certs = new ArrayList<Certificate>();
		Enumeration<String> aliases = keyStore.aliases();
		
		while(aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			// Entries of every kind are visited. A key entry adds the first certificate of its
			// chain. An entry that holds no certificate adds null, so the list can contain nulls.
			certs.add(keyStore.getCertificate(alias));
		}
		return certs;
	}
	
	/**
	 * Get a list of all certificates stored in a keystore loaded from a keystore location using a keystore password
	 * @param keyStorePath a keystore location
	 * @param keyStorePass a keystore password
	 * @return a list of certificates.
	 * @throws KeyStoreException if no Provider supports a KeyStoreSpi implementation for the specified type
	 * @throws NoSuchAlgorithmException if the algorithm used to check the integrity of the keystore cannot be found
	 * @throws CertificateException If any of the certificates in the keystore could not be loaded
	 * @throws IOException if there is an I/O or format problem with the keystore data, if a password is required but not given, or if the given password was incorrect
	 */
	public static List<Certificate> getCertificates(String keyStorePath, String keyStorePass) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		return getCertificates(loadKeyStore(keyStorePath, keyStorePass));
	}
	
	/**
	 * Get a certificate from a keystore location using a keystore password
	 * @param keyStorePath a keystore location
	 * @param keyStorePass a keystore password
	 * @param certAlias the alias associated to the certificate
	 * @return a certificate if it exists with that alias, otherwise null if it doesn't exist.
	 * @throws NoSuchAlgorithmException if the algorithm used to check the integrity of the keystore cannot be found
	 * @throws CertificateException If any of the certificates in the keystore could not be loaded
	 * @throws IOException if there is an I/O or format problem with the keystore data, if a password is required but not given, or if the given password was incorrect
	 * @throws KeyStoreException if no Provider supports a KeyStoreSpi implementation for the specified type
	 */
	public static Certificate getCertificate(String keyStorePath, String keyStorePass, String certAlias) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		return loadKeyStore(keyStorePath, keyStorePass).getCertificate(certAlias);
	}
	
	/**
	 * Get a certificate from a given keystore
	 * @param certAlias the alias associated to the certificate
	 * @param keyStore the keystore
	 * @return a certificate if it exists with that alias, otherwise null if it doesn't exist.
	 * @throws NoSuchAlgorithmException declared but not thrown
	 * @throws CertificateException declared but not thrown
	 * @throws IOException declared but not thrown
	 * @throws KeyStoreException if the keystore has not been initialized (loaded)
	 */
	public static Certificate getCertificate(String certAlias, KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		return keyStore.getCertificate(certAlias);
	}
	

	/**
	 * Retrieve all public x509 certificates from URL. The handshake uses its own SSL socket factory
	 * with an all-trusting manager, so that the certificates of any server can be retrieved.
	 * @param url an URL
	 * @return All certificates in the HTTPS handshake protocol with the URL
	 * @throws NoSuchAlgorithmException If algorithm cannot be found
	 * @throws UnknownHostException If the IP address of a host could not be determined
	 * @throws IOException if an I/O error occurs
	 * @throws KeyManagementException if this operation fails
	 */
	public static Certificate[] getServerCertificates(URL url) throws NoSuchAlgorithmException, UnknownHostException, IOException, KeyManagementException {
		String sslHost = url.getHost();
		// A URL without an explicit port gives -1. In that case the scheme's default port is used,
		// for example 443 for https.
		int sslPort = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
				public void checkClientTrusted(X509Certificate[] certs, String authType) {}
				public void checkServerTrusted(X509Certificate[] certs, String authType) {}
			} };
		
		// create ssl context
		SSLContext sslContext = SSLContext.getInstance("SSL");

		sslContext.init(null, trustAllCerts, new SecureRandom());
		
		// create socket factory
		SSLSocketFactory factory = sslContext.getSocketFactory();
		
		// create socket
		SSLSocket socket = (SSLSocket) factory.createSocket(sslHost, sslPort);
				 
		socket.startHandshake();
		// The array holds the peer's own certificate first, followed by any CA certificates it
		// sent. It is read before the socket is closed.
		Certificate[] serverCerts = socket.getSession().getPeerCertificates();
		
		socket.close();
		
		return serverCerts;
	}
	
	/**
	 * Removes a certificate given a certificate alias and deletes it from the keystore.
	 * @param keyStorePath keystore location
	 * @param keyStorePass keystore password
	 * @param certAlias certificate alias
	 * @param save true if changes have to be saved to the keystore location
	 * @throws NoSuchAlgorithmException If algorithm cannot be found
	 * @throws CertificateException If any of the certificates in the keystore could not be loaded
	 * @throws IOException if there is an I/O or format problem with the keystore data
	 * @throws KeyStoreException KeyStore has not been initialized (loaded)
	 */
	public static void removeCertificate(String keyStorePath, String keyStorePass, String certAlias, boolean save) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore keyStore = loadKeyStore(keyStorePath, keyStorePass);
		
		// The deletion exists only in memory until saveKeyStore writes the file. With save false,
		// it has no lasting effect.
		keyStore.deleteEntry(certAlias);

		// The file is rewritten in place with the same password it was loaded with.
		if (save) saveKeyStore(keyStore, keyStorePath, keyStorePass);
	}
	
	/**
	 * Add a given certificate to a keystore
	 * @param keyStorePath keystore location
	 * @param keyStorePass keystore password
	 * @param alias certificate alias. If the alias is already assigned to a different certificate then the new one will overwrite it
	 * @param cert a certificate to be added to the keystore
	 * @param save true if changes have to be saved to the keystore location
	 * @throws KeyStoreException if the keystore has not been initialized (loaded) or if the new entry cannot be stored
	 * @throws NoSuchAlgorithmException If algorithm cannot be found
	 * @throws CertificateException If any of the certificates in the keystore could not be loaded
	 * @throws IOException if there is an I/O or format problem with the keystore data
	 */
	public static void addCertificate(String keyStorePath, String keyStorePass, String alias, Certificate cert, boolean save) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore keyStore = loadKeyStore(keyStorePath, keyStorePass);
		
		// If alias already names a key entry rather than a trusted-certificate entry, this throws
		// KeyStoreException instead of overwriting it.
		keyStore.setCertificateEntry(alias, cert);
		
		// As in removeCertificate, nothing reaches disk unless save is true.
		if (save) saveKeyStore(keyStore, keyStorePath, keyStorePass);
	}
	
	/**
	 * Store a given keystore
	 * @param keyStore the keystore object
	 * @param saveTo location of the file where to save the keystore
	 * @param keyStorePass password for the file
	 * @throws KeyStoreException KeyStore has not been initialized (loaded)
	 * @throws NoSuchAlgorithmException If algorithm cannot be found
	 * @throws CertificateException If any of the certificates in the keystore could not be loaded
	 * @throws IOException if there was an I/O problem with data
	 */
	public static void saveKeyStore(KeyStore keyStore, String saveTo, String keyStorePass) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		// Opening the stream truncates any existing file at saveTo. If store then fails, the
		// previous contents are already gone.
		try (FileOutputStream fos = new FileOutputStream(saveTo)) {
			// save a key store file with its certificate
			keyStore.store(fos, keyStorePass.toCharArray());
		}
	}

	/**
	 * Creates and stores an empty keystore with default type (JKS).
	 * @param keyStorePath keystore location
	 * @param keyStorePass keystore password
	 * @return an empty keystore
	 * @throws KeyStoreException if no Provider supports a KeyStoreSpi implementation for the specified type
	 * @throws NoSuchAlgorithmException If algorithm cannot be found
	 * @throws CertificateException If any of the certificates in the keystore could not be loaded
	 * @throws IOException if there was an I/O problem with data
	 */
	public static KeyStore createKeyStore(String keyStorePath, String keyStorePass) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		// Uses the same default type as loadKeyStore, so a keystore created here can be reopened
		// with the two-argument loadKeyStore.
		return createKeyStore(keyStorePath, keyStorePass, "JKS");
	}
	
	/**
	 * Creates and stores an empty keystore. 
	 * @param keyStorePath keystore location
	 * @param keyStorePass keystore password
	 * @param keyStoreType keystore file type. Possible values: JKS, PKCS12, ... 
	 * @return an empty keystore
	 * @throws KeyStoreException if no Provider supports a KeyStoreSpi implementation for the specified type
	 * @throws NoSuchAlgorithmException If algorithm cannot be found
	 * @throws CertificateException If any of the certificates in the keystore could not be loaded
	 * @throws IOException if there was an I/O problem with data
	 */
	public static KeyStore createKeyStore(String keyStorePath, String keyStorePass, String keyStoreType) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		
		// Loading from null creates an empty, initialized keystore. Without this step, store would
		// throw KeyStoreException because the keystore was never loaded.
		keyStore.load(null, null);
		// Any existing file at keyStorePath is replaced by the empty keystore.
		try (FileOutputStream fos = new FileOutputStream(keyStorePath)) {
			keyStore.store(fos, keyStorePass.toCharArray());
		}
		
		return keyStore;
	}

}
