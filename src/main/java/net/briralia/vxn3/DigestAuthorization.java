/*
 * Computes HTTP Digest authentication header values with MD5. processChallenge splits a
 * WWW-Authenticate value that starts with Digest into name/value pairs stored in m_chlgMap, and
 * resets the nonce count. createAuthorization then reads realm, nonce, qop, algorithm and opaque
 * from that map, computes HA1, HA2 and the response digest through the private helpers, and
 * assembles the Authorization value. The map and count are instance state, so createAuthorization
 * needs an earlier processChallenge on the same object, and each successful call advances the
 * count.
 */
package net.briralia.vxn3;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DigestAuthorization
{


    /**
     *  Converts binary digest into its readable presentation.
     */
    private String encodeDigIntoStr(byte[] dig)
	{
		// MD5 digests are 16 bytes; any other length yields null instead of a hex string.
		if (dig.length != 16)
			return null;

		char[] hexChars = new char[32];
		for(int i = 0; i < 16; i++) {
			// High nibble first, in lowercase: a byte 0xA7 becomes the characters a then 7, so 16
			// bytes become 32 characters.
			hexChars[i*2] = hex_arr[(dig[i] & 0xF0) >> 4];
			hexChars[i*2+1] = hex_arr[dig[i] & 0xF];
		}

		return new String(hexChars);
	}


    /**
     *  Calculates the digest's HA1.
	 */
	private String calculateHA1(String algorithm
                               ,String username, String realm, String password
                               ,String nonce, String cnonce)
    throws UnsupportedEncodingException, NoSuchAlgorithmException
	{
        MessageDigest md = MessageDigest.getInstance("MD5");
        // All hashing in this class uses ISO-8859-1 bytes, one byte per character.
        String charSet = "ISO-8859-1";
		StringBuffer sb = new StringBuffer();

		sb.append(username);sb.append(':').append(realm);sb.append(':').append(password);
		// HA1 is the MD5 of username:realm:password; for example, user, realm R and password p
		// hash the string user:R:p.
        String ha1Str = encodeDigIntoStr(md.digest(sb.toString().getBytes(charSet)));

		if (m_log.isLoggable(Level.FINE))
		{
			// The password is masked in the log; only username and realm are written.
			m_log.fine("DigestAuthorization.calculateHA1(): username:realm:password ["+username+":"+realm+":***]");
			m_log.fine("DigestAuthorization.calculateHA1(): ha1Str [" + ha1Str + "]");
		}

		// For md5-sess, HA1 is hashed again as MD5 of hexHA1:nonce:cnonce; any other algorithm
		// value, including empty, keeps the plain HA1.
		if(algorithm.equalsIgnoreCase("md5-sess")) {
			sb.setLength(0);
			sb.append(ha1Str);sb.append(':').append(nonce);sb.append(':').append(cnonce);
            ha1Str = encodeDigIntoStr(md.digest(sb.toString().getBytes(charSet)));

			if (m_log.isLoggable(Level.FINE))
			{
				m_log.fine("DigestAuthorization.calculateHA1(): h(username:realm:password):nonce:cnonce ["+sb.toString()+ "]");
				m_log.fine("DigestAuthorization.calculateHA1(): ha1Str [" + ha1Str + "]");
			}

		}

		return ha1Str;
	}



    /**
     *  Calculates response's digest.
	 */
	private String calculateResponse(String ha1, String nonce
                                    ,String nc, String cnonce, String qop
                                    ,String method, String uri
                                    ,String eBody)
    throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        MessageDigest md = MessageDigest.getInstance("MD5");
        String charSet = "ISO-8859-1";
		StringBuffer sb = new StringBuffer();

		sb.append(method); sb.append(':'); sb.append(uri);
		// HA2 covers method:uri, plus :body only when qop is auth-int; createAuthorization always
		// passes an empty body.
		if(qop.equalsIgnoreCase("auth-int")) {
			sb.append(':');
			sb.append(eBody);
		}

        String ha2Str = encodeDigIntoStr(md.digest(sb.toString().getBytes(charSet)));

		if (m_log.isLoggable(Level.FINE))
		{
			m_log.fine("DigestAuthorization.calculateResponse(): ha1:method:uri ["+sb.toString()+ "]");
			m_log.fine("DigestAuthorization.calculateResponse(): ha2Str [" + ha2Str + "]");
		}

		sb.setLength(0);
		sb.append(ha1);sb.append(':');sb.append(nonce);
		// With a qop, the response hashes ha1:nonce:nc:cnonce:qop:ha2; with an empty qop it hashes
		// only ha1:nonce:ha2.
		if (qop.length() > 0)
		{
			sb.append(':');sb.append(nc);
			sb.append(':');sb.append(cnonce);
			sb.append(':');sb.append(qop);
		}
		sb.append(':');sb.append(ha2Str);

        String respStr = encodeDigIntoStr(md.digest(sb.toString().getBytes(charSet)));

		if (m_log.isLoggable(Level.FINE))
		{
			m_log.fine("DigestAuthorization.calculateResponse(): ha1:nonce[:nc:cnonce:qop]:ha2 ["+sb.toString()+ "]");
			m_log.fine("DigestAuthorization.calculateResponse(): response [" + respStr + "]");
		}

        return respStr;
    }



    public void processChallenge(String wwwAuthenticate)
    throws VXNException
    {
		// Each new challenge restarts the nonce count at 1 and drops the parameters of the
		// previous one.
		m_nonceCount = 1;
		try
		{
			m_chlgMap.clear();
			String DIGEST = "Digest";

			// Case-sensitive prefix match; a value with any other scheme is rejected.
			if(!wwwAuthenticate.startsWith(DIGEST))
				throw new VXNException("Digest challenge does not starts from word '"+DIGEST+"'.");

			String values = wwwAuthenticate.substring(DIGEST.length());
            // Runs of spaces, tabs and line breaks collapse to one space, so a header folded over
            // several lines parses like a single line.
            values = values.replaceAll("[ \t\r\n]+", " ");

			int ix, eqIx, vix, vlen = values.length();
			if(vlen == 0)
				throw new VXNException("No digest-challenge values in the digest challenge.");

			ix = 0;
			// Each pass reads one name=value pair up to the next comma; for example, realm="R",
			// nonce=abc yields realm mapped to R and nonce mapped to abc.
			do
			{
				eqIx = values.indexOf('=', ix);
				// A missing '=', or one at the current position, which means an empty name, is a
				// syntax error.
				if(eqIx == -1 || eqIx == ix)
					throw new VXNException("Wrong syntax of the digest challenge.");

				String varName = values.substring(ix, eqIx).trim();
				if(varName.length() == 0)
					throw new VXNException("Wrong syntax of the digest challenge.");

				ix = eqIx + 1;
				if(ix >= vlen)
					throw new VXNException("Wrong syntax of the digest challenge.");
				String varValue = "";

				char ch = values.charAt(ix);

				while(ix < vlen && ch == ' ') {
					ix += 1;
					ch = values.charAt(ix);
				}
				if(ix >= vlen)
					throw new VXNException("Wrong syntax of the digest challenge.");
				// A quoted value ends at the next quote not preceded by a backslash, and its
				// backslash escapes are then removed: a\"b becomes a"b, and a double backslash
				// becomes one backslash.
				if(ch == '"') {
					vix = values.indexOf('"', ix + 1);
					while(vix != -1 && values.charAt(vix - 1) == '\\')
						vix = values.indexOf('"', vix + 1);
					if (vix == -1)
						throw new VXNException("Wrong syntax of the digest challenge.");
                    // Skip quotation mark and remove the quoting from any escaped char.
                    String varStr = values.substring(ix + 1, vix);
                    StringBuffer unqTxt = new StringBuffer();
                    boolean esc_start = false;
                    for(int i = 0; i < varStr.length(); i++)
                    {
                        char c = varStr.charAt(i);
                        if(c == '\\') {
                            if(esc_start) {
                                unqTxt.append(c);
                                esc_start = false;
                            }else
                                esc_start = true;
                        }else {
                            unqTxt.append(c);
                            esc_start = false;
                        }
                    }
                    varValue = unqTxt.toString();
					// After a quoted value, anything up to the next comma is skipped; with no
					// comma, this was the last pair.
					ix = values.indexOf(',', vix + 1);
					if(ix == -1)
						ix = vlen;
					else
						ix += 1;
				}else {
					// An unquoted value runs to the next comma, or to the end, and is trimmed.
					vix = values.indexOf(',', ix + 1);
					if(vix == -1) {
						varValue = values.substring(ix).trim();
						ix = vlen;
					}else {
						varValue = values.substring(ix, vix).trim();
						ix = vix + 1;
					}
				}

				// A repeated name replaces the earlier value.
				m_chlgMap.put(varName, varValue);

				if(ix >= vlen)
					break;

				ch = values.charAt(ix);
				while(ix < vlen && ch == ' ') {
					ix += 1;
					ch = values.charAt(ix);
				}
			}while(ix < vlen);
        }catch (Throwable e) {
            // Any failure, checked or unchecked, reaches the caller as a VXNException with the
            // original as its cause.
            throw new VXNException("wrapped exception", e);
        }
    }


    /**
     *  Creates value for the HTTP "Authorization" header.
     *
     *  @param uri URI from the request line
     *  @param method METHOD from the request line
     *  @return String containing the "Authorization" header value
     */
    public String createAuthorization(String username, String password, String uri, String method)
    throws VXNException, UnsupportedEncodingException, NoSuchAlgorithmException
    {
        MessageDigest md = MessageDigest.getInstance("MD5");
        String charSet = "ISO-8859-1";

		String _realm = getChallengeParam("realm");
		String _nonce = getChallengeParam("nonce");
		String _qop = getChallengeParam("qop");
		String _algorithm = getChallengeParam("algorithm");
		String _opaque = getChallengeParam("opaque");

		// generate CNonce from milliseconds time
		String cnonce = Long.toString(System.currentTimeMillis());
		// The client nonce becomes the 32-character hex MD5 of the current time in milliseconds,
		// written as a decimal string.
		cnonce = encodeDigIntoStr(md.digest(cnonce.getBytes(charSet)));

		String nonceStr = null;

		// prepare supporting variables
        if(_qop == null)
            _qop = "";
        // A challenge may offer several qop options; auth is chosen when offered, else the first.
        else if(_qop.indexOf(',') != -1)
            _qop = ("," + _qop.replace(" ", "") + ",").indexOf(",auth,") != -1 ? "auth" : _qop.split(",")[0].trim();
        if(_algorithm == null)
            _algorithm = "";
        if(_opaque == null)
            _opaque = "";

		// nc is the nonce count in lowercase hex padded to 8 digits: count 1 gives 00000001, and
		// count 26 gives 0000001a; without a qop it stays null and is not sent.
		if(_qop.length() > 0) {
			String digStr = Integer.toString(m_nonceCount, 16);
			StringBuffer sb = new StringBuffer();
			for(int i = digStr.length(); i < 8; i++)
				sb.append('0');
			sb.append(digStr);
			nonceStr = sb.toString();
		}

		StringBuffer authStr = new StringBuffer();

		authStr.append("Digest");
		authStr.append(" username=\"").append(username).append("\"");

        // The username is already appended, but the builder is discarded when realm or nonce is
        // missing, so no partial header is returned.
        if(_realm == null)
            throw new VXNException("No 'realm' in digest challenge (or no challenge was processed)!");
        authStr.append(", realm=\"").append(_realm).append("\"");

        if(_nonce == null)
            throw new VXNException("No 'nonce' in digest challenge (or no challenge was processed)!");
        authStr.append(", nonce=\"").append(_nonce).append("\"");

		authStr.append(", uri=\"").append(uri).append("\"");

        // An empty algorithm means plain MD5 for HA1; only md5-sess changes it.
        String ha1Str = calculateHA1(_algorithm, username, _realm, password, _nonce, cnonce);

		String response = calculateResponse(ha1Str, _nonce
                                           ,nonceStr, cnonce, _qop
                                           ,method, uri
                                           ,"");

		authStr.append(", response=\"").append(response).append("\"");
		// algorithm and opaque are echoed only when the challenge carried them.
		if(_algorithm.length() > 0)
			authStr.append(", algorithm=\"").append(_algorithm).append("\"");

		if(_opaque.length() > 0)
			authStr.append(", opaque=\"").append(_opaque).append("\"");

		// qop, cnonce and nc are sent together only when the challenge had a qop, matching the
		// inputs of the response digest above.
		if(_qop.length() > 0) {
			authStr.append(", qop=\"").append(_qop).append("\"");
			authStr.append(", cnonce=\"").append(cnonce).append("\"");
			authStr.append(", nc=").append(nonceStr);
		}

        // The count advances only after a header is built, so consecutive calls on one challenge
        // send 00000001, 00000002 and so on.
        m_nonceCount += 1;

		return authStr.toString();
    }  // createAuthorization(method, uri)


    public String createAuthorization(String wwwAuthenticate, String username, String password, String uri, String method)
    throws VXNException, UnsupportedEncodingException, NoSuchAlgorithmException
    {
        // Parsing the challenge first resets the count, so with a qop this overload always sends
        // nc 00000001.
        processChallenge(wwwAuthenticate);
        return createAuthorization(username, password, uri, method);
    }


    public String getChallengeParam(String name)
    {
        // Returns null for a name the last challenge did not contain, or before any challenge was
        // processed; names are matched case-sensitively.
        return (String) m_chlgMap.get(name);
    }


    /**
     * Holds the last challenge's parameters, keyed by name exactly as written in the header.
     */
    Map m_chlgMap = new HashMap();
    /**
     * Starts at 1, is reset to 1 by processChallenge, and is increased by each successful
     * createAuthorization.
     */
    int m_nonceCount = 1;

    private final static char[] hex_arr = {'0', '1', '2', '3', '4', '5', '6', '7',
                                           '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    private static Logger m_log = Logger.getLogger("net.briralia.vxn3");


}  // public class DigestAuthorization
