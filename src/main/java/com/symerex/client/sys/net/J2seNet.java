/*
 * Implements the abstract networking hooks with the standard Java library: UDP sockets, TCP
 * sockets and HTTP connections are opened, read, written and closed, and free disk space is
 * reported. Each connection passes through AbstractNet as a plain Object and is cast back to
 * DatagramSocket, Socket or HttpURLConnection in every hook. So a hook must only be given what its
 * matching open method returned. HTTP request properties and the body must be set before the
 * status, headers or input stream are read, since HttpURLConnection sends the request when the
 * response is first read.
 */
package com.symerex.client.sys.net;

import com.symerex.client.sys.ByteSegment;
import com.symerex.client.sys.Net;
import com.symerex.client.sys.Schedule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;

public class J2seNet extends AbstractNet
{
	/**
	 * Receive buffer size for one datagram; DatagramSocket.receive truncates a longer incoming
	 * packet to this many bytes.
	 */
	public static final int MAX_LENGTH = 1500;

	public J2seNet(Schedule schedule)
	{
		super(schedule);
	}

	public long[] availfs()
	{
		try
		{
			final File f = new File(".");
			// Calling getFreeSpace by reflection means that a runtime lacking the method fails
			// into the catch below rather than when the class is linked.
			long val = ((Number)f.getClass().getMethod("getFreeSpace")
					.invoke(f)).longValue();

			return new long[] {val, val, val, val};
		}
		catch (Exception e)
		{
			// Any failure, including a missing method, reports -1 in every slot.
			return new long[] {-1, -1, -1, -1};
		}
	}

	protected void closeDatagramConnection(Object connection) throws IOException
	{
		DatagramSocket socket = (DatagramSocket)connection;

		socket.close();
	}

	protected void closeHttpConnection(Object connection) throws IOException
	{
		HttpURLConnection urlConn = (HttpURLConnection)connection;

		urlConn.disconnect();
	}

	protected void closeStreamingConnection(Object connection)
		throws IOException
	{
		java.net.Socket socket = (java.net.Socket)connection;

		socket.close();
	}

	protected AbstractFileOp createFile(int key, String path,
		int flags, Net.Notification n, boolean delOnDone)
	{
		return new J2seFileOp(key, path, flags, n);
	}

	protected String getHttpResponseHeaderKey(Object connection, int n)
		throws IOException
	{
		HttpURLConnection urlConn = (HttpURLConnection)connection;

		// In the standard implementation, index 0 is the status line, whose key is null, and an
		// index past the last header also gives null.
		return urlConn.getHeaderFieldKey(n);
	}

	protected String getHttpResponseHeaderValue(Object connection, int n)
		throws IOException
	{
		HttpURLConnection urlConn = (HttpURLConnection)connection;

		return urlConn.getHeaderField(n);
	}

	protected int getHttpStatusCode(Object connection) throws IOException
	{
		HttpURLConnection urlConn = (HttpURLConnection)connection;

		// Reading the response code sends the request if it has not been sent yet, and gives -1
		// when the reply is not valid HTTP.
		return urlConn.getResponseCode();
	}

	protected Object openDatagramConnection(String address, int port,
		Net.Options opt) throws IOException
	{
		DatagramSocket socket = new DatagramSocket();
		InetAddress inetAddr = InetAddress.getByName(address);

		// After connect, the socket only exchanges datagrams with this address and port, which is
		// why writeDatagramPacket can build packets with no destination.
		socket.connect(inetAddr, port);
		return socket;
	}

	protected Object openHttpConnection(String url, boolean writes,
		String method, int timeout, Net.Options opt) throws IOException
	{
		URLConnection urlConn = new URL(url).openConnection();
		HttpURLConnection httpUrlConn = (HttpURLConnection)urlConn;

		urlConn.setDoInput(true);
		// Output must be enabled here for setHttpRequestBody's getOutputStream call to succeed;
		// otherwise it throws ProtocolException.
		urlConn.setDoOutput(writes);
		// Both timeouts are in milliseconds; zero means wait indefinitely.
		urlConn.setConnectTimeout(timeout);
		urlConn.setReadTimeout(timeout);
		httpUrlConn.setRequestMethod(method);
		// Redirects are not followed, so the caller sees the 3xx status and its Location header
		// itself.
		httpUrlConn.setInstanceFollowRedirects(false);
		return urlConn;
	}

	protected InputStream openHttpInputStream(Object connection)
		throws IOException
	{
		InputStream is = null;
		HttpURLConnection urlConn = (HttpURLConnection)connection;

		// HttpURLConnection throws from getInputStream when the status is 400 or above, so error
		// bodies are reached through the catch.
		try
		{
			// Use getInputStream() first, falling back to getErrorStream(),
			// and to an empty stream if there is no error body either.
			is = urlConn.getInputStream();
		}
		catch (IOException e)
		{
			is = urlConn.getErrorStream();
			if (null == is) is = new ByteArrayInputStream(new byte[0]);
		}
		return is;
	}

	protected Object openStreamingConnection(String address, int port,
		int timeoutMs, Net.Options opt) throws IOException
	{
		java.net.Socket socket = new java.net.Socket();
		SocketAddress addr = new InetSocketAddress(address, port);

		// Throws SocketTimeoutException if the connection is not made within timeoutMs; zero waits
		// indefinitely.
		socket.connect(addr, timeoutMs);

		return socket;
	}

	protected InputStream openStreamingInputStream(Object connection)
		throws IOException
	{
		final java.net.Socket socket = (java.net.Socket)connection;

		return new FilterInputStream(socket.getInputStream())
		{
			// Closing this stream only shuts down the input half, so the socket stays usable for
			// writing; the socket itself is closed in closeStreamingConnection.
			public void close() throws IOException { socket.shutdownInput(); }
		};
	}

	protected OutputStream openStreamingOutputStream(Object connection)
		throws IOException
	{
		final java.net.Socket socket = (java.net.Socket)connection;

		return new FilterOutputStream(socket.getOutputStream())
		{
			// shutdownOutput lets the peer see end of stream while this side can still read its
			// reply.
			public void close() throws IOException { socket.shutdownOutput(); }
		};
	}

	protected void readDatagramPacket(Object connection,
		AbstractNet.SocketImpl impl)
		throws IOException
	{
		DatagramSocket socket = (DatagramSocket)connection;
		// A new buffer per call means the array handed to queuePacket is never overwritten by a
		// later receive.
		byte recdata[] = new byte[MAX_LENGTH];
		DatagramPacket dpkt = new DatagramPacket(recdata, MAX_LENGTH);

		// Blocks until a datagram arrives, then sets the packet's length to the bytes received; a
		// 200-byte datagram gives offset 0 and length 200.
		socket.receive(dpkt);

		impl.queuePacket(dpkt.getData(), dpkt.getOffset(), dpkt.getLength());
	}

	protected void setHttpRequestBody(Object connection, ByteSegment val)
		throws IOException
	{
		HttpURLConnection urlConn = (HttpURLConnection)connection;
		OutputStream os = urlConn.getOutputStream();

		try
		{
			os.write(val.m_bytes, val.m_offset, val.m_length);
		}
		finally
		{
			// Closed in finally so the output stream is released even when the write throws.
			os.close();
		}
	}

	protected void setHttpRequestProperty(Object connection, String key,
		String val) throws IOException
	{
		HttpURLConnection urlConn = (HttpURLConnection)connection;

		urlConn.setRequestProperty(key, val);
	}

	protected boolean supportsTimeout()
	{
		// True because both openStreamingConnection and openHttpConnection apply the timeout they
		// are given.
		return true;
	}

	protected void writeDatagramPacket(SocketImpl impl, Object connection,
		byte buff[], int start, int length) throws IOException
	{
		DatagramSocket socket = (DatagramSocket)connection;
		DatagramPacket dpkt = new DatagramPacket(buff, start, length);

		socket.send(dpkt);
	}
}
