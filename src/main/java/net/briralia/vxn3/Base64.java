/*
 * Base64 for the certificate requests and certificates, handed to java.util.Base64; decoding
 * skips line breaks in the text.
 */
package net.briralia.vxn3;

class Base64
{
	static String encode(byte[] bytes)
	{
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	static byte[] decode(String str)
	{
		return java.util.Base64.getMimeDecoder().decode(str);
	}
}
