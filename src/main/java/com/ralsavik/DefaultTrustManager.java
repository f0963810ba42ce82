/*
 * Implements X509 trust checks by handing every client and server check to the platform's default
 * trust manager. That manager is looked up again on each check. Any failure to build it, or the
 * lack of an X509 manager, surfaces as a CertificateException, the same type the checks themselves
 * throw.
 */
package com.ralsavik;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class DefaultTrustManager implements X509TrustManager {
		@Override
		public void checkClientTrusted( final java.security.cert.X509Certificate[] certs,
				final String authType) throws CertificateException {
			defaultTrustManager().checkClientTrusted(certs, authType);
		}

		@Override
		public void checkServerTrusted( final java.security.cert.X509Certificate[] certs,
				final String authType) throws CertificateException {
			defaultTrustManager().checkServerTrusted(certs, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		/**
		 * platform trust manager used to validate certificates
		 */
		private static X509TrustManager defaultTrustManager() throws CertificateException {
			try {
				// Initializing with a null KeyStore makes the factory load the platform's default
				// trust store.
				final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				// The first X509TrustManager in the factory's list is used, and any others are
				// skipped.
				for (final TrustManager manager : factory.getTrustManagers()) {
					if (manager instanceof X509TrustManager) {
						return (X509TrustManager) manager;
					}
				}
			} catch (final GeneralSecurityException e) {
				throw new CertificateException(e);
			}
			// Reached only when the factory produced managers but none of them handles X509
			// certificates.
			throw new CertificateException("No default X509TrustManager");
		}
	}
