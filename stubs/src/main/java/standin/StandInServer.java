/*
 * STAND-IN, not the real servers: one small HTTPS server on 127.0.0.1 that plays the service
 * discovery, the transaction gateways, the self registration (SRS) and the certificate (DWCA)
 * servers for the client library, so that its jobs can run here. It parses each request and
 * answers from what it holds: GET /sd/<id> lists the SRS URL (id srs) or the gateway URLs; a POST
 * to a listed path answers the request's element. Its "host" computes a transaction's reply
 * payload by reversing the request payload. It wants, but does not need, client certificates from
 * its CA and prints the subject of one presented.
 *
 *   java standin.StandInServer [port]     (0 or none: any free port; keys in target/stand-in)
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class StandInServer
{
	public static final List GATEWAYS = Arrays.asList("/gw/1", "/gw/2");

	public static final String SRS = "/srs";

	public static void main(String[] args) throws Exception
	{
		StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, new File("target/stand-in"));
		System.out.println("Stand-in listening on 127.0.0.1:" + server.getPort());
		System.out.println("Service discovery URL: " + server.url("/sd"));
		System.out.println("Clients use -Djavax.net.ssl.trustStore=" + server.getTrustStore());
		Thread.currentThread().join();
	}

	/** Starts the stand-in with its keys kept in dir; tests call stop when done. */
	public static StandInServer start(int port, File dir) throws Exception
	{
		return new StandInServer(port, dir);
	}

	private StandInServer(int port, File dir) throws Exception
	{
		m_ca = new StandInCA(dir);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(m_ca.serverKeyStore(), StandInCA.PASSWORD);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(m_ca.caTrustStore());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		m_server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_server.setHttpsConfigurator(new HttpsConfigurator(ctx)
		{
			public void configure(HttpsParameters params)
			{
				SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
				ssl.setWantClientAuth(true);
				params.setSSLParameters(ssl);
			}
		});
		m_server.createContext("/", this::handle);
		m_server.setExecutor(m_executor);
		m_server.start();
	}

	public void stop()
	{
		m_server.stop(0);
		m_executor.shutdownNow();
	}

	public int getPort()
	{
		return m_server.getAddress().getPort();
	}

	public String url(String path)
	{
		return "https://localhost:" + getPort() + path;
	}

	public File getTrustStore()
	{
		return m_ca.getTrustStore();
	}

	/** How many requests reached the path. */
	public synchronized int hits(String path)
	{
		return m_hits.getOrDefault(path, 0);
	}

	/** Makes the path answer that much later, as a slower gateway. */
	public synchronized void setDelay(String path, int ms)
	{
		m_delays.put(path, ms);
	}

	/** The subject of the client certificate last presented, or null. */
	public synchronized String getClientSubject()
	{
		return m_clientSubject;
	}

	private void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		boolean post = ex.getRequestMethod().equals("POST") && (GATEWAYS.contains(path) || SRS.equals(path));
		long start = System.currentTimeMillis();
		int code = 200;
		String reply = null;
		try
		{
			int delay;
			synchronized (this)
			{
				m_hits.merge(path, 1, Integer::sum);
				delay = m_delays.getOrDefault(path, 0);
				try
				{
					m_clientSubject = ((X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0])
						.getSubjectX500Principal().getName();
					System.out.println("Client certificate: " + m_clientSubject);
				}
				catch (SSLPeerUnverifiedException e)
				{
					// no client certificate presented
				}
			}
			if (ex.getRequestMethod().equals("GET") && path.startsWith("/sd/"))
				reply = discovery(path.substring(4));
			else if (post)
			{
				Thread.sleep(delay);
				reply = answer(path, DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(ex.getRequestBody()).getDocumentElement());
			}
		}
		catch (Exception e)
		{
			code = 500;
			reply = e.toString();
		}
		if (reply == null)
		{
			code = 404;
			reply = "Not found: " + path;
		}
		if (post)
		{
			synchronized (this)
			{
				m_answerMs.merge(path, System.currentTimeMillis() - start, Long::sum);
				m_answers.merge(path, 1, Integer::sum);
			}
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml");
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private String discovery(String id)
	{
		StringBuffer out = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response Version=\"3\">\n");
		out.append(" <Status StatusCode=\"OK\"></Status>\n <ServiceDiscoveryResponse>\n");
		for (Object path : id.equals("srs") ? Arrays.asList(SRS) : GATEWAYS)
			out.append("  <URL>").append(url((String) path)).append("</URL>\n");
		return out.append(" </ServiceDiscoveryResponse>\n</Response>\n").toString();
	}

	private String answer(String path, Element request) throws Exception
	{
		Element id = child(request, "ReqClientID");
		String did = text(id, "DID");
		String auth = text(id, "Auth");
		Element body = null;
		for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && n != id)
				body = (Element) n;
		}
		String op = body.getTagName();
		StringBuffer out = new StringBuffer();
		String status = "OK";
		String statusText = "";
		try
		{
			status = process(path, op, body, did, auth, out);
		}
		catch (Exception e)
		{
			status = "InvalidRequest";
			statusText = e.toString();
			out.setLength(0);
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response Version=\"3\">\n"
			+ " <RespClientID>\n  <DID>" + xml(did) + "</DID>\n  <ClientRef>" + xml(text(id, "ClientRef")) + "</ClientRef>\n </RespClientID>\n"
			+ " <Status StatusCode=\"" + status + "\">" + xml(statusText) + "</Status>\n"
			+ " <" + op + "Response>\n" + out + " </" + op + "Response>\n</Response>\n";
	}

	/** Writes the reply element's content and returns the status code. */
	private String process(String path, String op, Element body, String did, String auth, StringBuffer out) throws Exception
	{
		String session = text(body, "SessionContext");
		switch (op)
		{
		case "Ping":
			NodeList ids = body.getElementsByTagName("ServiceID");
			long cost;
			synchronized (this)
			{
				cost = Math.max(1, m_answerMs.getOrDefault(path, 0L) / Math.max(1, m_answers.getOrDefault(path, 0)));
			}
			for (int i = 0; i < ids.getLength(); i++)
				out.append("  <ServiceCost>\n   <ServiceID>").append(xml(ids.item(i).getTextContent()))
					.append("</ServiceID>\n   <TransactionTimeMs>").append(cost).append("</TransactionTimeMs>\n  </ServiceCost>\n");
			return "OK";
		case "Transaction":
			return host(body, true, out);
		case "InitiateSession":
			synchronized (this)
			{
				session = "S" + (++m_lastId);
				m_sessions.add(session);
			}
			out.append("  <SessionContext>").append(session).append("</SessionContext>\n");
			return host(body, false, out);
		case "SessionTransaction":
		case "TerminateSession":
			synchronized (this)
			{
				if (!(op.equals("TerminateSession") ? m_sessions.remove(session) : m_sessions.contains(session)))
					return "InvalidSession";
			}
			return host(body, false, out);
		case "Registration":
			synchronized (this)
			{
				if (!m_merchants.containsKey(auth))
				{
					m_merchants.put(auth, null);
					return "Retry";
				}
				if (m_merchants.get(auth) == null)
					m_merchants.put(auth, String.format("%020d", ++m_lastId));
				out.append("  <DID>").append(m_merchants.get(auth)).append("</DID>\n");
			}
			for (Object gateway : GATEWAYS)
				out.append("  <URL>").append(url((String) gateway)).append("</URL>\n");
			return "OK";
		case "Activation":
			synchronized (this)
			{
				return m_merchants.containsValue(did) ? "OK" : "UnknownDID";
			}
		case "CertificateAlgorithmNegotiation":
			String key = first(text(body, "KeyAlgorithmList"), KEY_ALGORITHMS);
			String sig = first(text(body, "SignatureAlgorithmList"), SIGNATURE_ALGORITHMS);
			if (key == null || sig == null)
				return "UnsupportedAlgorithm";
			out.append("  <KeyAlgorithm>").append(key).append("</KeyAlgorithm>\n  <SignatureAlgorithm>").append(sig)
				.append("</SignatureAlgorithm>\n  <MinKeyLength>").append(MIN_KEY_LENGTH).append("</MinKeyLength>\n");
			return "OK";
		case "RequestCertificate":
			return certificate(m_ca.issueForRequest(pem(text(body, "CertificateRequest"))), out);
		case "RegisterCertificate":
			return certificate(m_ca.reissue(certificate(body)), out);
		case "RenewCertificate":
			X509Certificate old = certificate(body);
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(old.getPublicKey());
			verifier.update(auth.getBytes(StandardCharsets.ISO_8859_1));
			if (!verifier.verify(hex(text(body, "AuthSignature"))))
				return "AuthenticationError";
			return certificate(m_ca.reissue(old), out);
		case "AcknowledgeCertificate":
			if (!m_ca.issued(certificate(body)))
				return "UnknownCertificate";
			synchronized (this)
			{
				m_certified.add(did);
			}
			return "OK";
		case "QueryCertificate":
			synchronized (this)
			{
				return m_certified.contains(did) ? "OK" : "NoCertificate";
			}
		default:
			return "UnknownRequest";
		}
	}

	/** The stand-in host: the reply payload is the request payload reversed. */
	private String host(Element body, boolean payloadNeeded, StringBuffer out)
	{
		String payload = unescape(text(body, "Payload"));
		out.append("  <ReturnCode>").append(payloadNeeded && payload.length() == 0 ? "005" : "000").append("</ReturnCode>\n");
		out.append("  <Payload>").append(escape(new StringBuilder(payload).reverse().toString())).append("</Payload>\n");
		return "OK";
	}

	private String certificate(X509Certificate cert, StringBuffer out) throws Exception
	{
		String pem = "-----BEGIN CERTIFICATE-----\n" + java.util.Base64.getMimeEncoder().encodeToString(cert.getEncoded())
			+ "\n-----END CERTIFICATE-----\n";
		out.append("  <Certificate>").append(escape(pem)).append("</Certificate>\n");
		return "OK";
	}

	private static X509Certificate certificate(Element body) throws Exception
	{
		return (X509Certificate) CertificateFactory.getInstance("X.509")
			.generateCertificate(new ByteArrayInputStream(pem(text(body, "Certificate"))));
	}

	private static byte[] pem(String text)
	{
		return java.util.Base64.getMimeDecoder().decode(text.replaceAll("-----[^-]*-----", ""));
	}

	private static byte[] hex(String text)
	{
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	private static String first(String wanted, List supported)
	{
		for (String name : wanted.split("\\|"))
		{
			if (supported.contains(name))
				return name;
		}
		return null;
	}

	/** Payloads travel with each character up to 0xFF other than letters, digits and space as |xx. */
	private static String escape(String text)
	{
		StringBuffer out = new StringBuffer();
		for (char c : text.toCharArray())
		{
			if (Character.isLetterOrDigit(c) && c < 128 || c == ' ' || c > 0xFF)
				out.append(c);
			else
				out.append('|').append(String.format("%02x", (int) c));
		}
		return out.toString();
	}

	private static String unescape(String text)
	{
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
		{
			if (text.charAt(i) == '|')
			{
				out.append((char) Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 2;
			}
			else
				out.append(text.charAt(i));
		}
		return out.toString();
	}

	private static Element child(Element parent, String name)
	{
		NodeList list = parent.getElementsByTagName(name);
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}

	private static String text(Element parent, String name)
	{
		Element e = (parent == null) ? null : child(parent, name);
		return (e == null) ? "" : e.getTextContent();
	}

	private static String xml(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static final List KEY_ALGORITHMS = Arrays.asList("RSA");

	private static final List SIGNATURE_ALGORITHMS = Arrays.asList("SHA256withRSA", "SHA1withRSA");

	private static final int MIN_KEY_LENGTH = 2048;

	private final StandInCA m_ca;

	private final HttpsServer m_server;

	private final ExecutorService m_executor = Executors.newCachedThreadPool();

	private final Map<String, Integer> m_hits = new HashMap<>();

	private final Map<String, Integer> m_delays = new HashMap<>();

	private final Map<String, Long> m_answerMs = new HashMap<>();

	private final Map<String, Integer> m_answers = new HashMap<>();

	private final Set<String> m_sessions = new HashSet<>();

	private final Map<String, String> m_merchants = new HashMap<>();

	private final Set<String> m_certified = new HashSet<>();

	private String m_clientSubject = null;

	private long m_lastId = 0;
}
