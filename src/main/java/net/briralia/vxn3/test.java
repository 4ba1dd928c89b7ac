/*
 * Self-checking tests for the VXN client's request and response handling, run from main without a
 * test framework. Each test gets a client from VXN.getInstance, creates a Ping or transaction
 * object and sets its fields. It compares the createXmlRequest output with an exact expected
 * string, then feeds parseXmlResponse a canned XML response and checks the getters. A failed check
 * throws Error, which main catches along with any other Throwable to print the stack trace and
 * exit with status 1. The session test chains its steps, reusing the SessionContext parsed from
 * the InitiateSession response for the later requests.
 */
package net.briralia.vxn3;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Tells Eclipse not to warn about the many non-externalized string literals in these tests.
 */
@SuppressWarnings("nls")

class test
{

	//--------------------------------------------------------------------------
	// Tests
	//--------------------------------------------------------------------------

	static void testErrorReturnCode() throws VXNException
	{
		System.err.println("testErrorReturnCode().");

		// The cast gives the null argument the static type List, so the compiler knows which
		// getInstance signature to use; the other five strings reappear in the expected request
		// XML of the later tests.
		VXN vxn = VXN.getInstance((List) null, "did", "mid", "tid", "svcid", "application");

		// Only the transaction object is needed here, because the test drives parseXmlResponse
		// directly and never builds a request.
		SimpleTransaction trans = vxn.newSimpleTransaction("clientRef");

		// A well-formed response with status OK whose only irregular value is ReturnCode 001;
		// unlike the other canned responses, it also carries a DOCTYPE line.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
                             "<!DOCTYPE Response SYSTEM \"dwxmlapi3.dtd\">\n"+
                             "<Response Version=\"3\">\n"+
                             " <RespClientID>\n"+
                             "  <DID>did</DID>\n"+
                             "  <ClientRef>clientRef</ClientRef>\n"+
                             " </RespClientID>\n"+
                             " <Status StatusCode=\"OK\"></Status>\n"+
                             " <TransactionResponse>\n"+
                             "  <ReturnCode>001</ReturnCode>\n"+
                             "  <Payload></Payload>\n"+
                             " </TransactionResponse>\n"+
                             "</Response>\n";

		// The flag records whether the expected VXNReturnCodeException was thrown; any other
		// VXNException passes through to the caller.
		boolean exception = false;

		try
		{
			trans.parseXmlResponse(xml);
		}
		catch (VXNReturnCodeException e)
		{
			exception = true;
		}

		// Both conditions must hold: parsing a non-000 code must throw, and the code must still be
		// readable afterwards, so the return code has to be stored on the object before the
		// exception is raised.
		if (!exception)
		{
			throw new Error("Error in detecting bad return code!");
		}
		else if (!trans.getReturnCode().equals("001"))
		{
			throw new Error("wrong return code from the response!");
		}
	}

	static void testPing() throws VXNException
	{
		System.err.println("testPing().");

		// Each test gets its own instance with the same arguments, so no state is carried between
		// tests through the test's own variables.
		VXN vxn = VXN.getInstance((List) null, "did", "mid", "tid", "svcid", "application");

		Ping ping = vxn.newPing("clientRef");

		// The App value depends on the running JVM's java.version, so the expected XML is built at
		// run time rather than written as a constant.
		String app = "application/" + vxn.getDwApiVersion() + "/" + "Java"
		             + System.getProperty("java.version");

		// The add and remove steps check counting: two adds give 2, removing SvcID2 gives 1, and
		// removing SvcID2 again must leave 1, so removing an absent ID is a no-op. Removing SvcID1
		// then gives 0.
		ping.addSvcID("SvcID1");
		ping.addSvcID("SvcID2");
		if (ping.numberOfSvcIDs() != 2)
		{
			throw new Error("Wrong number of SvcID's in Ping!");
		}
		ping.removeSvcID("SvcID2");
		if (ping.numberOfSvcIDs() != 1)
		{
			throw new Error("Wrong number of SvcID's in Ping!");
		}
		ping.removeSvcID("SvcID2");
		if (ping.numberOfSvcIDs() != 1)
		{
			throw new Error("Wrong number of SvcID's in Ping!");
		}
		ping.removeSvcID("SvcID1");
		if (ping.numberOfSvcIDs() != 0)
		{
			throw new Error("Wrong number of SvcID's in Ping!");
		}
		// The list is refilled in the order SvcID1, SvcID2 before the request is built.
		ping.addSvcID("SvcID1");
		ping.addSvcID("SvcID2");

		String req = ping.createXmlRequest();

		// The match is character for character, covering the four-space indentation, the
		// ClientTimeout of 60, Auth as mid and tid joined by a bar, and the client reference sent
		// with a D_ prefix. The ServiceIDs must also come out as SvcID2 then SvcID1, the reverse
		// of the order they were added.
		if (!req.equals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
		               "<Request Version=\"3\" ClientTimeout=\"60\">\n"+
		               "    <ReqClientID>\n"+
		               "        <DID>did</DID>\n"+
		               "        <App>"+app+"</App>\n"+
		               "        <Auth>mid|tid</Auth>\n"+
		               "        <ClientRef>D_clientRef</ClientRef>\n"+
		               "    </ReqClientID>\n"+
		               "    <Ping>\n"+
		               "        <ServiceID>SvcID2</ServiceID>\n"+
		               "        <ServiceID>SvcID1</ServiceID>\n"+
		               "    </Ping>\n"+
		               "</Request>\n"))
		{
			// The actual XML is printed before failing so it can be diffed against the expected
			// string.
			System.err.println("testPing(): generated XML:\n" + req);
			throw new Error("Error in Ping XML creation!");
		}

		// The response's ClientRef is the bare clientRef without the D_ prefix used in the
		// request. Each ServiceCost pairs an ID with a TransactionTimeMs that getSvcCost later
		// returns by ID.
		ping.parseXmlResponse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
		                      "<Response Version=\"3\">\n"+
		                      " <RespClientID>\n"+
		                      "  <DID>did</DID>\n"+
		                      "  <ClientRef>clientRef</ClientRef>\n"+
		                      " </RespClientID>\n"+
		                      " <Status StatusCode=\"OK\"></Status>\n"+
		                      " <PingResponse>\n"+
		                      "  <ServiceCost>\n"+
		                      "   <ServiceID>SvcID1</ServiceID>\n"+
		                      "   <TransactionTimeMs>1000</TransactionTimeMs>\n"+
		                      "  </ServiceCost>\n"+
		                      "  <ServiceCost>\n"+
		                      "   <ServiceID>SvcID2</ServiceID>\n"+
		                      "   <TransactionTimeMs>2000</TransactionTimeMs>\n"+
		                      "  </ServiceCost>\n"+
		                      " </PingResponse>\n"+
		                      "</Response>\n");

		// getSvcCost returns an object, here unboxed with intValue; SvcID1 must give 1000 and
		// SvcID2 2000, matching the entries by ID.
		if (ping.getSvcCost("SvcID1").intValue() != 1000)
		{
			throw new Error("wrong svc.cost value from the response!");
		}
		if (ping.getSvcCost("SvcID2").intValue() != 2000)
		{
			throw new Error("wrong svc.cost value from the response!");
		}
	}

	static void testSimpleTransaction() throws VXNException
	{
		System.err.println("testSimpleTransaction().");

		VXN vxn = VXN.getInstance((List) null, "did", "mid", "tid", "svcid", "application");

		String app = "application/" + vxn.getDwApiVersion() + "/" + "Java"
		             + System.getProperty("java.version");

		SimpleTransaction trans = vxn.newSimpleTransaction("clientRef");

		// The last character is code 1, which XML 1.0 cannot carry as text, so the request check
		// below expects it written as |01 after Payload1.
		char[] payload = { 'P', 'a', 'y', 'l', 'o', 'a', 'd', '1', (char) 1 };

		trans.setPayload(payload);

		// Arrays.equals compares contents, so this passes whether getPayload returns the same
		// array or a copy.
		if (!Arrays.equals(trans.getPayload(), payload))
		{
			throw new Error("Setting payload failed!");
		}

		trans.setSvcID("SvcID1");

		if (!trans.getSvcID().equals("SvcID1"))
		{
			throw new Error("Setting service ID failed!");
		}

		String req = trans.createXmlRequest();

		// The Transaction element holds the ServiceID, then the encoded payload, with Payload1
		// followed by |01 for the trailing code-1 character.
		if (!req.equals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
		               "<Request Version=\"3\" ClientTimeout=\"60\">\n"+
		               "    <ReqClientID>\n"+
		               "        <DID>did</DID>\n"+
		               "        <App>"+app+"</App>\n"+
		               "        <Auth>mid|tid</Auth>\n"+
		               "        <ClientRef>D_clientRef</ClientRef>\n"+
		               "    </ReqClientID>\n"+
		               "    <Transaction>\n"+
		               "        <ServiceID>SvcID1</ServiceID>\n"+
		               "        <Payload>Payload1|01</Payload>\n"+
		               "    </Transaction>\n"+
		               "</Request>\n"))
		{
			System.err.println("testSimpleTransaction(): generated XML:\n" + req);
			throw new Error("Error in simple transaction XML creation!");
		}

		// The response payload uses the same encoded form, so the check at the end only passes if
		// parsing turns |01 back into character 1.
		trans.parseXmlResponse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
		                       "<Response Version=\"3\">\n"+
		                       " <RespClientID>\n"+
		                       "  <DID>did</DID>\n"+
		                       "  <ClientRef>clientRef</ClientRef>\n"+
		                       " </RespClientID>\n"+
		                       " <Status StatusCode=\"OK\"></Status>\n"+
		                       " <TransactionResponse>\n"+
		                       "  <ReturnCode>000</ReturnCode>\n"+
		                       "  <Payload>Payload1|01</Payload>\n"+
		                       " </TransactionResponse>\n"+
		                       "</Response>\n");

		// ReturnCode 000 must be accepted without a VXNReturnCodeException, unlike 001 in
		// testErrorReturnCode.
		if (!trans.getReturnCode().equals("000"))
		{
			throw new Error("wrong return code from the response!");
		}
		// This compares the parsed payload with the original char array, proving that encoding and
		// decoding round-trip.
		if (!Arrays.equals(trans.getPayload(), payload))
		{
			throw new Error("wrong payload from the response!");
		}
	}

	static void testSessionTransactions() throws VXNException
	{
		System.err.println("testSessionTransactions().");

		VXN vxn = VXN.getInstance((List) null, "did", "mid", "tid", "svcid", "application");

		String app = "application/" + vxn.getDwApiVersion() + "/" + "Java"
		             + System.getProperty("java.version");

		// InitiateSession takes a ServiceID and payload like SimpleTransaction but yields a
		// SessionContext used by the requests that follow.
		InitiateSession init = vxn.newInitiateSession("clientRef");

		char[] payload = { 'P', 'a', 'y', 'l', 'o', 'a', 'd', '1', (char) 1 };

		init.setPayload(payload);

		if (!Arrays.equals(init.getPayload(), payload))
		{
			throw new Error("Setting payload failed!");
		}

		init.setSvcID("SvcID1");

		if (!init.getSvcID().equals("SvcID1"))
		{
			throw new Error("Setting service ID failed!");
		}

		String req = init.createXmlRequest();

		// The expected XML matches the simple transaction's, except that the element is named
		// InitiateSession.
		if (!req.equals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
		               "<Request Version=\"3\" ClientTimeout=\"60\">\n"+
		               "    <ReqClientID>\n"+
		               "        <DID>did</DID>\n"+
		               "        <App>"+app+"</App>\n"+
		               "        <Auth>mid|tid</Auth>\n"+
		               "        <ClientRef>D_clientRef</ClientRef>\n"+
		               "    </ReqClientID>\n"+
		               "    <InitiateSession>\n"+
		               "        <ServiceID>SvcID1</ServiceID>\n"+
		               "        <Payload>Payload1|01</Payload>\n"+
		               "    </InitiateSession>\n"+
		               "</Request>\n"))
		{
			System.err.println("testSessionTransactions(): generated XML:\n" + req);
			throw new Error("Error in init session XML creation!");
		}

		// The SessionContext text 1|2|3|4 is what getSessionID must return, and it is sent back
		// unchanged in the later SessionTransaction and TerminateSession requests.
		init.parseXmlResponse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
		                      "<Response Version=\"3\" ClientTimeout=\"60\">\n"+
		                      " <RespClientID>\n"+
		                      "  <DID>did</DID>\n"+
		                      "  <ClientRef>clientRef</ClientRef>\n"+
		                      " </RespClientID>\n"+
		                      " <Status StatusCode=\"OK\"></Status>\n"+
		                      " <InitiateSessionResponse>\n"+
		                      "  <SessionContext>1|2|3|4</SessionContext>\n"+
		                      "  <ReturnCode>000</ReturnCode>\n"+
		                      "  <Payload>Payload1|01</Payload>\n"+
		                      " </InitiateSessionResponse>\n"+
		                      "</Response>\n");

		init.setUrl("some URL");
		// sc is reused for all of the session requests below, so a bad parse here breaks every
		// expected string after it.
		SessionContext sc = init.getSessionContext();
		if (!sc.getSessionID().equals("1|2|3|4"))
		{
			throw new Error("wrong session context from the response!");
		}
		if (!init.getReturnCode().equals("000"))
		{
			throw new Error("wrong return code from the response!");
		}
		if (!Arrays.equals(init.getPayload(), payload))
		{
			throw new Error("wrong payload from the response!");
		}

		// A SessionTransaction is built from the context alone with no ServiceID, and its request
		// below carries SessionContext in place of ServiceID.
		SessionTransaction trans = vxn.newSessionTransaction("clientRef", sc);

		// This checks with equals on the context object, whereas the TerminateSession check
		// further down compares only the session ID strings.
		if (!trans.getSessionContext().equals(sc))
		{
			throw new Error("Setting session context failed!");
		}

		trans.setPayload(payload);

		if (!Arrays.equals(trans.getPayload(), payload))
		{
			throw new Error("Setting payload failed!");
		}

		req = trans.createXmlRequest();

		// Without a flag argument the SessionTransaction element gets no Flag attribute.
		if (!req.equals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
		               "<Request Version=\"3\" ClientTimeout=\"60\">\n"+
		               "    <ReqClientID>\n"+
		               "        <DID>did</DID>\n"+
		               "        <App>"+app+"</App>\n"+
		               "        <Auth>mid|tid</Auth>\n"+
		               "        <ClientRef>D_clientRef</ClientRef>\n"+
		               "    </ReqClientID>\n"+
		               "    <SessionTransaction>\n"+
		               "        <SessionContext>"+sc.getSessionID()+"</SessionContext>\n"+
		               "        <Payload>Payload1|01</Payload>\n"+
		               "    </SessionTransaction>\n"+
		               "</Request>\n"))
		{
			System.err.println("testSessionTransactions(): generated XML:\n" + req);
			throw new Error("Error in init session XML creation!");
		}

		// The canned response has ReturnCode 000 and the same encoded payload, so both getters
		// must match the values sent.
		trans.parseXmlResponse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
		                       "<Response Version=\"3\" ClientTimeout=\"60\">\n"+
		                       " <RespClientID>\n"+
		                       "  <DID>did</DID>\n"+
		                       "  <ClientRef>clientRef</ClientRef>\n"+
		                       " </RespClientID>\n"+
		                       " <Status StatusCode=\"OK\"></Status>\n"+
		                       " <SessionTransactionResponse>\n"+
		                       "  <ReturnCode>000</ReturnCode>\n"+
		                       "  <Payload>Payload1|01</Payload>\n"+
		                       " </SessionTransactionResponse>\n"+
		                       "</Response>\n");

		if (!trans.getReturnCode().equals("000"))
		{
			throw new Error("wrong return code from the response!");
		}
		if (!Arrays.equals(trans.getPayload(), payload))
		{
			throw new Error("wrong payload from the response!");
		}

		// FLAG_ONE_WAY is sent as "OneWay"
		trans = vxn.newSessionTransaction("clientRef", sc, SessionTransaction.FLAG_ONE_WAY);

		// Each flagged transaction is a new object, so its payload has to be set again before the
		// request is built.
		trans.setPayload(payload);

		req = trans.createXmlRequest();

		// The only change from the unflagged request is the Flag attribute on SessionTransaction;
		// the rest of the XML must be identical.
		if (!req.equals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
		               "<Request Version=\"3\" ClientTimeout=\"60\">\n"+
		               "    <ReqClientID>\n"+
		               "        <DID>did</DID>\n"+
		               "        <App>"+app+"</App>\n"+
		               "        <Auth>mid|tid</Auth>\n"+
		               "        <ClientRef>D_clientRef</ClientRef>\n"+
		               "    </ReqClientID>\n"+
		               "    <SessionTransaction Flag=\"OneWay\">\n"+
		               "        <SessionContext>"+sc.getSessionID()+"</SessionContext>\n"+
		               "        <Payload>Payload1|01</Payload>\n"+
		               "    </SessionTransaction>\n"+
		               "</Request>\n"))
		{
			System.err.println("testSessionTransactions(): generated XML:\n" + req);
			throw new Error("Error in init session XML creation!");
		}

		// FLAG_TWO_WAY is sent as "TwoWay"
		trans = vxn.newSessionTransaction("clientRef", sc, SessionTransaction.FLAG_TWO_WAY);

		trans.setPayload(payload);

		req = trans.createXmlRequest();

		if (!req.equals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
		               "<Request Version=\"3\" ClientTimeout=\"60\">\n"+
		               "    <ReqClientID>\n"+
		               "        <DID>did</DID>\n"+
		               "        <App>"+app+"</App>\n"+
		               "        <Auth>mid|tid</Auth>\n"+
		               "        <ClientRef>D_clientRef</ClientRef>\n"+
		               "    </ReqClientID>\n"+
		               "    <SessionTransaction Flag=\"TwoWay\">\n"+
		               "        <SessionContext>"+sc.getSessionID()+"</SessionContext>\n"+
		               "        <Payload>Payload1|01</Payload>\n"+
		               "    </SessionTransaction>\n"+
		               "</Request>\n"))
		{
			System.err.println("testSessionTransactions(): generated XML:\n" + req);
			throw new Error("Error in init session XML creation!");
		}

		// FLAG_FAKE is sent as "Fake"
		trans = vxn.newSessionTransaction("clientRef", sc, SessionTransaction.FLAG_FAKE);

		trans.setPayload(payload);

		req = trans.createXmlRequest();

		if (!req.equals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
		               "<Request Version=\"3\" ClientTimeout=\"60\">\n"+
		               "    <ReqClientID>\n"+
		               "        <DID>did</DID>\n"+
		               "        <App>"+app+"</App>\n"+
		               "        <Auth>mid|tid</Auth>\n"+
		               "        <ClientRef>D_clientRef</ClientRef>\n"+
		               "    </ReqClientID>\n"+
		               "    <SessionTransaction Flag=\"Fake\">\n"+
		               "        <SessionContext>"+sc.getSessionID()+"</SessionContext>\n"+
		               "        <Payload>Payload1|01</Payload>\n"+
		               "    </SessionTransaction>\n"+
		               "</Request>\n"))
		{
			System.err.println("testSessionTransactions(): generated XML:\n" + req);
			throw new Error("Error in init session XML creation!");
		}

		// TerminateSession takes the same client reference and context; its request and response
		// checks follow the SessionTransaction pattern.
		TerminateSession term = vxn.newTerminateSession("clientRef", sc);

		// Session IDs are compared as strings here, so this passes even if the terminate object
		// holds a different SessionContext instance with the same ID.
		if (!term.getSessionContext().getSessionID().equals(sc.getSessionID()))
		{
			throw new Error("Setting session context failed!");
		}

		term.setPayload(payload);

		if (!Arrays.equals(term.getPayload(), payload))
		{
			throw new Error("Setting payload failed!");
		}

		req = term.createXmlRequest();

		if (!req.equals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
		               "<Request Version=\"3\" ClientTimeout=\"60\">\n"+
		               "    <ReqClientID>\n"+
		               "        <DID>did</DID>\n"+
		               "        <App>"+app+"</App>\n"+
		               "        <Auth>mid|tid</Auth>\n"+
		               "        <ClientRef>D_clientRef</ClientRef>\n"+
		               "    </ReqClientID>\n"+
		               "    <TerminateSession>\n"+
		               "        <SessionContext>"+sc.getSessionID()+"</SessionContext>\n"+
		               "        <Payload>Payload1|01</Payload>\n"+
		               "    </TerminateSession>\n"+
		               "</Request>\n"))
		{
			System.err.println("testSessionTransactions(): generated XML:\n" + req);
			throw new Error("Error in init session XML creation!");
		}

		// After termination, ReturnCode 000 and the round-tripped payload are expected, the same
		// as for the other session steps.
		term.parseXmlResponse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
		                      "<Response Version=\"3\" ClientTimeout=\"60\">\n"+
		                      " <RespClientID>\n"+
		                      "  <DID>did</DID>\n"+
		                      "  <ClientRef>clientRef</ClientRef>\n"+
		                      " </RespClientID>\n"+
		                      " <Status StatusCode=\"OK\"></Status>\n"+
		                      " <TerminateSessionResponse>\n"+
		                      "  <ReturnCode>000</ReturnCode>\n"+
		                      "  <Payload>Payload1|01</Payload>\n"+
		                      " </TerminateSessionResponse>\n"+
		                      "</Response>\n");

		if (!term.getReturnCode().equals("000"))
		{
			throw new Error("wrong return code from the response!");
		}
		if (!Arrays.equals(term.getPayload(), payload))
		{
			throw new Error("wrong payload from the response!");
		}
	}


	//--------------------------------------------------------------------------
	// Main
	//--------------------------------------------------------------------------

	public static void main(String args[])
	throws ParserConfigurationException, SAXException, IOException, VXNException
	{
		System.err.println("Starting test.");

		// The tests run in a fixed order inside one try, so the first failure stops the rest from
		// running.
		try
		{
			testErrorReturnCode();
			testPing();
			testSimpleTransaction();
			testSessionTransactions();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			// The loop walks the cause chain only while the current throwable is a VXNException.
			// For example, a VXNException wrapping another VXNException that wraps a SAXException
			// prints both causes, then stops at the SAXException because it is not a VXNException.
			Throwable cause = t;
			while ((cause != null) && (cause instanceof VXNException))
			{
				cause = ((VXNException)cause).getCause();
				if (cause != null)
				{
					// The Cause label goes to standard output, while printStackTrace writes to
					// standard error, so the two can interleave differently when redirected.
					System.out.println("Cause:");
					cause.printStackTrace();
				}
			}
			// Exit status 1 reports any failure to the calling script.
			System.exit(1);
		}

		// Exit status 0 is reached only when all four tests complete without throwing.
		System.exit(0);
	}
}
