/*
 * Sends log messages as datagrams through a Net implementation, acting both as a Log and as the
 * notification target of its own socket. init must supply the Net before the first slog, which
 * lazily creates one shared instance under the class lock. onError and onClosed clear that shared
 * instance, so a later slog opens a new socket. Each message is prefixed with a per-instance
 * counter, and most notifications are ignored.
 */
package com.symerex.client.sys.util;

import com.symerex.client.sys.ByteSegment;
import com.symerex.client.sys.Log;
import com.symerex.client.sys.Net;
import com.symerex.client.sys.Schedule;

import java.io.IOException;

public class UdpLog implements Net.Notification, Log {
    /**
     * Loaded lazily by name and used as the lock guarding instance and net checks.
     */
    static Class udpLogClass; 
    private static Net net;
    private static UdpLog instance = null;
    private Net.Socket sock;
    private int count = 0;

    private UdpLog() {
	synchronized (udpLogClass == null ? (udpLogClass = loadClass("com.symerex.client.sys.util.UdpLog")) :  udpLogClass) {
	    if (net == null) {
		throw new IllegalStateException("UdpLog not initialized: requires network implementation");
	    }
	}

	sock = net.dgram("log.example", 4524, this, null);
    }

    static Class loadClass(String name) {
	try {
	    return  Class.forName(name);
	} catch (ClassNotFoundException ne) {
	    // Rethrown as an error so loadClass can be used inside the synchronized expression.
	    throw new NoClassDefFoundError(ne.getMessage());
	}
    }

    public static synchronized void init(Net net)
    {
	UdpLog.net = net;
    }
    
    public static void slog(String s)
    {
	UdpLog current;
	synchronized (udpLogClass == null ? (udpLogClass = loadClass("com.symerex.client.sys.util.UdpLog")) :  udpLogClass) {
	    if (instance == null) {
		instance = new UdpLog();
	    }
	    // Kept in a local so the send happens outside the class lock, even if instance is cleared
	    // meanwhile.
	    current = instance;
	}
	current.log(s);
    }

    public void log(String string)
    {
	synchronized (this) {
	    // Only numbering is locked; the write is not, so datagrams may go out in a different order
	    // than their numbers.
	    string = ++count + " " + string;
	}
	sock.write(new ByteSegment(string.getBytes()), 0);
    }

    public void log(String string, Throwable t)
    {
	t.printStackTrace();
	log((string + ": " + t.toString()));
    }

    public String [] resetlog() 
    {
	// Nothing is kept locally, so the result is always empty.
	return new String[0];
    }

    public void onCreated(Net.Socket sock)
    {
    }

    public void onOpened(Net.Socket sock) 
    {
    }

    public void onWritten(Net.Socket sock) 
    {
    }

    public void onFile(Net.Socket sock, String file)
    {
    }

    public void onDirectory(Net.Socket sock, String file)
    {
    }

    public void onSeeked(Net.Socket sock, long location) 
    {
    }

    public void onSize(Net.Socket sock, long size) 
    {
    }

    public Schedule.Task onPacket(Net.Socket sock, byte[] bytes, int off, int len)
    {
	return null;
    }

    public void onEndOfData(Net.Socket sock) 
    {
    }

    /**
     * Clears the shared instance before closing, so the next slog builds a fresh socket.
     */
    public void onError(Net.Socket sock, int code, String str)
    {
	synchronized (udpLogClass == null ? (udpLogClass = loadClass("com.symerex.client.sys.util.UdpLog")) :  udpLogClass) {
	    if (instance == this) {
		instance = null;
	    }
	}
	System.out.println("Could not log to UDP: " + str);
	try {
	    sock.close();
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    public void onClosed(Net.Socket sock)
    {
	synchronized (udpLogClass == null ? (udpLogClass = loadClass("com.symerex.client.sys.util.UdpLog")) :  udpLogClass) {
	    if (instance == this) {
		instance = null;
	    }
	}
    }

    public void onHeaders(Net.Socket sock, int code, String[][] headers)
    {
    }

    public void onDetails(Net.Socket sock, String[][] heads)
    {
    }

    public void onSmsSent(Net.Socket sock)
    {
    }

    public void onRemoved(Net.Socket sock)
    {
    }
}
