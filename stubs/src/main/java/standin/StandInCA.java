/*
 * STAND-IN, not the real certificate authority service: the key material of the server stand-in
 * and the certificates it issues, made with BouncyCastle. On first start it makes a CA and a server
 * certificate for localhost (SAN DNS localhost only) and keeps them in keystore.p12 in its folder,
 * which later starts reuse; each start writes truststore.jks with the CA for the clients.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public class StandInCA
{
	static final char[] PASSWORD = "changeit".toCharArray();

	StandInCA(File dir) throws Exception
	{
		File ksFile = new File(dir, "keystore.p12");
		m_keyStore = KeyStore.getInstance("PKCS12");
		if (ksFile.exists())
		{
			try (InputStream in = new FileInputStream(ksFile))
			{
				m_keyStore.load(in, PASSWORD);
			}
		}
		else
		{
			dir.mkdirs();
			KeyPair ca = newKeyPair();
			X500Name caName = new X500Name("CN=Stand-in CA");
			X509Certificate caCert = sign(caName, ca.getPublic(), caName, ca.getPrivate(), true, null);
			KeyPair server = newKeyPair();
			X509Certificate serverCert = sign(new X500Name("CN=localhost"), server.getPublic(), caName, ca.getPrivate(), false, "localhost");
			m_keyStore.load(null, null);
			m_keyStore.setKeyEntry("ca", ca.getPrivate(), PASSWORD, new Certificate[] { caCert });
			m_keyStore.setKeyEntry("server", server.getPrivate(), PASSWORD, new Certificate[] { serverCert, caCert });
			try (OutputStream out = new FileOutputStream(ksFile))
			{
				m_keyStore.store(out, PASSWORD);
			}
		}
		m_caKey = (PrivateKey) m_keyStore.getKey("ca", PASSWORD);
		m_caCert = (X509Certificate) m_keyStore.getCertificate("ca");

		KeyStore trust = KeyStore.getInstance("JKS");
		trust.load(null, null);
		trust.setCertificateEntry("ca", m_caCert);
		m_trustStore = new File(dir, "truststore.jks");
		try (OutputStream out = new FileOutputStream(m_trustStore))
		{
			trust.store(out, PASSWORD);
		}
	}

	/** Only the server's own key and chain, for the TLS key manager. */
	KeyStore serverKeyStore() throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("server", m_keyStore.getKey("server", PASSWORD), PASSWORD, m_keyStore.getCertificateChain("server"));
		return ks;
	}

	/** The CA alone, to check client certificates against. */
	KeyStore caTrustStore() throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setCertificateEntry("ca", m_caCert);
		return ks;
	}

	File getTrustStore()
	{
		return m_trustStore;
	}

	/** Checks the request's signature with its own key, then issues a certificate for it. */
	X509Certificate issueForRequest(byte[] der) throws Exception
	{
		PKCS10CertificationRequest csr = new PKCS10CertificationRequest(der);
		if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())))
			throw new GeneralSecurityException("The certificate request's signature does not verify");
		return issue(csr.getSubject(), new JcaPKCS10CertificationRequest(csr).getPublicKey());
	}

	/** A new certificate for the same subject and key. */
	X509Certificate reissue(X509Certificate old) throws Exception
	{
		return issue(X500Name.getInstance(old.getSubjectX500Principal().getEncoded()), old.getPublicKey());
	}

	boolean issued(X509Certificate cert)
	{
		try
		{
			cert.verify(m_caCert.getPublicKey());
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private X509Certificate issue(X500Name subject, PublicKey key) throws Exception
	{
		return sign(subject, key, X500Name.getInstance(m_caCert.getSubjectX500Principal().getEncoded()), m_caKey, false, null);
	}

	private static X509Certificate sign(X500Name subject, PublicKey key, X500Name issuer, PrivateKey issuerKey, boolean ca, String dnsName) throws Exception
	{
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(63, RANDOM),
			new Date(now - 60000L), new Date(now + 365L * 24 * 3600 * 1000), subject, key);
		if (ca)
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		if (dnsName != null)
			builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, dnsName)));
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	private static KeyPair newKeyPair() throws Exception
	{
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		return gen.generateKeyPair();
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	private KeyStore m_keyStore;

	private PrivateKey m_caKey;

	private X509Certificate m_caCert;

	private File m_trustStore;
}
