/*
 * Builds one SSLContext whose trust comes from a single X.509 certificate read from a stream, and
 * hands out SSL sockets from it through Commons HttpClient's secure socket factory interface. The
 * constructor calls createSSLContext, which calls createTrustManagers to load that certificate
 * into an in-memory keystore, build trust managers of the platform's default algorithm and wrap
 * each X509 one in AuthSSLX509TrustManager. The context is initialised with no key managers, so no
 * client certificate is presented. Every createSocket overload takes its socket from that one
 * context, and any setup failure reaches the caller as a RuntimeException from the constructor.
 */
package sg.com.dordabex.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Secure socket factory for HTTPS connections.
 */
public class ServerCertProtocolSocketFactory implements SecureProtocolSocketFactory {
	
	/**
	 * Set once in the constructor and shared by all createSocket calls; it is never rebuilt.
	 */
	private SSLContext sslContext = null;	
    /**
     * Both streams are kept so createSSLContext can pass them to createTrustManagers, which reads
     * the certificate from the root stream.
     */
    private InputStream trustInput;
    private InputStream trustInputRoot;	
    
    /**
     * The context is built eagerly, so the streams must be open and positioned at the certificate
     * data before construction.
     */
    protected ServerCertProtocolSocketFactory(InputStream trustInput, InputStream trustInputRoot) {
        this.trustInput = trustInput;
        this.trustInputRoot = trustInputRoot;
        this.sslContext = this.createSSLContext();
    }   
      
    private SSLContext createSSLContext() {
    	SSLContext ret =null;
    	TrustManager[] trustmanagers;
        try {
            trustmanagers = createTrustManagers(this.trustInput, this.trustInputRoot);
        } catch (Exception e) {
            throw new RuntimeException("Unable to create trust manager: " + e.getMessage());
        }
        
        // Try "SSL" first and fall back to "TLS"; both trust only the root certificate read above.
        try {        	 
        	 ret = SSLContext.getInstance("SSL");
             // Null key managers and a null SecureRandom make the provider use its defaults for
             // both.
             ret.init(null, trustmanagers, null);
        } catch (NoSuchAlgorithmException e1) {     	
        	// Reached only when the "SSL" algorithm is unavailable; an init failure under "SSL"
        	// goes to the outer GeneralSecurityException handler instead of falling back.
        	try {
            	ret = SSLContext.getInstance("TLS");
            	ret.init(null, trustmanagers, null);
                
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException("Unsupported TLS algorithm exception: " + e.getMessage());
            } catch (GeneralSecurityException e2) {
                throw new RuntimeException("Key management exception: " + e2.getMessage());
            }
        }catch (GeneralSecurityException e1) {
            throw new RuntimeException("Key management exception: " + e1.getMessage());
        }
        return ret;
    }
    
	public Socket createSocket(Socket socket, String host, int port,
            boolean autoClose) throws IOException, UnknownHostException 
    {
		return this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);		    		
    }

    public Socket createSocket(String host, int port) throws IOException,
			UnknownHostException {		
		return this.sslContext.getSocketFactory().createSocket(host, port);		
	}

	public Socket createSocket(String host, int port,
			InetAddress localAddress, int localPort) throws IOException,
			UnknownHostException {		
        return this.sslContext.getSocketFactory().createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port,
            InetAddress localAddress, int localPort,
            HttpConnectionParams params) throws IOException,
            UnknownHostException, ConnectTimeoutException 
    {
        Socket ret=null;
        int timeout = params.getConnectionTimeout();
        // A zero timeout takes the plain connecting path, which blocks until the platform's own
        // connect limit.
        if (timeout == 0) {        	
        	ret = this.sslContext.getSocketFactory().createSocket(host, port, localAddress, localPort);        	
        } 
        else{
        	// An unconnected socket is needed so the timeout can be passed to connect; for example
        	// a timeout of 5000 waits up to five seconds before connect throws.
        	ret = this.sslContext.getSocketFactory().createSocket();           
            // Binding before connecting keeps the caller's local address and port, as the untimed
            // path does.
            ret.bind(new InetSocketAddress(localAddress, localPort));
            ret.connect(new InetSocketAddress(host, port), timeout);
        }
        return ret ;
    }	
	
    protected static TrustManager[] createTrustManagers(final InputStream intermediateInputStream, final InputStream rootInputStream) 
    {
        try{
            final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            // Only the first certificate in the root stream is read, and the stream is consumed by
            // this call.
            final X509Certificate x509Cert = (X509Certificate)certFactory.generateCertificate(rootInputStream);
            
            final KeyStore keystore = KeyStore.getInstance("BKS");
            if (keystore == null) {
                throw new Exception("Unable to get KeyStore instance");
            }
            // Loading with null stream and password creates an empty keystore that holds only the
            // one entry added next.
            keystore.load(null, null);
            // The alias is a fixed label; a second call on the same keystore would replace this
            // entry rather than add one.
            keystore.setCertificateEntry("x509", x509Cert);            
            final TrustManagerFactory tmfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            
            if (tmfactory == null) {
                throw new Exception("Unable to get TrustManagerFactory instance for " + TrustManagerFactory.getDefaultAlgorithm());
            }
            tmfactory.init(keystore);
            final TrustManager[] trustmanagers = tmfactory.getTrustManagers();
            // Only X509TrustManager entries are replaced in place; any other trust manager types
            // stay in the array unchanged.
            for (int i = 0; i < trustmanagers.length; i++) {
                if (trustmanagers[i] instanceof X509TrustManager) {
                    trustmanagers[i] = new AuthSSLX509TrustManager((X509TrustManager)trustmanagers[i]);
                }
            }            
            return trustmanagers;
        } catch (Exception e){ 
            // The original exception is kept as the cause here, unlike the message-only wrapping
            // in createSSLContext.
            throw new RuntimeException("Error in createTrustManagers", e);
        }
    }
    
    protected static void dump(String context, KeyStore keyStore, char[] keyPassword) {
        try {
            final List<String> aliases = Collections.list(keyStore.aliases());
            for (String alias : aliases) {
                if (keyStore.isCertificateEntry(alias)) {
                    
                } else if (keyStore.isKeyEntry(alias)) {
                    try {
                        // The supplied password is tried first; when it cannot recover the key,
                        // the lookup is repeated with a null password.
                        final Key key = keyStore.getKey(alias, keyPassword);
                        final String keyStr = "Key retreived using password\n" + key.toString();
                    } catch (UnrecoverableKeyException e) {
                        try {
                            final Key key = keyStore.getKey(alias, null);
                            final String keyStr = "Key retreived without password\n" + key.toString();
                        } catch (UnrecoverableKeyException ignore) {
                            
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged, while checked keystore exceptions are
            // wrapped below.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }   
}
