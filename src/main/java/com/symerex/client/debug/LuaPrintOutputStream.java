package com.symerex.client.debug;

import com.symerex.client.sys.Callback;
import com.symerex.client.sys.Schedule;

import java.io.OutputStream;
import java.io.PrintStream;

import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;

/**
 * Class to use for printing messages from the debug interpreter.
 *
 * This will queue messages printed from the debug interpreter onto the main schedule task queue
 * so we may wrap and print in main Lua state.  We define it as a class but make it a singleton
 * so it can only be created through the static function.
 */
public class LuaPrintOutputStream extends OutputStream implements Callback {
    private static final int DEFAULT_BUFFER_SIZE = 512;
    /**
     * Must stay declared before out, because static fields initialize in textual order and out
     * wraps this instance.
     */
    private static final LuaPrintOutputStream instance = new LuaPrintOutputStream();

    // When referring to this object only use this object.
    public static final PrintStream out = new PrintStream(instance);

    private Schedule sched;
    private LuaValue globals;
    private byte[] buf = new byte[DEFAULT_BUFFER_SIZE];         // Buffer to hold print statement.
    private int offset = 0;

    /**
     * Constructor
     *
     * This is private to enforce singleton requirement of this class to ensure we always use
     * this object.
     */
    private LuaPrintOutputStream() { }


    /**
     * Static class initialization.
     *
     * @param sched Main Schedule task queue to run the lua print function.
     * @param globals LuaValue containing any global functions and variables we need the
     *        print API. It is expected the API is in the "print" variable in globals.
     */
    public static synchronized void init(Schedule sched, LuaValue globals) {
        instance._init(sched, globals);
    }


    /**
     * Private instance initializer
     *
     * @param sched Main Schedule task queue to run the lua print function.
     * @param globals LuaValue containing any global functions and variables we need the
     *        print API. It is expected the API is in the "print" variable in globals.
     */
    private void _init(Schedule sched, LuaValue globals) {
        this.sched = sched;
        this.globals = globals;
        // Queues anything written before init, which flush() kept by growing the buffer.
        flush();
    }


    /**
     * Print a single character to the output stream.  This is used by methods used by this class.
     */
    @Override
    public synchronized void write(int b) {
        // The newline flushes the text before it and is not stored itself.
        if (b == '\n' || offset >= buf.length)
            flush();
        // Keeps only the low eight bits, so 0x141 is stored as 0x41.
        if (b != '\n')
            buf[offset++] = (byte)(0xff & b);
    }

    /**
     * Print an array of bytes.  This is used by methods used by this
     * class.
     */
    @Override
    public synchronized void write(byte[] b, int off, int len) {
        int i, j;
        // Splits at each '\n'. The bytes between newlines are appended and the newline bytes
        // themselves are skipped. j is an exclusive end index.
        for ( i=off, j=off+len; (i = indexOf(b, i, j, (byte)'\n')) != -1; i++ ) {
            line(b, off, i);
            flush();
            off = i + 1;
        }
        line(b, off, j);
    }

    /**
     * Flush the character buffer.  This will queue up the buffer to be sent back to
     * the main state for printing.
     */
    @Override
    public synchronized void flush() {
        if (globals != null && sched != null) {
            // The copy is sized to offset, so reusing buf afterwards cannot change a string
            // already queued.
            byte[] b = new byte[offset];
            System.arraycopy(buf, 0, b, 0, offset);
            LuaString str = LuaString.valueOf(b);

            sched.queue(this, new Object[] {str}, 6L);
            offset = 0;

            // If we ever exceeded the default size shrink buffer back
            // to default size.
            if (buf.length > DEFAULT_BUFFER_SIZE)
                buf = new byte[DEFAULT_BUFFER_SIZE];
        }
        else if (offset >= buf.length) {
            // If we did not yet have a task queue just buffer everything up so we do
            // not lose any messages.  This may eat a lot of memory and have a larger than
            // desired latencies.  But at least the messages will not be lost.
            byte[] newbuf = new byte[buf.length * 2];
            // Without a queue the capacity doubles and the contents stay, e.g. 512 to 1024, so
            // nothing is dropped but memory grows until init.
            System.arraycopy(buf, 0, newbuf, 0, offset);
            buf = newbuf;
        }
    }

    /**
     * Calls the Lua print function with the queued string on the main Schedule task queue.
     */
    @Override
    public void call(Object[] args) {
        globals.get("print").call((LuaString)args[0]);
    }


    /**
     * Buffer the bytes from off up to end.  This is used by methods used by this class.
     */
    private void line(byte[] b, int off, int end) {
        int n = end - off;
        int j;
        while (n > 0) {
            // Copies as much as fits. A full buffer is queued, or doubled before init, so the loop
            // always advances.
            j = Math.min(n, buf.length - offset);
            System.arraycopy(b, off, buf, offset, j);
            off += j;
            offset += j;
            n -= j;
            if (offset == buf.length)
                flush();
        }
    }

    /**
     * Return index of a specified value in a range.  This is used by methods used by this class.
     */
    private int indexOf(byte[] b, int off, int len, byte v) {
        // len is the exclusive end index, not a count.
        for (int i = off; i < len; i++)
            if (b[i] == v)
                return i;
        return -1;
    }
}
