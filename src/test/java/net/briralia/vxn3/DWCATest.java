/*
 * Runs DWCA certificate jobs against the shared test server from StandIn.get(). Each test uses its
 * own did (did9a to did9f), so a certificate one test obtained does not affect another test's
 * query, register or renew. Certificate requests are built with BouncyCastle as DER-encoded
 * PKCS#10 and handed to requestCertificate, and the last test hands the issued certificate and its
 * private key to VXN.getInstance.
 */
package net.briralia.vxn3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** The certificate jobs of DWCA and a VXN presenting the certificate it got. */
class DWCATest
{
	static StandInServer s_server;

	@BeforeAll
	static void start() throws Exception
	{
		s_server = StandIn.get();
	}

	static DWCA dwca(String did) throws Exception
	{
		// DWCA takes the application before the service id, the reverse of the order in
		// VXN.getInstance.
		return new DWCA(StandIn.sdUrls(), did, "mid9", "tid9", "app", "svc9");
	}

	static KeyPair keys() throws Exception
	{
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		return gen.generateKeyPair();
	}

	static X509Certificate request(DWCA dwca, String subject, KeyPair kp) throws Exception
	{
		// The request is signed with the private key of the same pair whose public key it carries,
		// then DER-encoded for requestCertificate.
		byte[] csr = new JcaPKCS10CertificationRequestBuilder(new X500Principal(subject), kp.getPublic())
			.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
		return (X509Certificate) dwca.requestCertificate(csr);
	}

	@Test
	void constructionDiscoversTheServiceUrls() throws Exception
	{
		// The hit count is read before the DWCA is built, so the later count can rise by exactly
		// one, the discovery the constructor runs.
		int discoveries = s_server.hits("/sd/svc9");
		assertEquals(List.of(s_server.url("/gw/1"), s_server.url("/gw/2")), dwca("did9a").getUrlList());
		assertEquals(discoveries + 1, s_server.hits("/sd/svc9"));
	}

	@Test
	void algorithmNegotiationReturnsTheChosenAlgorithms() throws Exception
	{
		DWCA dwca = dwca("did9b");
		// The client offers two key algorithms and two signature algorithms. The getters then give
		// what the server chose from those lists.
		dwca.algorithmNegotiation(List.of("DSA", "RSA"), List.of("MD5withRSA", "SHA256withRSA"));
		assertEquals("RSA", dwca.getReturnedKeyAlgorithm());
		assertEquals("SHA256withRSA", dwca.getReturnedSignatureAlgorithm());
		assertEquals(2048, dwca.getReturnedMinKeyLength());
	}

	@Test
	void requestedCertificateIsAcknowledgedAndQueried() throws Exception
	{
		KeyPair kp = keys();
		DWCA dwca = dwca("did9c");
		X509Certificate cert = request(dwca, "CN=merchant 9c,O=Test", kp);
		assertEquals(new X500Principal("CN=merchant 9c,O=Test"), cert.getSubjectX500Principal());
		assertEquals(kp.getPublic(), cert.getPublicKey());
		assertEquals("OK", dwca.queryCertificate());

		// No certificate was requested for did9none, so the query is answered with a non-OK
		// StatusCode, which surfaces as VXNStatusException.
		assertThrows(VXNStatusException.class, dwca("did9none")::queryCertificate);
	}

	@Test
	void registeredCertificateIsReissuedForTheSameKey() throws Exception
	{
		KeyPair kp = keys();
		DWCA dwca = dwca("did9d");
		X509Certificate cert = request(dwca, "CN=merchant 9d", kp);
		X509Certificate registered = (X509Certificate) dwca.registerCertificate(cert);
		assertEquals(kp.getPublic(), registered.getPublicKey());
		// Registering gives a new certificate for the same public key, told apart from the first
		// by its serial number.
		assertNotEquals(cert.getSerialNumber(), registered.getSerialNumber());
	}

	@Test
	void renewalNeedsTheCertificatesKey() throws Exception
	{
		KeyPair kp = keys();
		DWCA dwca = dwca("did9e");
		X509Certificate cert = request(dwca, "CN=merchant 9e", kp);
		X509Certificate renewed = (X509Certificate) dwca.renewCertificate(cert, kp.getPrivate());
		assertEquals(cert.getSubjectX500Principal(), renewed.getSubjectX500Principal());
		assertNotEquals(cert.getSerialNumber(), renewed.getSerialNumber());

		// Renewing with a private key that does not belong to the certificate is refused with a
		// VXNStatusException.
		assertThrows(VXNStatusException.class, () -> dwca.renewCertificate(cert, keys().getPrivate()));
	}

	@Test
	void vxnPresentsItsClientCertificate() throws Exception
	{
		KeyPair kp = keys();
		X509Certificate cert = request(dwca("did9f"), "CN=merchant 9f", kp);
		VXN vxn = VXN.getInstance(StandIn.sdUrls(), "did9f", "mid9", "tid9", "svc9", "app", cert, kp.getPrivate());
		// The server reverses the payload, "cd" to "dc". getClientSubject is the subject of the
		// client certificate it saw during the TLS handshake.
		assertEquals("dc", StandIn.transact(vxn, "cd"));
		assertEquals("CN=merchant 9f", s_server.getClientSubject());
	}
}
