/*
 * Example of the library's public surface: a VXN that finds its gateways through the service
 * discovery URL given as the argument, one simple transaction, then a session. Each reply payload
 * and return code is printed.
 */
package example;

import java.util.List;

import net.briralia.vxn3.InitiateSession;
import net.briralia.vxn3.SessionContext;
import net.briralia.vxn3.SessionTransaction;
import net.briralia.vxn3.SimpleTransaction;
import net.briralia.vxn3.TerminateSession;
import net.briralia.vxn3.TransactionBase;
import net.briralia.vxn3.VXN;

public class VxnExample
{
	public static void main(String[] args) throws Exception
	{
		VXN vxn = VXN.getInstance(List.of(args[0]), "00010002000300040005", "merchant1", "terminal1", "svc1", "VxnExample");

		SimpleTransaction trans = vxn.newSimpleTransaction("example-1");
		trans.setPayload("Hello, gateway".toCharArray());
		trans.executeXmlRequest();
		print("Simple transaction", trans);

		InitiateSession init = vxn.newInitiateSession("example-2");
		init.setPayload("open session".toCharArray());
		init.executeXmlRequest();
		print("Initiate session", init);
		SessionContext sc = init.getSessionContext();

		SessionTransaction sessionTrans = vxn.newSessionTransaction("example-3", sc);
		sessionTrans.setPayload("in the session".toCharArray());
		sessionTrans.executeXmlRequest();
		print("Session transaction", sessionTrans);

		TerminateSession term = vxn.newTerminateSession("example-4", sc);
		term.setPayload("close session".toCharArray());
		term.executeXmlRequest();
		print("Terminate session", term);
	}

	static void print(String step, TransactionBase trans)
	{
		System.out.println(step + ": return code " + trans.getReturnCode() + ", reply payload [" + new String(trans.getPayload()) + "]");
	}
}
