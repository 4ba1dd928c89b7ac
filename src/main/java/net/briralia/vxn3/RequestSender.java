/*
 * Sends one request over HTTPS and returns the reply body. Each call opens its own socket through
 * VxnSSLSocketFactory (connect timeout, proxy tunnel, client certificate), enables the VXN's SSL
 * protocols and cipher suites, checks the server's host name after the handshake and speaks
 * HTTP/1.0: a null request is a GET (service discovery), any other a POST of text/xml.
 */
package net.briralia.vxn3;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

public class RequestSender
{
	public RequestSender(VXNIfce vxn)
	{
		m_vxn = vxn;
	}

	/**
	 * Failing to connect or to shake hands throws the IOException itself. Once the request went
	 * out, a reply that cannot be read gives a VXNException with that cause, and an HTTP status
	 * other than 200 a retryable VXNHttpCodeException.
	 */
	public String sendRequest(String request, String url) throws VXNException, IOException
	{
		URL u = new URL(url);
		int port = (u.getPort() == -1) ? 443 : u.getPort();
		SSLSocket sock;
		try
		{
			sock = (SSLSocket) new VxnSSLSocketFactory(this, m_vxn).createSocket(u.getHost(), port);
		}
		catch (GeneralSecurityException e)
		{
			throw new VXNException("Cannot set up the SSL socket factory", e);
		}

		try
		{
			String all = System.getProperty("net.briralia.vxn3.enableAllSupportedCipherSuites");
			if (!("yes".equals(all) || "on".equals(all) || "1".equals(all)))
				sock.setEnabledCipherSuites(VXNSupport.getCiphers().split(","));
			sock.setEnabledProtocols(m_vxn.getSSLProtocols().split(","));
			sock.startHandshake();
			if (!VerifierOfHostNames.verify(u.getHost(), sock.getSession()))
				throw new SSLPeerUnverifiedException("Server certificate is not issued to " + u.getHost());
		}
		catch (GeneralSecurityException e)
		{
			sock.close();
			throw new IOException("Cannot verify the server certificate", e);
		}
		catch (IOException e)
		{
			sock.close();
			throw e;
		}

		StringBuffer head = new StringBuffer();
		byte[] body = (request == null) ? null : request.getBytes("UTF-8");
		head.append((body == null) ? "GET " : "POST ");
		head.append(u.getFile().length() == 0 ? "/" : u.getFile()).append(" HTTP/1.0\r\n");
		head.append("Host: ").append(u.getHost()).append(':').append(port).append("\r\n");
		if (body != null)
			head.append("Content-Type: text/xml\r\nContent-Length: ").append(body.length).append("\r\n");
		head.append("\r\n");

		try
		{
			OutputStream out = sock.getOutputStream();
			out.write(head.toString().getBytes("ISO-8859-1"));
			if (body != null)
				out.write(body);
			out.flush();

			InputStream in = new BufferedInputStream(sock.getInputStream());
			String status = readLine(in);
			int length = -1;
			for (String line = readLine(in); line.length() > 0; line = readLine(in))
			{
				if (line.toLowerCase().startsWith("content-length:"))
					length = Integer.parseInt(line.substring(15).trim());
			}
			byte[] reply = (length < 0) ? in.readAllBytes() : in.readNBytes(length);
			if (reply.length < length)
				throw new IOException("Reply shorter than its Content-Length");

			String[] statusParts = status.split(" ");
			if (statusParts.length < 2 || !statusParts[0].startsWith("HTTP/"))
				throw new IOException("No HTTP status line in the reply: [" + status + "]");
			if (!statusParts[1].equals("200"))
				throw new VXNHttpCodeException("HTTP status from " + url + ": " + status);

			return new String(reply, "UTF-8");
		}
		catch (IOException e)
		{
			throw new VXNException("Cannot read the reply from " + url, e);
		}
		finally
		{
			sock.close();
		}
	}

	/**
	 * One header line without its line end; the empty string at the end of the stream.
	 */
	private static String readLine(InputStream in) throws IOException
	{
		StringBuffer line = new StringBuffer();
		for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
		{
			if (c != '\r')
				line.append((char) c);
		}
		return line.toString();
	}

	public Socket getSocket()
	{
		return m_socket;
	}

	public void setSocket(Socket socket)
	{
		m_socket = socket;
	}

	private VXNIfce m_vxn;

	private Socket m_socket = null;
}
