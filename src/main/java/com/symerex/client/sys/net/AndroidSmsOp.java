/*
 * Sends one SMS as an asynchronous operation that looks like a socket to callers. The constructor
 * posts the object to a Handler. run then sends, or handles the timeout, depending on the current
 * state. For a send it registers a receiver for a confirmation broadcast tagged with this op's id,
 * moves to WAITING, sends the text and posts itself again after 30 seconds. The receiver, the
 * timeout and abortSend each move WAITING to DONE under the object's lock; only the first to do so
 * unregisters and reports, and the others return. All byte-stream socket operations throw.
 */
package com.symerex.client.sys.net;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.telephony.gsm.SmsManager;

import com.symerex.client.sys.ByteSegment;
import com.symerex.client.sys.Net;

import java.io.IOException;
import java.util.Random;

/**
 * SMS: in fact this implementation is socket-ish
 */
public class AndroidSmsOp implements Net.Socket, Runnable
{
    public final static int STATE_START = 1;

    public final static int STATE_WAITING = 2;

    public final static int STATE_DONE = 3;

    public final static int STATE_CANCELLED = 4;

    public final String addr;

    public final String body;

    public final Net.Notification callback;

    public final int id;

    /**
     * One of the STATE_ constants, read and written only while holding this object's monitor.
     */
    private int state;

    private final Context context;

    private BroadcastReceiver receiver;

    private Handler handler;

    /**
     * A static counter that starts at a random value below the given bound; it gives each op the
     * id that tags its confirmation broadcast.
     */
    private static int smsSeqNo = (new Random()).nextInt(134217727);

    /**
     * Set once by close. When the op ends while closed, it reports onClosed instead of, or after,
     * its result.
     */
    private boolean closed;

    public final static String ACTION_SMS_SENT = "com.symerex.confirmation.sms.sent";

    /**
     * The id is assigned before the post, because the send posted here runs later on the handler's
     * thread and tags its broadcast with it.
     */
    public AndroidSmsOp(Context context, String addr, String body, Net.Notification callback, Handler handler)
    {
        this.context = context;
        this.addr = addr;
        this.body = body;
        this.callback = callback;
        this.state = STATE_START;
        this.handler = handler;
        this.id = nextSmsId();

        handler.post(this);
    }

    /**
     * Before sending (START) it cancels and reports onClosed at once. When already DONE it only
     * reports onClosed. While WAITING it only sets closed, and the receiver or timeout reports
     * onClosed later. A second call does nothing.
     */
    public void close() throws IOException
    {
        if (!closed) {
            synchronized (this) {
                closed = true;
                switch (state) {
                    case STATE_START:
                        // There is no break here, so control runs into the DONE case and a
                        // cancelled op also reports onClosed.
                        state = STATE_CANCELLED;
                    case STATE_DONE:
                        callback.onClosed(this);
                        break;
                }
            }
        }
    }

    /**
     * static synchronized, so ids stay distinct across all instances and threads.
     */
    protected synchronized static int nextSmsId()
    {
        return smsSeqNo++;
    }

    /**
     * State and closed are copied under the lock, and the work then runs outside it, so no
     * callback runs while the monitor is held. In DONE or CANCELLED the run does nothing, for
     * example when the 30-second timeout fires after the confirmation has already arrived.
     */
    public void run()
    {
        boolean closed;
        int captured;

        synchronized (this) {
            captured = state;
            closed = this.closed;
        }

        switch (captured) {
            case STATE_START: {
                doSend();
                break;
            }
            case STATE_WAITING: {
                doTimeout(closed);
                break;
            }
        }
    }

    private void doSend()
    {
        try {

            /*
             * The BroadcastReceiver that listens for successful SMS sent
             */
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent)
                {
                    try {

                        // Check the ID
                        int sentId = Integer.parseInt(intent.getData().getSchemeSpecificPart());
                        // Every op registers for the same action, so broadcasts meant for other
                        // ops arrive here too and are skipped by id.
                        if (sentId == id) {

                            // Unregister and move to DONE state
                            try {
                                context.unregisterReceiver(this);
                            }
                            catch (IllegalArgumentException e) {
                                // Do nothing.
                                // This may happen if other receivers listening
                                // to the same broadcast message
                                // unregistered itself when its callback invoked
                            }
                            synchronized (AndroidSmsOp.this) {
                                // The timeout or abortSend may already have moved the state on; in
                                // that case they have done the reporting.
                                if (AndroidSmsOp.this.state != STATE_WAITING) {
                                    // Something else modified the state already,
                                    // and is currently cancelling us
                                    return;
                                }
                                AndroidSmsOp.this.state = STATE_DONE;
                                // closed here is the field, read under the lock; a closed op
                                // reports onClosed instead of the send result.
                                if (closed) {
                                    // close was called
                                    callback.onClosed(AndroidSmsOp.this);
                                    return;
                                }
                            }

                            // Do the callback
                            if (getResultCode() > 0) { // SmsManager.RESULT_ERROR_*
                                callback.onError(AndroidSmsOp.this, -1, "send failed");
                                return;
                            }
                            callback.onSmsSent(AndroidSmsOp.this);
                        }
                    }
                    catch (Throwable e) {
                        // Do nothing, throwing exception from callbacks is not
                        // desired.
                    }
                }
            };

            /*
             * Register the SMS sent broadcast receiver
             */
            IntentFilter filter = new IntentFilter(ACTION_SMS_SENT);
            // The filter then matches only intents whose data URI uses the "id" scheme, such as
            // "id:<n>" built below.
            filter.addDataScheme("id");
            context.registerReceiver(receiver, filter);

            /*
             * Set up the PendingIntend for broadcast on successful SMS sent
             */
            Intent confirmationData = new Intent(ACTION_SMS_SENT,
                            Uri.fromParts("id", String.valueOf(this.id), null));
            // Intent matching takes the data URI into account, so each id gets its own
            // PendingIntent even though the request code and flags are always 0.
            PendingIntent confirmation = PendingIntent.getBroadcast(context, 0,
                            confirmationData, 0);

            /*
             * Send the SMS
             */
            SmsManager smsmgr = SmsManager.getDefault();
            // The state is checked after registering: if close cancelled the op in the meantime,
            // the receiver is removed and nothing is sent.
            synchronized (this) {
                if (state != STATE_START) {
                    // Something else modified the state already
                    context.unregisterReceiver(receiver);
                    return;
                }
                // WAITING is set before sending, so a confirmation that comes back quickly passes
                // the receiver's state check.
                state = STATE_WAITING;
            }
            // Only a sent-confirmation intent is given, no delivery report; the 30-second timeout
            // is posted just after.
            smsmgr.sendTextMessage(addr, null, body, confirmation, null);

            /*
             * Set a timeout to cancel this SMS
             */
            handler.postDelayed(this, 30000);
        }
        catch (SecurityException e) {
            // The SecurityException case covers, for example, a missing SMS permission. abortSend
            // does anything only if the state had already reached WAITING.
            callback.onError(this, -1, "not permitted");
            abortSend();
        }
        catch (Throwable e) {
            callback.onError(this, -1, e.toString());
            abortSend();
        }
    }

    /**
     * Moves WAITING to DONE, unregisters the receiver and, when closed, reports onClosed; any
     * other state returns at once.
     */
    private void abortSend()
    {
        boolean wasClosed;
        synchronized (this) {
            if (state != STATE_WAITING) {
                return;
            }
            state = STATE_DONE;
            wasClosed = closed;
        }
        try {
            context.unregisterReceiver(receiver);
        }
        catch (IllegalArgumentException e) {
            // Do nothing.
        }
        if (wasClosed) {
            callback.onClosed(this);
        }
    }

    /**
     * Uses the closed value copied in run, so a close made after that copy is not seen here.
     */
    private void doTimeout(final boolean closed)
    {
        synchronized (this) {
            if (state != STATE_WAITING) {
                return;
            }
            state = STATE_DONE;
        }
        try {
            context.unregisterReceiver(receiver);
        }
        catch (IllegalArgumentException e) {
            // Do nothing.
            // This may happen if other receivers listening to the same
            // broadcast message
            // unregistered itself when its callback invoked
        }
        // Code -2 tells the "no response" timeout apart from the -1 send failures.
        callback.onError(this, -2, "no response");
        if (closed) {
            callback.onClosed(this);
        }
    }

    /**
     * This op carries no byte stream, so this and each socket method after it throw
     * IllegalArgumentException.
     */
    public void shutdown(int how)
    {
        throw new IllegalArgumentException("not a socket");
    }

    public void write(ByteSegment data, int flags)
    {
        throw new IllegalArgumentException("write not supported");
    }

    public void read(int flags)
    {
        throw new IllegalArgumentException("read not supported");
    }

    public void seek(long offset, int origin)
    {
        throw new IllegalArgumentException("seek not supported");
    }

    public void size()
    {
        throw new IllegalArgumentException("size not supported");
    }
}
