/*
 * Passes client checks, server checks and the issuer list straight to the wrapped
 * X509TrustManager, so its verdicts and exceptions reach the TLS layer unchanged.
 */
package sg.com.dordabex.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * X509TrustManager that hands every call to the trust manager it wraps.
 */
public class AuthSSLX509TrustManager implements X509TrustManager {
	/**
	 * Set once by the constructor and never checked for null. Every method dereferences it, so it
	 * must be non-null.
	 */
	private X509TrustManager defaultTrustManager;

	public AuthSSLX509TrustManager(final X509TrustManager defaultTrustManager) {
		this.defaultTrustManager = defaultTrustManager;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
		defaultTrustManager.checkClientTrusted(certificates, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
		defaultTrustManager.checkServerTrusted(certificates, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}
}
