/*
 * Checks DigestAuthorization against the HTTP digest formula with qop=auth: response =
 * MD5(MD5(user:realm:password):nonce:nc:cnonce:auth:MD5(method:uri)). The expected digests are
 * recomputed here from the cnonce the header carries. params pulls name=value pairs out of an
 * Authorization header, with or without quotes.
 */
package net.briralia.vxn3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class DigestAuthorizationTest
{
	static String md5(String s) throws Exception
	{
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("ISO-8859-1"));
		// BigInteger(1, d) reads the digest as a positive number and %032x pads it to 32 lowercase
		// hex digits, so a digest whose first byte is 0x0a gives "0a..." rather than "a...".
		return String.format("%032x", new BigInteger(1, d));
	}

	static Map<String, String> params(String header)
	{
		Map<String, String> map = new HashMap<>();
		// A value ends at a quote or comma, so nc=00000001 and response="..." both yield the bare
		// value.
		Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(header);
		while (m.find())
			map.put(m.group(1), m.group(2));
		return map;
	}

	@Test
	void authorizationCarriesTheDigestAndCountsNonces() throws Exception
	{
		DigestAuthorization auth = new DigestAuthorization();
		auth.processChallenge("Digest realm=\"gw@example\", nonce=\"n0nce\", qop=\"auth\", opaque=\"op4\"");
		// Two authorizations for the same nonce must count nc up from 00000001 to 00000002. Each
		// is hashed with its own count.
		for (String nc : new String[] { "00000001", "00000002" })
		{
			Map<String, String> p = params(auth.createAuthorization("user", "secret", "/gw/1", "POST"));
			assertEquals(nc, p.get("nc"));
			assertEquals("op4", p.get("opaque"));
			String expected = md5(md5("user:gw@example:secret") + ":n0nce:" + nc + ":" + p.get("cnonce") + ":auth:"
				+ md5("POST:/gw/1"));
			assertEquals(expected, p.get("response"));
		}
		// A challenge that is not Digest is rejected.
		assertThrows(VXNException.class, () -> auth.processChallenge("Basic realm=\"gw@example\""));
	}

	@Test
	void aChallengeOfferingSeveralQopsIsAnsweredWithAuth() throws Exception
	{
		DigestAuthorization auth = new DigestAuthorization();
		// This form takes the challenge and answers it in one call. The server offers auth-int and
		// auth, and the header must pick auth with nc starting at 00000001.
		String header = auth.createAuthorization("Digest realm=\"R\", nonce=\"n\", qop=\"auth-int, auth\"", "user", "pw", "/gw/1", "GET");
		Map<String, String> p = params(header);
		assertTrue(header.contains("qop=\"auth\""), header);
		assertEquals(md5(md5("user:R:pw") + ":n:00000001:" + p.get("cnonce") + ":auth:" + md5("GET:/gw/1")), p.get("response"));
	}
}
