package com.symerex.client.sys.util;

import com.symerex.client.sys.Log;

/**
 * A log that just keeps track of the last so many calls to log a string
 * in a ring buffer.
 */
public class RingLog implements Log
{
    private static final int MESSAGE_LIMIT = 32;

    private String [] log = new String[MESSAGE_LIMIT];

    private int next = 0;

    private boolean wrapped = false;

    private final boolean printStackTraces;

    public RingLog(boolean printStackTraces)
    {
	this.printStackTraces = printStackTraces;
    }

    /**
     * Insert a string into this ring log as the last message.
     *
     * @param string the new message to log
     */
    public synchronized void log(String string)
    {
	// After MESSAGE_LIMIT messages the oldest is overwritten.
	log[next++] = string;

	if (next >= log.length) {
	    next = 0;
	    wrapped = true;
	}
    }

    /**
     * Not synchronized itself, but the call it delegates to is; throwable must be non-null.
     */
    public void log(String string, Throwable throwable)
    {
	if (printStackTraces) {
	    throwable.printStackTrace();
	}
	log((string + ": " + throwable.toString()));
    }

    public synchronized String [] resetlog() 
    {
	String [] lg;

	if (wrapped) {
	    // Once wrapped, next is the oldest entry. Copy [next, end) then [0, next) so the result
	    // runs oldest first.
	    int two = log.length - next;

	    lg = new String[log.length];

	    System.arraycopy(log, next, lg, 0, two);
	    System.arraycopy(log, 0, lg, two, next);
	}
	else {
	    lg = new String[next];
	    System.arraycopy(log, 0, lg, 0, next);
	}

	wrapped = false;
	next = 0;
	// The returned array is not shared with later logging.
	log = new String[MESSAGE_LIMIT];

	return lg;
    }
}
