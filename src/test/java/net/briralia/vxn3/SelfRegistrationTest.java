/*
 * Runs SelfRegistration against the server's SRS at /srs, either found through service discovery
 * or given as one URL. Each test uses its own mid (mid8a to mid8e). A successful run must give a
 * non-empty did that getDid also reports, and the gateway URLs /gw/1 and /gw/2.
 */
package net.briralia.vxn3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Registration and activation of merchants with the stand-in's SRS. */
class SelfRegistrationTest
{
	static StandInServer s_server;

	@BeforeAll
	static void start() throws Exception
	{
		s_server = StandIn.get();
	}

	static void assertRegisters(SelfRegistration reg) throws Exception
	{
		// A 10 ms wait between register attempts keeps retried registrations quick in the test.
		reg.setRegisterAttemptsWaitMilliseconds(10);
		String did = reg.registerAndActivateMerchant();
		assertFalse(did.isEmpty());
		assertEquals(did, reg.getDid());
		assertEquals(List.of(s_server.url("/gw/1"), s_server.url("/gw/2")), reg.getUrlList());
	}

	@Test
	void registersThroughSrsUrlsFromServiceDiscovery() throws Exception
	{
		SelfRegistration reg = new SelfRegistration(StandIn.sdUrls(), "svc8", "", "mid8a", "tid8", "app");
		assertEquals(List.of(s_server.url("/srs")), reg.getSrsUrlList());
		assertEquals("mid8a", reg.getMid());
		assertRegisters(reg);
	}

	@Test
	void registersThroughOneSrsUrl() throws Exception
	{
		assertRegisters(new SelfRegistration(s_server.url("/srs"), "svc8", "", "mid8b", "tid8", "app"));
	}

	@Test
	void anSrsAnsweringHttpErrorsIsPassedOver() throws Exception
	{
		SelfRegistration reg = new SelfRegistration(s_server.url("/srs"), "svc8", "", "mid8c", "tid8", "app");
		// /srs/none answers with an HTTP error, a retryable VXNHttpCodeException, so registration
		// moves on to /srs.
		reg.setSrsUrlList(new ArrayList(List.of(s_server.url("/srs/none"), s_server.url("/srs"))));
		assertRegisters(reg);
	}

	@Test
	void activatingAnUnknownDidFails() throws Exception
	{
		SelfRegistration reg = new SelfRegistration(s_server.url("/srs"), "svc8", "", "mid8d", "tid8", "app");
		// A did that was never registered, so activation is refused.
		reg.setDid("99999999999999999999");
		assertThrows(VXNException.class, reg::activateMerchant);
	}

	@Test
	void registrationAnsweredOnlyWithRetryFails() throws Exception
	{
		SelfRegistration reg = new SelfRegistration(s_server.url("/srs"), "svc8", "", "mid8e", "tid8", "app");
		reg.setMaxRegisterAttempts(1);
		// With one attempt allowed, the Retry answer to the first attempt is not retried and comes
		// out as a VXNStatusException with that code.
		assertEquals("Retry", assertThrows(VXNStatusException.class, reg::registerAndActivateMerchant).getStatusCode());
	}
}
