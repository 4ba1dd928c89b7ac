/*
 * Renews a client certificate. createXmlRequest signs the string "MID|TID" from the interface with
 * SHA1withRSA using the private key and hex-encodes the signature. It sends the signature with the
 * service ID and the old certificate's encoding between BEGIN/END CERTIFICATE lines. If signing
 * fails, the error is logged and an empty AuthSignature is sent. parseXmlResponse clears any
 * previous result, then the handler decodes a returned Certificate element into the new
 * certificate.
 */
package net.briralia.vxn3;

import java.io.ByteArrayInputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A request to renew a client certificate.  The request carries the old
 * certificate and an authentication signature of "MID|TID" made with the
 * private key.  The certificate returned in the response, if any, is
 * available from <tt>getCertificate()</tt>.
 */

class RenewClientCertificate extends RequestSupport
{
    /** Old client certificate to be renewed */
	private Certificate m_cerOld = null;

    /** Old client certificate encoded */
	private byte[] m_cerOldBytes = null;

    /** PrivateKey to be used in AUTHSIGNATURE*/
	private PrivateKey m_privKey = null;

    /** Client Certificate */
	private Certificate m_cer = null;

    /**
     * Gets the old client certificate
     */
    public Certificate getOldCertificate()
    {
        return m_cerOld;
    }


    /**
     * Changes only the certificate object; the encoding sent in the request was captured in the
     * constructor and is not updated here.
     */
    public void setOldCertificate(Certificate c)
    {
        m_cerOld = c;
    }


    /**
     * Gets the private key used on AUTHSIGNATURE
     */
    public PrivateKey getPrivateKey()
    {
        return m_privKey;
    }


    /**
     * Takes effect on the next createXmlRequest, which reads the key through getPrivateKey.
     */
    public void setPrivateKey(PrivateKey k)
    {
        m_privKey = k;
    }

    /**
     * Gets the client certificate returned
     */
    public Certificate getCertificate()
    {
        return m_cer;
    }


    /**
     * Sets client certificate obtained
     */
    public void setCertificate(Certificate c)
    {
        m_cer = c;
    }

    
    /**
     * Allocates a new <tt>RenewClientCertificate</tt> object.
     *
     * @param ifce
     *     the interface that this request will communicate results with.
     *     This is also the interface used to obtain information about
     *     the service ID, etc.
     */
    public RenewClientCertificate(String clientRef,
                                  Certificate oldCertificate,
                                  PrivateKey privateKey,
                                  VXNIfce ifce)
        throws NoSuchAlgorithmException, InvalidKeySpecException,
        CertificateEncodingException
    {
        super(ifce.getDid(), ifce.getMid(), ifce.getTid(),
              ifce.getApplication(), clientRef, ifce);
        m_cerOld = oldCertificate;
        // The certificate is encoded once here, so one that cannot be encoded fails construction
        // with CertificateEncodingException.
        m_cerOldBytes = m_cerOld.getEncoded();
        m_privKey = privateKey;
    }

    public String createXmlRequest()
    {
        StringBuffer bfr = new StringBuffer();
        String svcID = getVXN().getSvcID();
        
        // Stays empty if signing fails, and the request is still built with an empty AuthSignature
        // element.
        String authSignature = "";
        try
        {
            // MID and TID are read from the interface when the request is built and joined by a
            // vertical bar; for example, MID "M1" and TID "T9" sign the string "M1|T9".
            String sid = getVXN().getMid() + "|" + getVXN().getTid();
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initSign(getPrivateKey());
            // ISO-8859-1 fixes the byte encoding, so the signed bytes do not depend on the
            // platform's default charset.
            sig.update(sid.getBytes("ISO-8859-1"));
            byte[] sigb = sig.sign();

            // hex-encode the signature
            for (int i = 0; i < sigb.length; i++)
            {
                // Masking with 0xFF turns a negative byte into the range 0..255; for example, byte
                // -1 becomes "ff" instead of "ffffffff".
                String digit = Integer.toHexString(0xFF & sigb[i]);
                // Pads single digits so each byte yields exactly two characters; for example, 10
                // becomes "0a", and a 128-byte signature gives 256 hex characters.
                if (digit.length() == 1)
                    bfr.append("0");
                bfr.append(digit);
            }
            authSignature = bfr.toString();
        }
        catch (Throwable t)
        {
            // Any exception, including one from a null private key or a key of the wrong type, is
            // only logged, and building the request continues.
            if (m_log.isLoggable(Level.SEVERE))
                m_log.severe("RenewClientCertificate: exception when generating auth. signature: [" + t + "]");
        }

        // A fresh buffer drops the hex digits written above, which served only to form
        // authSignature.
        bfr = new StringBuffer();
        createXmlRequestHeader(bfr);

        bfr.append("    <RenewCertificate>\n");

        bfr.append("        <ServiceID>");
        bfr.append(svcID);
        bfr.append("</ServiceID>\n");

        bfr.append("        <AuthSignature>");
        bfr.append(authSignature);
        bfr.append("</AuthSignature>\n");

        bfr.append("        <Certificate>\n");
        bfr.append("-----BEGIN CERTIFICATE-----\n");
        bfr.append(Base64.encode(m_cerOldBytes));
        bfr.append("\n");
        bfr.append("-----END CERTIFICATE-----\n");
        bfr.append("        </Certificate>\n");

        bfr.append("    </RenewCertificate>\n");

        createXmlRequestFooter(bfr);
        return bfr.toString();
    }


    public void parseXmlResponse(String xmlResponse)
        throws VXNException
    {
        // Clearing first means a response without a usable Certificate leaves getCertificate
        // returning null.
        setCertificate(null);
        doXmlParsing(xmlResponse, new XmlHandler());
    }


    // stuff to handle the XML responses


    class XmlHandler extends RequestSupport.XmlHandler
    {
        public StringBuffer elementNameCheck(String elementName)
        {
            if (elementName.equals("Certificate"))
                return new StringBuffer();
            else
                return null;
        }


        public void elementFinished(String elementName,
                                    StringBuffer elementText)
        {
            if (elementName.equals("Certificate"))
            {
                // look for the client certificate.  If found, base64 decode and store
                // it in the m_cer cert.
                if (elementText.length() > 0)
                {
                    // Trimming and unescaping happen before the marker lines are stripped and the
                    // Base64 is decoded.
                    String certResponse = new String(unescapeChars(elementText.toString().trim()));

                    if (certResponse.length() > 0)
                    {
                        // remove the BEGIN/END marker lines
                        String trimmedCert = certResponse.replaceAll("-----.*-----(\n|\r|\r\n)?", "");
                        // The marker pattern's dot does not cross line breaks, so the BEGIN and
                        // END lines are removed one at a time, each with an optional following
                        // line break.
                        try
                        {
                            CertificateFactory cf = CertificateFactory.getInstance("X.509");
                            setCertificate(cf.generateCertificate(new ByteArrayInputStream(Base64.decode(trimmedCert))));
                        }
                        catch (Throwable t)
                        {
                            // Decoding and parsing failures leave the handler as an unchecked
                            // RuntimeException that wraps the cause.
                            throw new RuntimeException("Exception in the certificate", t);
                        }
                    }
                }
            }
        }
    }


    // member variables


    private static Logger m_log = Logger.getLogger("net.briralia.vxn3");
}
