/*
 * Checks the transport under RequestSender against the shared test server. relay is a minimal HTTP
 * CONNECT proxy on loopback: it reads the request head, connects to the named host and port,
 * answers 200 and then copies bytes both ways in daemon threads, so TLS runs end to end through
 * it. Tests that change static settings (proxy properties, gateway delays, host-name verification)
 * restore them in finally, because every test class shares the server and the JVM.
 */
package net.briralia.vxn3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Proxy tunnel, SSL protocols, cipher suites, timeouts and host-name verification. */
class TransportTest
{
	static StandInServer s_server;

	@BeforeAll
	static void start() throws Exception
	{
		s_server = StandIn.get();
	}

	/** A small CONNECT relay on 127.0.0.1 that records the request lines it saw. */
	static ServerSocket relay(List<String> seen) throws Exception
	{
		// Port 0 lets the system pick a free port, which the test reads back from getLocalPort;
		// binding to loopback keeps the relay local.
		ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			try
			{
				while (true)
				{
					Socket client = listener.accept();
					InputStream in = client.getInputStream();
					StringBuilder head = new StringBuilder();
					// The head is read one byte at a time up to the blank line, so no byte of the
					// TLS handshake that follows is consumed here.
					while (!head.toString().endsWith("\r\n\r\n"))
						head.append((char) in.read());
					String line = head.substring(0, head.indexOf("\r\n"));
					seen.add(line);
					String[] dest = line.split(" ")[1].split(":");
					Socket server = new Socket(dest[0], Integer.parseInt(dest[1]));
					// The 200 answer has to go out before piping starts; the client begins its TLS
					// handshake only after reading it.
					client.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes("ASCII"));
					pipe(client.getInputStream(), server.getOutputStream());
					pipe(server.getInputStream(), client.getOutputStream());
				}
			}
			catch (Exception e)
			{
				// listener closed
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		return listener;
	}

	static void pipe(InputStream in, OutputStream out)
	{
		Thread t = new Thread(() -> {
			try
			{
				in.transferTo(out);
				// Closing the output when the input ends passes the end of stream on to the other
				// side.
				out.close();
			}
			catch (Exception e)
			{
				// connection ended
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@Test
	void proxyTunnelsToTheDestination() throws Exception
	{
		// The relay thread adds to this list while the test thread reads it, hence a thread-safe
		// list.
		List<String> seen = new CopyOnWriteArrayList<>();
		try (ServerSocket listener = relay(seen))
		{
			System.setProperty("japi.dw.fdc.https.proxyHost", "127.0.0.1");
			System.setProperty("japi.dw.fdc.https.proxyPort", Integer.toString(listener.getLocalPort()));
			// A new VXN is built here so that both its discovery and its transaction go through
			// the relay.
			assertEquals("yxorp", StandIn.transact(GatewayTest.vxn(), "proxy"));
		}
		finally
		{
			System.clearProperty("japi.dw.fdc.https.proxyHost");
			System.clearProperty("japi.dw.fdc.https.proxyPort");
		}
		// The CONNECT line must name the server's host and port, which shows the transaction went
		// through the tunnel.
		assertTrue(seen.contains("CONNECT 127.0.0.1:" + s_server.getPort() + " HTTP/1.0"), seen.toString());
	}

	@Test
	void unknownProtocolsFallBackAndWeakCipherSuitesAreRefused() throws Exception
	{
		// SSLv3 is dropped and TLSv1.2 kept. A list with no known protocol falls back to TLSv1,
		// TLSv1.1 and TLSv1.2, compared as a set because their order is not checked.
		assertEquals("TLSv1.2", VXN.setSSLProtocols("TLSv1.2,SSLv3", false));
		assertEquals(Set.of("TLSv1", "TLSv1.1", "TLSv1.2"), Set.of(VXN.setSSLProtocols("SSLv9", false).split(",")));
		// A NULL and an anonymous suite are refused. The transaction afterwards shows that TLS
		// still works with the settings these static calls left.
		assertThrows(VXNException.class, () -> VXN.setCipherSuite("SSL_RSA_WITH_NULL_MD5,TLS_DH_anon_WITH_AES_128_CBC_SHA"));
		assertEquals("ih", StandIn.transact(GatewayTest.vxn(), "hi"));
	}

	@Test
	void timeoutEndsAWaitForASlowGateway() throws Exception
	{
		VXN vxn = GatewayTest.vxn();
		// The first transaction runs discovery before the delays are set, so only the second one
		// meets the 1500 ms delays.
		StandIn.transact(vxn, "a");
		s_server.setDelay("/gw/1", 1500);
		s_server.setDelay("/gw/2", 1500);
		try
		{
			vxn.setTimeout(300);
			VXNException e = assertThrows(VXNException.class, () -> StandIn.transact(vxn, "b"));
			// The chain is VXNException from the executor, then the VXNException RequestSender
			// throws when the reply cannot be read, then the SocketTimeoutException from the 300
			// ms read timeout.
			assertInstanceOf(java.net.SocketTimeoutException.class, e.getCause().getCause());
		}
		finally
		{
			s_server.setDelay("/gw/1", 0);
			s_server.setDelay("/gw/2", 0);
		}
	}

	@Test
	void hostNameIsVerifiedUnlessSwitchedOff() throws Exception
	{
		List ipUrl = List.of("https://127.0.0.1:" + s_server.getPort() + "/sd");
		VXN vxn = VXN.getInstance(ipUrl, "did1", "mid1", "tid1", "svc1", "app");
		assertThrows(VXNException.class, () -> StandIn.transact(vxn, "a"));
		// The flag is a static field of VXNSupport and is read when each connection is made, so it
		// is set back to true in finally.
		VXNSupport.m_doHostNameVerification = false;
		try
		{
			assertEquals("a", StandIn.transact(VXN.getInstance(ipUrl, "did1", "mid1", "tid1", "svc1", "app"), "a"));
		}
		finally
		{
			VXNSupport.m_doHostNameVerification = true;
		}
	}
}
