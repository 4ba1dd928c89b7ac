/*
 * Drives VXN end to end against the shared test server, which answers each transaction with the
 * payload reversed ("abc" gives "cba"). Several tests change state that other tests also see, such
 * as gateway delays or the static skip-discovery flag, and reset it in finally. Hit counts on
 * /sd/svc1 show whether service discovery ran. Saved-URL and failover tests put lists into the
 * XmlExecutor directly and check what the executor keeps afterwards.
 */
package net.briralia.vxn3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Discovery, transactions, sessions, pings, the saved URL list and failover against the stand-in. */
class GatewayTest
{
	static StandInServer s_server;

	@BeforeAll
	static void start() throws Exception
	{
		s_server = StandIn.get();
	}

	/**
	 * Also used by TransportTest; every call builds a new VXN that runs its own discovery.
	 */
	static VXN vxn() throws Exception
	{
		return VXN.getInstance(StandIn.sdUrls(), "did1", "mid1", "tid1", "svc1", "app");
	}

	@Test
	void discoveryRanksTheCheapestPingedGatewayFirst() throws Exception
	{
		// A 300 ms delay on /gw/1 makes its ping cost higher, so discovery must order /gw/2 first.
		// The delay is cleared in finally because the server is shared by all test classes.
		s_server.setDelay("/gw/1", 300);
		try
		{
			VXN vxn = vxn();
			assertEquals("cba", StandIn.transact(vxn, "abc"));
			assertEquals(List.of(s_server.url("/gw/2"), s_server.url("/gw/1")), vxn.getXmlExecutor().getUrlList());
		}
		finally
		{
			s_server.setDelay("/gw/1", 0);
		}
	}

	@Test
	void simpleTransactionGivesTheReplyPayloadAndAnEmptyOneAReturnCodeError() throws Exception
	{
		VXN vxn = vxn();
		SimpleTransaction trans = vxn.newSimpleTransaction("t1");
		trans.setPayload("Pay-load\n".toCharArray());
		trans.executeXmlRequest();
		assertArrayEquals("\ndaol-yaP".toCharArray(), trans.getPayload());
		assertEquals("000", trans.getReturnCode());
		// The euro sign checks that the payload survives as UTF-8 in both directions.
		assertEquals("1\u20ac", StandIn.transact(vxn, "\u20ac1"));

		SimpleTransaction empty = vxn.newSimpleTransaction("t2");
		empty.setPayload(new char[0]);
		// An empty payload gets a non-000 ReturnCode; the VXNReturnCodeException arrives as the
		// cause of the VXNException that executeXmlRequest throws.
		VXNException e = assertThrows(VXNException.class, empty::executeXmlRequest);
		assertInstanceOf(VXNReturnCodeException.class, e.getCause());
	}

	@Test
	void sessionRunsFromInitiateToTerminate() throws Exception
	{
		VXN vxn = vxn();
		InitiateSession init = vxn.newInitiateSession("s1");
		init.setPayload("open".toCharArray());
		init.executeXmlRequest();
		assertEquals("nepo", new String(init.getPayload()));
		SessionContext sc = init.getSessionContext();

		SessionTransaction plain = vxn.newSessionTransaction("s2", sc);
		plain.setPayload("abc".toCharArray());
		plain.executeXmlRequest();
		assertEquals("cba", new String(plain.getPayload()));
		SessionTransaction twoWay = vxn.newSessionTransaction("s3", sc, SessionTransaction.FLAG_TWO_WAY);
		twoWay.setPayload("xy".toCharArray());
		twoWay.executeXmlRequest();
		assertEquals("yx", new String(twoWay.getPayload()));

		TerminateSession term = vxn.newTerminateSession("s4", sc);
		term.executeXmlRequest();
		assertEquals("000", term.getReturnCode());

		// After TerminateSession the context is no longer valid, and the server answers with
		// StatusCode InvalidSession.
		SessionTransaction late = vxn.newSessionTransaction("s5", sc);
		late.setPayload("abc".toCharArray());
		VXNException e = assertThrows(VXNException.class, late::executeXmlRequest);
		assertEquals("InvalidSession", assertInstanceOf(VXNStatusException.class, e.getCause()).getStatusCode());
	}

	@Test
	void pingGivesACostPerServiceId() throws Exception
	{
		Ping ping = vxn().newPing("p1");
		ping.addSvcID("svcA");
		ping.addSvcID("svcB");
		ping.executeXmlRequest();
		assertTrue(ping.getSvcCost("svcA").intValue() >= 1);
		assertTrue(ping.getSvcCost("svcB").intValue() >= 1);
	}

	@Test
	void savedUrlListIsReusedUntilDiscoveryIsForced(@TempDir File dir) throws Exception
	{
		String file = new File(dir, "urls.xml").getPath();
		VXN first = vxn();
		first.getXmlExecutor().setSavedUrlsFileName(file);
		StandIn.transact(first, "a");
		List saved = new ArrayList();
		for (Object url : new UrlListLoader().load(file))
			saved.add(((PingedUrl) url).getUrl());
		assertEquals(first.getXmlExecutor().getUrlList(), saved);

		int discoveries = s_server.hits("/sd/svc1");
		VXN second = vxn();
		second.getXmlExecutor().setSavedUrlsFileName(file);
		// With saved URLs switched on, the second VXN takes its list from the file, so the
		// discovery count must stay the same.
		second.getXmlExecutor().setUseSavedUrls(true);
		StandIn.transact(second, "b");
		assertEquals(discoveries, s_server.hits("/sd/svc1"));
		assertEquals(saved, second.getXmlExecutor().getUrlList());

		// Forcing discovery makes the next transaction hit /sd/svc1 once more.
		second.getXmlExecutor().forceServiceDiscovery();
		StandIn.transact(second, "c");
		assertEquals(discoveries + 1, s_server.hits("/sd/svc1"));

		// & and < are XML markup characters, so this checks that a URL with a query survives save
		// and load unchanged.
		String query = s_server.url("/gw/1") + "?a=1&b=<2>";
		UrlListLoader.save(file, 0, "svc1", List.of(new PingedUrl(query, 5)));
		assertEquals(query, ((PingedUrl) new UrlListLoader().load(file).get(0)).getUrl());
	}

	@Test
	void failoverMovesToTheNextUrlAndRediscoversWhenNoneIsLeft() throws Exception
	{
		VXN vxn = vxn();
		StandIn.transact(vxn, "a");
		XmlExecutor executor = vxn.getXmlExecutor();
		String bad = s_server.url("/gw/none");
		String good = s_server.url("/gw/2");

		// The unreachable URL comes first. After the transaction it must be dropped, leaving only
		// the one that answered.
		executor.setUrlList(new ArrayList(List.of(new PingedUrl(bad, 1), new PingedUrl(good, 2))));
		assertEquals("ba", StandIn.transact(vxn, "ab"));
		assertEquals(List.of(good), executor.getUrlList());

		// With the only URL failing and none left, the executor runs discovery again, which adds
		// one hit and yields a working gateway.
		executor.setUrlList(new ArrayList(List.of(new PingedUrl(bad, 1))));
		int discoveries = s_server.hits("/sd/svc1");
		assertEquals("ba", StandIn.transact(vxn, "ab"));
		assertEquals(discoveries + 1, s_server.hits("/sd/svc1"));
	}

	@Test
	void failoverWithDiscoverySkippedEndsWhenTheUrlKeepsFailing() throws Exception
	{
		VXN vxn = vxn();
		vxn.getXmlExecutor().setUrlList(new ArrayList(List.of(new PingedUrl(s_server.url("/gw/none"), 1))));
		// The skip flag is static and affects every VXN, so it is reset in finally. The 20 second
		// limit turns an endless retry against the failing URL into a test failure.
		XmlExecutor.setSkipServiceDiscovery(true);
		try
		{
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(VXNException.class, () -> StandIn.transact(vxn, "a")));
		}
		finally
		{
			XmlExecutor.setSkipServiceDiscovery(false);
		}
	}

	@Test
	void responseChecksRejectAnotherClientRefAndAStatusWithoutCode() throws Exception
	{
		// The response is built by hand and passed straight to parseXmlResponse, so no server is
		// involved.
		String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response Version=\"3\">\n"
			+ " <RespClientID><DID>did1</DID><ClientRef>other</ClientRef></RespClientID>\n";
		SimpleTransaction trans = vxn().newSimpleTransaction("mine");
		VXNException e = assertThrows(VXNException.class, () -> trans.parseXmlResponse(head
			+ " <Status StatusCode=\"OK\"></Status>\n</Response>\n"));
		assertEquals("ClientRef in response not the same as in request!", e.getMessage());
		SimpleTransaction other = vxn().newSimpleTransaction("other");
		// Here the ClientRef matches, yet a Status with no StatusCode attribute is still rejected.
		assertThrows(VXNException.class, () -> other.parseXmlResponse(head + " <Status></Status>\n</Response>\n"));
	}
}
