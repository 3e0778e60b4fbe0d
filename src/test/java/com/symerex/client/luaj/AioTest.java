package com.symerex.client.luaj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.Varargs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import android.app.Activity;
import android.telephony.SmsManager;

import com.symerex.client.nfl2010.Host;

@RunWith(RobolectricTestRunner.class)
public class AioTest {
    /** mkdir, a file written and closed, read back with fread, listed with dir, then remove and rmdir. */
    @Test
    public void filesAndDirectoriesInTheAppStorage() throws Exception {
	Host host = new Host(System.out);
	host.startApp();
	host.lua("local d = device.paths.internal .. '/aiot'\n"
		+ "local function fail(s, c, e, m) if c == aio.ERROR then FILES = 'error ' .. tostring(e) .. ' ' .. tostring(m) end end\n"
		+ "aio.mkdir(d, function(s, c, ...)\n"
		+ "  if c ~= aio.CREATED then return fail(s, c, ...) end\n"
		+ "  aio.file(d .. '/a.txt', aio.FMODE_WRITE, function(f, c, ...)\n"
		+ "    if c == aio.OPENED then aio.write(f, 'hello')\n"
		+ "    elseif c == aio.WRITTEN then aio.close(f)\n"
		+ "    elseif c == aio.CLOSED then\n"
		+ "      local got = ''\n"
		+ "      aio.fread(d .. '/a.txt', function(r, c, data)\n"
		+ "        if c == aio.DATA then got = got .. data\n"
		+ "        elseif c == aio.EOD then aio.close(r)\n"
		+ "          aio.dir(d, function(ds, c, name)\n"
		+ "            if c == aio.FILE then got = got .. ' ' .. name\n"
		+ "            elseif c == aio.EOD then aio.close(ds)\n"
		+ "              aio.remove(d .. '/a.txt', function(_, c)\n"
		+ "                aio.rmdir(d, function(_, c2) FILES = got .. ' ' .. c .. ' ' .. c2 end)\n"
		+ "              end)\n"
		+ "            else fail(ds, c, name) end\n"
		+ "          end)\n"
		+ "        else fail(r, c, data) end\n"
		+ "      end)\n"
		+ "    else fail(f, c, ...) end\n"
		+ "  end)\n"
		+ "end)\n");
	assertEquals("hello a.txt 20 20", host.luaUntil("return FILES ~= nil, FILES").arg(2).tojstring());
    }

    /** aio.dir's details of a directory of four files come in the platform's order, and rmdir of it, not empty, reports an error. */
    @Test
    public void dirDetailsInOrderAndRmdirOfFullDirectoryFails() throws Exception {
	Host host = new Host(System.out);
	host.startApp();
	File d = new File(host.lua("return device.paths.internal").tojstring(1), "aiod");
	d.mkdirs();
	for (String n : new String[] { "a.txt", "b.txt", "c.txt", "d.txt" })
	    new File(d, n).createNewFile();
	host.lua("aio.dir('" + d + "', function(s, c, info)\n"
		+ "  if c ~= aio.DETAILS then return end\n"
		+ "  local t = {} for i, e in ipairs(info) do t[i] = e.name end NAMES = table.concat(t, ' ')\n"
		+ "  aio.close(s)\n"
		+ "  aio.rmdir('" + d + "', function(_, c, e, m) RMDIR = c .. ' ' .. tostring(m) end)\n"
		+ "end, true)\n");
	Varargs v = host.luaUntil("return RMDIR ~= nil, NAMES, RMDIR");
	assertEquals(String.join(" ", d.list()), v.tojstring(2));
	assertEquals("-1 java.io.IOException: rmdir failed", v.tojstring(3));
    }

    /** A tcp and a udp socket to echo servers on loopback: opened, written, the answer read. */
    @Test
    public void tcpAndUdpOnLoopback() throws Exception {
	final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	Thread t = new Thread() {
	    public void run() {
		try (Socket s = server.accept()) {
		    InputStream in = s.getInputStream();
		    OutputStream out = s.getOutputStream();
		    byte[] b = new byte[4];
		    for (int n = 0; n < 4; )
			n += in.read(b, n, 4 - n);
		    out.write(("echo " + new String(b)).getBytes());
		    out.flush();
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	};
	t.start();
	final DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
	Thread u = new Thread() {
	    public void run() {
		try {
		    DatagramPacket p = new DatagramPacket(new byte[100], 100);
		    udp.receive(p);
		    byte[] r = ("echo " + new String(p.getData(), 0, p.getLength())).getBytes();
		    udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	};
	u.start();
	Host host = new Host(System.out);
	host.startApp();
	host.lua("TCPPORT = " + server.getLocalPort() + " UDPPORT = " + udp.getLocalPort() + "\n"
		+ "aio.tcp('127.0.0.1', TCPPORT, function(s, c, data, m)\n"
		+ "  if c == aio.OPENED then aio.write(s, 'ping')\n"
		+ "  elseif c == aio.DATA then got = (got or '') .. data if #got == 9 then TCP = got aio.close(s) end\n"
		+ "  elseif c == aio.ERROR then TCP = 'error ' .. data .. ' ' .. tostring(m) end\n"
		+ "end)\n"
		+ "aio.udp('127.0.0.1', UDPPORT, function(s, c, data, m)\n"
		+ "  if c == aio.OPENED then aio.write(s, 'pong')\n"
		+ "  elseif c == aio.DATA then UDP = data aio.close(s)\n"
		+ "  elseif c == aio.ERROR then UDP = 'error ' .. data .. ' ' .. tostring(m) end\n"
		+ "end)\n");
	Varargs v = host.luaUntil("return TCP ~= nil and UDP ~= nil, TCP, UDP");
	assertEquals("echo ping", v.arg(2).tojstring());
	assertEquals("echo pong", v.arg(3).tojstring());
	server.close();
	udp.close();
    }

    /** A tcp write with a timeout, then once its deadline has passed a write without one still goes out. */
    @Test
    public void tcpWriteAfterAnEarlierWriteDeadlinePassed() throws Exception {
	final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	Thread t = new Thread() {
	    public void run() {
		try (Socket s = server.accept()) {
		    InputStream in = s.getInputStream();
		    byte[] b = new byte[8];
		    int n = 0;
		    for (int r; n < 8 && (r = in.read(b, n, 8 - n)) > 0; )
			n += r;
		    s.getOutputStream().write(("got " + new String(b, 0, n)).getBytes());
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	};
	t.start();
	Host host = new Host(System.out);
	host.startApp();
	host.lua("aio.tcp('127.0.0.1', " + server.getLocalPort() + ", function(s, c, data, m)\n"
		+ "  if c == aio.OPENED then S = s aio.write(s, 'ping', 1000)\n"
		+ "  elseif c == aio.WRITTEN then WRITTEN = (WRITTEN or 0) + 1\n"
		+ "  elseif c == aio.DATA then TCP = data aio.close(s)\n"
		+ "  elseif c == aio.ERROR then TCP = 'error ' .. data .. ' ' .. tostring(m) end\n"
		+ "end)\n");
	host.luaUntil("return WRITTEN == 1");
	// Past the first write's 1000 ms deadline.
	Thread.sleep(1100);
	host.lua("aio.write(S, 'pong')");
	assertEquals("got pingpong", host.luaUntil("return TCP ~= nil, TCP").arg(2).tojstring());
	server.close();
    }

    /** aio.sms goes out through SmsManager; the sent confirmation gives SMS_SENT. */
    @Test
    public void smsGoesThroughSmsManagerAndReportsSent() throws Exception {
	Host host = new Host(System.out);
	host.startApp();
	host.lua("aio.sms('5551234', 'hi there', function(s, c, e, m) SMS = c .. ' ' .. tostring(m) end)");
	final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
	host.waitFor(new Host.Until() {
	    public boolean reached(Activity a) {
		return sms.getLastSentTextMessageParams() != null;
	    }
	});
	ShadowSmsManager.TextSmsParams p = sms.getLastSentTextMessageParams();
	assertEquals("5551234", p.getDestinationAddress());
	assertEquals("hi there", p.getText());
	// The radio confirms the message went out.
	p.getSentIntent().send();
	assertEquals("4 nil", host.luaUntil("return SMS ~= nil, SMS").arg(2).tojstring());
    }

    /** A sent confirmation carrying an SmsManager error gives ERROR, not SMS_SENT. */
    @Test
    public void smsSendFailureReportsError() throws Exception {
	Host host = new Host(System.out);
	host.startApp();
	host.lua("aio.sms('5551234', 'hi there', function(s, c, e, m) SMS = c .. ' ' .. tostring(m) end)");
	final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
	host.waitFor(new Host.Until() {
	    public boolean reached(Activity a) {
		return sms.getLastSentTextMessageParams() != null;
	    }
	});
	// The radio is off, so the message did not go out.
	sms.getLastSentTextMessageParams().getSentIntent().send(SmsManager.RESULT_ERROR_RADIO_OFF);
	assertEquals("-1 send failed", host.luaUntil("return SMS ~= nil, SMS").arg(2).tojstring());
    }
}
