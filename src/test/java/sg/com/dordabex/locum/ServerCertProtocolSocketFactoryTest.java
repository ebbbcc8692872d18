/*
 * Checks a TLS socket factory built from a single certificate against a real TLS echo server on
 * the loopback address. keyPair runs the JDK's keytool to make two self-signed RSA certificates:
 * one is presented by the listener, and the other is never served. The listener's background
 * thread answers each line with "echo " plus the line. A subclass reaches the protected
 * constructor and createTrustManagers, feeding each the DER bytes of one certificate. All three
 * createSocket overloads must complete a handshake and an echo, a factory built on the other
 * certificate must fail its handshake, and the trust managers are then checked directly without
 * any socket.
 */
package sg.com.dordabex.locum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import sg.com.dordabex.ssl.AuthSSLX509TrustManager;
import sg.com.dordabex.ssl.ServerCertProtocolSocketFactory;

/** With the JDK's TLS rather than Conscrypt. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ServerCertProtocolSocketFactoryTest
{
	/**
	 * Serves as both the store and the key password: keyPair passes it to keytool for each, and
	 * kmf.init unlocks the server key with it.
	 */
	private static final char[] PASSWORD = "changeit".toCharArray();

	/**
	 * Holds the .p12 files keyPair writes; JUnit deletes the folder after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The factory's constructor and createTrustManagers are protected: reached from a subclass. */
	private static class Factory extends ServerCertProtocolSocketFactory
	{
		/**
		 * Passes null as the first argument and this certificate's DER encoding as the stream, so
		 * the factory is given no certificate but this one.
		 */
		Factory(X509Certificate root) throws Exception
		{
			super(null, new ByteArrayInputStream(root.getEncoded()));
		}

		/**
		 * Takes the same inputs as the constructor, so the resulting managers can be inspected
		 * without opening a socket.
		 */
		static TrustManager[] trustManagers(X509Certificate root) throws Exception
		{
			return createTrustManagers(null, new ByteArrayInputStream(root.getEncoded()));
		}
	}

	@Test
	public void socketsTalkToLocalTlsServerAndTrustManagersTrustOnlyTheGivenRoot() throws Exception
	{
		KeyStore server = keyPair("server");
		X509Certificate serverCert = (X509Certificate) server.getCertificate("server");
		X509Certificate otherCert = (X509Certificate) keyPair("other").getCertificate("other");

		// The server presents the "server" key. Null trust managers and random leave the JDK
		// defaults, which the server uses only if it asks for client certificates.
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(server, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, which is read back with getLocalPort. The
		// listener binds to loopback only, with a backlog of 5.
		SSLServerSocket listener = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		// Handles one line per connection and closes the socket through try-with-resources.
		// IOExceptions are swallowed so that a failed handshake, as with the other-certificate
		// factory, does not stop the loop. Closing the listener makes accept throw, and isClosed
		// then ends the loop.
		Thread echo = new Thread(() -> {
			while (!listener.isClosed()) {
				try (Socket client = listener.accept()) {
					String line = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
					client.getOutputStream().write(("echo " + line + "\n").getBytes());
				} catch (java.io.IOException e) {
				}
			}
		});
		// Made a daemon so that a thread still blocked in accept cannot keep the JVM alive.
		echo.setDaemon(true);
		echo.start();

		// The factory trusts the certificate it is given, and no other.
		try {
			Factory factory = new Factory(serverCert);
			InetAddress local = InetAddress.getByName("127.0.0.1");
			int port = listener.getLocalPort();
			// Only the third overload reads these params; it gets a 5000 ms connection timeout.
			HttpConnectionParams params = new HttpConnectionParams();
			params.setConnectionTimeout(5000);
			// One socket per overload: host and port; then also a local address with port 0,
			// meaning any free local port; then also the params.
			Socket[] sockets = {
					factory.createSocket("127.0.0.1", port),
					factory.createSocket("127.0.0.1", port, local, 0),
					factory.createSocket("127.0.0.1", port, local, 0, params) };
			for (int i = 0; i < sockets.length; i++) {
				try (Socket socket = sockets[i]) {
					assertTrue(socket instanceof SSLSocket);
					// Bounds each read so that a missing reply fails the test instead of hanging
					// it.
					socket.setSoTimeout(5000);
					((SSLSocket) socket).startHandshake();
					// The peer chain holds only the self-signed certificate, so its first entry
					// must be the server's own.
					assertEquals(serverCert, ((SSLSocket) socket).getSession().getPeerCertificates()[0]);
					socket.getOutputStream().write(("ping " + i + "\n").getBytes());
					// The index in the ping tells the three replies apart; for example, the third
					// socket sends "ping 2" and expects "echo ping 2".
					assertEquals("echo ping " + i, new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
				}
			}
			// A factory given only otherCert must reject the server: the handshake has to throw
			// SSLHandshakeException, and reaching fail means the server was trusted.
			try (Socket socket = new Factory(otherCert).createSocket("127.0.0.1", port)) {
				socket.setSoTimeout(5000);
				((SSLSocket) socket).startHandshake();
				fail("a server with another certificate was trusted");
			} catch (SSLHandshakeException expected) {
			}
		} finally {
			// Closed in finally so that the echo thread ends even when an assertion above fails.
			listener.close();
		}

		TrustManager[] managers = Factory.trustManagers(serverCert);
		assertEquals(1, managers.length);
		assertTrue(managers[0] instanceof AuthSSLX509TrustManager);
		X509TrustManager manager = (X509TrustManager) managers[0];
		// The accepted issuers are exactly the one certificate passed in.
		assertArrayEquals(new X509Certificate[] { serverCert }, manager.getAcceptedIssuers());
		// Must not throw for a chain made of just the given certificate. "RSA" matches the key
		// type keytool was asked for.
		manager.checkServerTrusted(new X509Certificate[] { serverCert }, "RSA");
		try {
			manager.checkServerTrusted(new X509Certificate[] { otherCert }, "RSA");
			fail("a certificate from another root was trusted");
		} catch (CertificateException expected) {
		}
	}

	/** A fresh RSA key pair with a self-signed certificate for 127.0.0.1, made by keytool. */
	private KeyStore keyPair(String alias) throws Exception
	{
		File file = new File(tmp.getRoot(), alias + ".p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
				"-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", file.getPath(),
				"-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).redirectErrorStream(true).start();
		// All output is read before waitFor, so keytool cannot block on a full pipe. That output
		// becomes the assertion message when the exit code is not 0.
		String output = new String(keytool.getInputStream().readAllBytes());
		assertEquals(output, 0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(file)) {
			store.load(in, PASSWORD);
		}
		return store;
	}
}
