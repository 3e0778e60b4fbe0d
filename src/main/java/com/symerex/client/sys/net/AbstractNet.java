/*
 * Runs one dispatcher thread that starts network requests (streaming sockets, datagrams and HTTP)
 * and keeps at most getMaxAllowedSockets of them running at once, while subclasses supply the
 * platform I/O through abstract hooks. Each request is a SocketImpl that queues itself when
 * constructed. The dispatcher moves it to the running list and starts its reader thread, which
 * connects, reports to the Notification callback and reads data; streaming and datagram sockets
 * also get a writer thread fed by write(). The socketsQueue monitor guards both lists and is the
 * only object the dispatcher waits on, so each change the dispatcher must react to is followed by
 * a notify on it. When the platform has no timeouts of its own, the dispatcher enforces connect
 * and read deadlines by sleeping until the nearest one. File operations go straight to createFile.
 */
package com.symerex.client.sys.net;

import com.symerex.client.sys.ByteSegment;
import com.symerex.client.sys.Callback;
import com.symerex.client.sys.Net;
import com.symerex.client.sys.Schedule;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Stack;
import java.util.Vector;

/**
 * The instance itself is the dispatcher thread, and it is started from the constructor below.
 */
public abstract class AbstractNet
    extends Thread
    implements Net, Callback 
{
    /**
     * Argument array passed to the schedule so that SocketImpl.call cancels a blocked write; its
     * single Integer equals CANCEL_WRITE.
     */
    private static final Object[] CANCEL_WRITE_ARGS = new Object[]{new Integer(0)};
    /**
     * Argument array whose Integer equals PLAYER_EXITING, which selects the close branch of
     * SocketImpl.call.
     */
    private static final Object[] PLAYER_EXITING_ARGS = new Object[]{new Integer(1)};
    protected static final boolean DEBUG = false;

    /**
     * Kinds stored in SocketImpl.socketType; they pick the connect path in runReader, the close
     * hook in close and the writer loop in run.
     */
    private static final int TYPE_STREAMING = 1;
    private static final int TYPE_DGRAM = 2;
    private static final int TYPE_HTTP = 3;

    /**
     * Size of each read buffer; readPackets fills one array in successive slices until all 8192
     * bytes are used, then allocates a new one.
     */
    private static final int BLOCK_SIZE = 8192;

    /**
     * Command codes read from args[0] in SocketImpl.call; they must match the Integers in the two
     * argument arrays above.
     */
    private static final int CANCEL_WRITE = 0;
    private static final int PLAYER_EXITING = 1;
    private static final int MAX_SOCKETS_ALLOWED = 2;

    /**
     * Set by call() at exit; run() checks it at the top of each pass and returns once it is set.
     */
    private boolean done = false;
    /**
     * Requests waiting to start, oldest first. Its monitor also guards runningSockets and
     * waitTime.
     */
    private final Vector socketsQueue = new Vector();
    /**
     * Sockets whose reader thread has been started and that have not yet been dequeued; its size
     * is compared with getMaxAllowedSockets to hold back queued requests.
     */
    private Vector runningSockets = new Vector();
    /**
     * Counter behind each SocketImpl id, which is used only in the reader and writer thread names.
     */
    int netcount = 0;
    /**
     * Milliseconds the dispatcher sleeps before it checks deadlines again; -1 means it waits until
     * notified.
     */
    public long waitTime = -1;
    protected final Schedule schedule;

    public abstract long[] availfs();

    /** called on exit: stops the run() thread. */
    public void call(Object[] args) {
        // The notify wakes a dispatcher blocked in wait so that it sees done; sockets that are
        // already running are not closed here.
        done = true;
        synchronized (socketsQueue) {
            socketsQueue.notifyAll();
        }
    }

    /**
     * run() reads this on every pass, so an override changes how many sockets may run at once.
     */
    protected int getMaxAllowedSockets() {
        return MAX_SOCKETS_ALLOWED;
    }

    /**
     * The default only interrupts the reader thread and leaves is alone; a blocking stream read in
     * Java need not react to an interrupt, so a subclass may override this to close the stream.
     */
    protected void cancelRead(Thread reader, InputStream is) throws IOException {
        reader.interrupt();
    }

    protected void connectionFinished(Object cxn) {
        /* nothing to do */
    }

    /**
     * Invoked through SocketImpl.call with CANCEL_WRITE. Clearing w.os first stops the writer's
     * finally from closing the stream a second time, and closing the stream makes the blocked
     * write throw.
     */
    protected void cancelWrite(SocketImpl w) throws IOException {
        OutputStream os = w.os;
        w.os = null;
        os.close();
    }

    protected abstract void closeDatagramConnection(Object cxn) throws IOException;
    protected abstract void closeHttpConnection(Object cxn) throws IOException;
    protected abstract void closeStreamingConnection(Object cxn) throws IOException;

    protected abstract AbstractFileOp createFile(
            int type, String filename, int mode, Notification callback, boolean preferPooled);
    
    public Socket dgram(String host, int port,
            Notification callback, Options options) {
        // Building the SocketImpl queues it, so nothing more is needed to start the request. A
        // connect timeout of 0 means the dispatcher never times this socket out.
        return new SocketImpl(TYPE_DGRAM, host, port, callback, null, null, 0, options);
    }

    /**
     * With recurse the op is FILE_OP_DETAILS; otherwise a null filename gives FILE_OP_ROOTS and
     * any other name gives FILE_OP_DIR. The mode is 0 in every case.
     */
    public Socket dir(String filename, Notification callback, boolean recurse) {
        // recurse takes precedence over a null filename.
        return createFile(recurse ? AbstractFileOp.FILE_OP_DETAILS : filename == null ? AbstractFileOp.FILE_OP_ROOTS : AbstractFileOp.FILE_OP_DIR, filename, 0, callback, false);
    }

    public Socket file(String filename, int mode, Notification callback, boolean preferPooled) {
        // Only modes 1, 2, 3, 4 and 8 are accepted; any other value throws
        // IllegalArgumentException before createFile runs.
        switch (mode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 8:
                return createFile(AbstractFileOp.FILE_OP_FILE, filename, mode, callback, preferPooled);
            default:
                throw new IllegalArgumentException("unknown mode");
        }
    }
    
    /**
     * Receives the mask of requested option bits (1 apn, 2 proxy, 4 proxy host, 8 proxy port, 0x10
     * interface) and returns the bits the platform cannot honour; the default of 0 accepts them
     * all.
     */
    protected int getUnsupportedOptions(int options) {
        return 0;
    }

    protected abstract String getHttpResponseHeaderKey(Object cxn, int i) throws IOException;

    protected abstract String getHttpResponseHeaderValue(Object cxn, int i) throws IOException;

    protected abstract int getHttpStatusCode(Object cxn) throws IOException;

    public Socket http(String url, Notification callback, String[][] headers,
            ByteSegment body, String httpMethod,
            int connectTimeout, Options options) {
        // The URL travels in the host slot and the port is 0; runReader applies the headers, body
        // and method after the connection opens.
        return new SocketImpl(TYPE_HTTP, url, 0, callback, headers, body, httpMethod,
                connectTimeout, options);
    }
    
    public void mkdir(String filename, Notification callback) {
        // The AbstractFileOp that is created is not returned here, and the same holds for remove
        // and rmdir.
        createFile(AbstractFileOp.FILE_OP_MKDIR, filename, 0, callback, false);
    }

    protected abstract Object openDatagramConnection(
            String host, int port, Options options) throws IOException;

    protected abstract Object openHttpConnection(
            String url, boolean hasBody, String httpMethod, int connectTimeout,
            Options options) throws IOException;

    protected abstract InputStream openHttpInputStream(Object cxn) throws IOException;

    protected abstract Object openStreamingConnection(
            String host, int port, int connectTimeout, Options options) throws IOException;

    protected abstract InputStream openStreamingInputStream(Object cxn)
            throws IOException;

    protected abstract OutputStream openStreamingOutputStream(Object cxn) throws IOException;
    
    /**
     * place a request at the back of the request queue. wake up
     * the run() thread if it is sleeping, so it can proceed to work.
     */
    public void queueRequest(SocketImpl w) {
        synchronized (socketsQueue) {
            // A wake-up is needed only when the queue goes from empty to non-empty. If work is
            // already queued, the dispatcher is either starting it or waiting for a running socket
            // to finish, and dequeueRequest sends the notify in that case.
            boolean wakeUp = socketsQueue.isEmpty();
            socketsQueue.addElement(w);
            if (wakeUp) {
                socketsQueue.notifyAll();
            }
        }
    }

    protected abstract void readDatagramPacket(Object cxn, SocketImpl w) throws IOException;

    public void remove(String filename, Notification callback) {
        createFile(AbstractFileOp.FILE_OP_DELETE, filename, 0, callback, false);
    }

    public void rmdir(String filename, Notification callback) {
        createFile(AbstractFileOp.FILE_OP_RMDIR, filename, 0, callback, false);
    }
    
    public AbstractNet(Schedule sched) {
        super("Net");
        schedule = sched;
        // Registers this instance so that call() runs at exit and ends the dispatcher loop.
        sched.atExit(this, null, null);
        // Because the thread starts inside this constructor, run() may call supportsTimeout() and
        // getMaxAllowedSockets() before a subclass constructor has finished, so overrides of those
        // must not depend on subclass fields.
        start();
    }

    private void closeTimedOutSockets() {
        // Recomputed from scratch on each pass, so a deadline that has passed or been cleared no
        // longer shortens the sleep.
        waitTime = -1;
        // Walks backward because onTimeout closes the socket and dequeueRequest removes it from
        // runningSockets, and the lower indexes stay valid after that removal. The caller holds
        // the socketsQueue monitor, which dequeueRequest re-enters.
        for (int i = runningSockets.size() - 1; i >= 0; i--) {
            SocketImpl sock = (SocketImpl)runningSockets.elementAt(i);
            long timeout = 0;
            // A zero connectTimeout turns off both the connect deadline and the read deadline.
            if (sock.connectTimeout == 0) {
                continue;
            }
            // connectTimeout also limits each read. Before the connect completes, the clock starts
            // at connectStartTime; after it, the clock starts at the start of the read in
            // progress. Example: with a timeout of 5000 and a read that started 3000 ms ago, 2000
            // ms remain; had it started 6000 ms ago, the result is -1000 and the socket is timed
            // out.
            if (!sock.connected && sock.connectStartTime != -1) {
                timeout = sock.connectTimeout - (System.currentTimeMillis() - sock.connectStartTime);
            } else if (!sock.readCompleted && sock.readStartTime != -1) {
                timeout = sock.connectTimeout - (System.currentTimeMillis() - sock.readStartTime);
            } else {
                continue;
            }
            if (timeout <= 0) {
                sock.onTimeout();
            } else if (waitTime == -1 || timeout < waitTime) {
                waitTime = timeout;
            }
        }
    }
    
    /** runs the network stack. this is run as a thread, started
     * by the constructor.  doesn't use any locks, uses monitors
     * for queues.
     */
    public void run() {
        while (!done) {
            SocketImpl sock;
            synchronized (socketsQueue) {
                /** without platform timeouts, close the timed out sockets in the running sockets list */
                if (!supportsTimeout()) {
                    closeTimedOutSockets();
                }
                // Sleeps when there is nothing to start or the cap is reached. Any wake-up,
                // whether a notify or a deadline, loops back to check timeouts and capacity again.
                if (socketsQueue.isEmpty() || runningSockets.size() >= getMaxAllowedSockets()) {
                    try {
                        if (waitTime == -1) {
                            socketsQueue.wait();
                        } else {
                            socketsQueue.wait(waitTime);
                        }
                    } catch (InterruptedException ie) {
                    }
                    continue;
                }
                // Requests start in the order they arrived.
                sock = (SocketImpl)socketsQueue.elementAt(0);
                socketsQueue.removeElementAt(0);
                if (!supportsTimeout()) {
                    if (sock.connectTimeout < waitTime || waitTime == -1) {
                        waitTime = sock.connectTimeout;
                    }
                }
                runningSockets.addElement(sock);
            }
            // The reader thread is started after the monitor is released; the socket already
            // counts as running.
            sock.start();
        }
    }

    protected abstract void setHttpRequestBody(Object cxn, ByteSegment body) throws IOException;

    protected abstract void setHttpRequestProperty(Object cxn, String k, String v) throws IOException;

    /** {@inheritDoc} */
    public Socket sms(String addr, String msg, Notification callback) {
        // SMS is not offered by this class; every call throws.
        throw new RuntimeException("sms not supported");
    }

    public Socket socket(String host, int port,
            Notification callback, int connectTimeout, Options options) {
        // A connectTimeout of 0 means the dispatcher enforces no deadline for this socket.
        return new SocketImpl(TYPE_STREAMING, host, port, callback, null, null, connectTimeout, options);
    }

    /**
     * When this returns false, the dispatcher enforces connect and read deadlines itself through
     * closeTimedOutSockets.
     */
    protected abstract boolean supportsTimeout();
    
    protected abstract void writeDatagramPacket(
            SocketImpl w, Object cxn, byte[] bytes, int offset, int size) throws IOException;
    
    /**
     * One network request. The reader thread, started by the dispatcher, connects and reads;
     * streaming and datagram sockets add a writer thread that drains writeQueue. Both threads run
     * this same Runnable, and run() tells them apart by comparing the current thread with reader.
     */
    protected class SocketImpl implements Socket, Callback, Runnable {

        private final AbstractNet owner = AbstractNet.this;
        /**
         * Set once, by close, under the writeQueue monitor; after that no packets or errors are
         * passed to the callback.
         */
        private boolean closed;
        /** set once the connection has been established */
        private volatile boolean connected;

        /** pending writes, queued by the user thread and consumed by the writer thread */
        private Stack writeQueue = new Stack();
        private Object cxn;
        private InputStream is;
        /**
         * Used only to name the reader and writer threads.
         */
        private int id = ++owner.netcount;
        private Thread reader;
        final int socketType;
        final String host;
        final int port;
        final Options options;
        private OutputStream os;
        private Thread writer;
        private String[][] headers;
        private ByteSegment body;
        private final Net.Notification callback;
        /**
         * Absolute time in milliseconds by which the queued writes must finish, taken as the
         * earliest one asked for; 0 means there is none.
         */
        private long writeDeadline;
        /**
         * Passed to the platform connect call and, when the dispatcher enforces timeouts, also
         * used as the limit for each read; 0 means there is no limit.
         */
        private int connectTimeout;

        /** when socket->connected is false, this is the start time for connect operation */
        private long connectStartTime = -1;
        /** false while a read is in progress */
        private volatile boolean readCompleted;
        /** start time of the current read */
        private long readStartTime = -1;
        private String httpMethod;
        
        /** set to true when user shuts down the ends of the socket */
        private boolean readDone;
        /**
         * Set by shutdown(1); it makes writerWaitForBuffer return null, so the writer closes the
         * output stream.
         */
        private boolean writeDone;

        public SocketImpl(
                int type, String host, int port,
                Notification callback, String[][] headers, ByteSegment body,
                int connectTimeout, Options options) {
            this(type, host, port, callback, headers, body, null, connectTimeout, options);
        }
        
        /** constructor for socket objects. the way it really works:
         * 
         * 1. the socket is constructed by dgram/socket/http.
         * 2. the socket queues itself for opening in the network stack
         * 3. the monitor is notified  
         */
        public SocketImpl(
                int type, String host, int port,
                Notification callback, String[][] headers, ByteSegment body,
                String httpMethod,
                int connectTimeout, Options options) {
            socketType = type;
            this.host = host;
            this.port = port;
            this.options = options;
            this.headers = headers;
            this.body = body;
            this.callback = callback;
            this.connectTimeout = connectTimeout;
            this.httpMethod = httpMethod;
            // Queued only after every field is set, because the dispatcher may start the reader
            // thread as soon as this call runs.
            queueRequest(this);
        }

        /** removes the socket from the queued or running network operations
         * and wakes up the run() thread if it was found in either list.
         */
        private void dequeueRequest() {
            // Runs under the same monitor the dispatcher uses. A second call, for example
            // queueError followed by close, finds the socket in neither list and skips the notify.
            synchronized (owner.socketsQueue) {
                boolean awake = owner.socketsQueue.removeElement(this);
                if (!awake) {
                    awake = owner.runningSockets.removeElement(this);
                }
                if (awake) {
                    owner.socketsQueue.notifyAll();
                }
            }
        }

        /** reads the packets from the input stream of the socket
         * and hands them off through onPacket(). if onPacket()
         * returns a task, waits for it to finish and then hands
         * the same packet off again.
         * 
         * @throws IOException if there is a problem reading.
         */
        private void readPackets() throws IOException {
            // Starting at BLOCK_SIZE forces an allocation on the first pass.
            int consumed = BLOCK_SIZE;
            byte[] bytes = null;
            while (openForReading()) {
                // A block is filled in slices and replaced only once it is full. Example: reads of
                // 3000, 3000 and 2192 bytes land at offsets 0, 3000 and 6000 of one array, and the
                // next read gets a fresh array. Slices already handed to the callback are
                // therefore never overwritten.
                if (consumed >= BLOCK_SIZE) {
                    bytes = new byte[BLOCK_SIZE];
                    consumed = 0;
                }
                // Marks a read as in progress and wakes the dispatcher so that the read deadline
                // starts counting.
                readCompleted = false;
                readStartTime = System.currentTimeMillis();
                synchronized (owner.socketsQueue) {
                    owner.socketsQueue.notifyAll();
                }
                // consumed is below BLOCK_SIZE here, so the requested length is always positive.
                int read = is.read(bytes, consumed, BLOCK_SIZE - consumed);
                readCompleted = true;
                if (read < 0) {
                    queueEnd();
                    break;
                }
                // The result of the second offer is ignored, so a slice is offered at most twice.
                // An interrupt during the wait is printed and the wait goes on.
                Schedule.Task task = queuePacket(bytes, consumed, read);
                if (task != null) {
                    synchronized (task) {
                        while (!task.isFinished()) {
                            try {
                                task.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    queuePacket(bytes, consumed, read);
                }
                // Moving forward by read places the next slice right after the one just delivered.
                consumed += read;
            }
        }

        /** the thread started by queueing a request.
         * it handles connection, starts the writer thread
         * where needed, then executes the reads.
         */
        private void runReader() {
            // Builds the bit mask passed to getUnsupportedOptions; the error text below decodes
            // the same bit values.
            int options = 0;
            if (this.options != null) {
                if (this.options.apn != null) {
                    options |= 1;
                }
                if (this.options.iface != 0) {
                    options |= 0x10;
                }
                if (this.options.useProxy != 0) {
                    options |= 2;
                }
                if (this.options.proxyHost != null) {
                    options |= 4;
                }
                if (this.options.proxyPort != 0) {
                    options |= 8;
                }
                int unsupported = owner.getUnsupportedOptions(options);
                if (unsupported != 0) {
                    StringBuffer error = new StringBuffer();
                    error.append("unsupported network options: ");
                    if ((unsupported & 1) != 0) {
                        error.append("apn,");
                    }
                    if ((unsupported & 2) != 0) {
                        error.append("proxy,");
                    }
                    if ((unsupported & 4) != 0) {
                        error.append("proxy_host,");
                    }
                    if ((unsupported & 8) != 0) {
                        error.append("proxy_port,");
                    }
                    if ((unsupported & 0x10) != 0) {
                        error.append("netinterface,");
                    }
                    // Removes the comma left after the last option name.
                    error.setLength(error.length() - 1);
                    // The slot is freed before the error is reported; the socket never opens, and
                    // onClosed is not called on this path.
                    dequeueRequest();
                    callback.onError(this, -1,
                            error.toString());
                    return;
                }
            }
            try {
                // Starts the connect clock and wakes the dispatcher so that closeTimedOutSockets
                // can time the connect.
                connectStartTime = System.currentTimeMillis();
                synchronized (owner.socketsQueue) {
                    owner.socketsQueue.notifyAll();
                }
                switch (socketType) {
                    case TYPE_DGRAM:
                        cxn = owner.openDatagramConnection(host, port, this.options);
                        // A datagram connection counts as connected as soon as it opens. onOpened
                        // is delivered before the writer starts, so the callback sees the open
                        // before any onWritten.
                        connected = true;
                        writer = new Thread(this);
                        queueOpened();
                        writer.start();
                        // readDatagramPacket is called again and again until close sets closed.
                        while (!closed) {
                            owner.readDatagramPacket(cxn, this);
                        }
                        break;
                    case TYPE_HTTP:
                        // Headers and body are set on the open connection before the status is
                        // read, and the socket is marked connected only after that, so the connect
                        // deadline covers the whole request.
                        cxn = owner.openHttpConnection(host, body != null, httpMethod, connectTimeout, this.options);
                        if (headers != null) {
                            for (int i = 0, size = headers.length; i < size; i++) {
                                // Rows that are null or shorter than two entries are skipped;
                                // String.valueOf turns a null name or value into the text "null".
                                if (headers[i] != null && headers[i].length >= 2) {
                                    owner.setHttpRequestProperty(cxn,
                                            String.valueOf(headers[i][0]), String.valueOf(headers[i][1]));
                                }
                            }
                        }
                        if (body != null) {
                            owner.setHttpRequestBody(cxn, body);
                        }
                        int statusCode = owner.getHttpStatusCode(cxn);
                        connected = true;
                        int num = 0;
                        Vector v = new Vector();
                        String[][] respHeaders;
                        // Collects response headers by index until the first null key after index
                        // 0. Example: keys null, A, B, null give the two pairs {A, a} and {B, b}.
                        while (true) {
                            String k = owner.getHttpResponseHeaderKey(cxn, num);
                            if (k == null) {
                                // a missing key at index 0 is skipped
                                if (num > 0) {
                                    break;
                                }
                            } else {
                                v.addElement(new String[]{k, owner.getHttpResponseHeaderValue(cxn, num)});
                            }
                            num++;
                        }
                        respHeaders = new String[v.size()][];
                        v.copyInto(respHeaders);
                        // Status and headers are reported before any body data.
                        callback.onHeaders(this, statusCode, respHeaders);
                        is = owner.openHttpInputStream(cxn);
                        // When there is no stream, the end of data is reported straight away.
                        if (is != null) {
                            try {
                                readPackets();
                            } finally {
                                is.close();
                            }
                        } else {
                            queueEnd();
                        }
                        break;
                    case TYPE_STREAMING:
                        cxn = owner.openStreamingConnection(host, port, connectTimeout, this.options);
                        // Both streams are opened before onOpened. The finally closes the input
                        // stream even when opening the output stream or reading fails.
                        connected = true;
                        is = owner.openStreamingInputStream(cxn);
                        try {
                            os = owner.openStreamingOutputStream(cxn);
                            writer = new Thread(this, "NetWriter-" + id);
                            queueOpened();
                            writer.start();
                            readPackets();
                        } finally {
                            is.close();
                        }
                        break;
                }
            } catch (Net.NetException e) {
                // Platform errors carry their own code. Other failures use -2 for a socket timeout
                // and -1 for everything else.
                queueError(e.getType(), e.getMessage());
            } catch (Exception e) {
                // The class name is compared exactly, so a subclass of SocketTimeoutException is
                // reported as -1.
                if(e.getClass().getName().equals("java.net.SocketTimeoutException")){
                    queueError(-2,e.getMessage());
                } else {
                    queueError(-1, e.toString());
                }
            } catch (Throwable t) {
                // Throwables that are not Exceptions are reported only while the socket is still
                // open for reading.
                if (openForReading()) {
                    queueError(-1, t.toString());
                }
            }
        }

        /** handles scheduled commands: cancelling a timed out
         * write or closing the socket.
         */
        public void call(Object[] args) {
            try {
                // CANCEL_WRITE comes from the task that runStreamWriter schedules with
                // CANCEL_WRITE_ARGS.
                switch (((Integer)args[0]).intValue()) {
                    case CANCEL_WRITE:
                        owner.cancelWrite(this);
                        break;
                    case PLAYER_EXITING:
                        close();
                        break;
                }
            } catch (IOException ioe) {
                // A failing cancel or close is reported to the callback and not thrown.
                callback.onError(this, -1, ioe.toString());
            }
        }
        
        /** {@inheritDoc} */
        public void close() throws IOException {
            // The check and set under the writeQueue monitor make close run only once. The notify
            // wakes a writer blocked in writerWaitForBuffer, which then returns null.
            synchronized (writeQueue) {
                if (closed) {
                    return;
                }
                closed = true;
                writeQueue.notify();
            }
            try {
                // cxn is null if the reader never connected; in that case only the callback and
                // the dequeue run.
                if (cxn != null) {
                    switch (socketType) {
                        case TYPE_HTTP:
                            owner.closeHttpConnection(cxn);
                            break;
                        case TYPE_STREAMING:
                            owner.closeStreamingConnection(cxn);
                            break;
                        case TYPE_DGRAM:
                            owner.closeDatagramConnection(cxn);
                            break;
                    }
                }
            } finally {
                // Runs even if the platform close throws, so onClosed is delivered exactly once
                // and the running slot is freed; the exception still propagates.
                queueClosed();
                dequeueRequest();
            }
        }

        public void onTimeout() {
            try {
                // The error is queued before close because queueError stays silent once closed is
                // set.
                queueError(-2, "timeout");
                close();
            } catch (IOException e) {
                // DO NOTHING
            }
        }

        /**
         * Synchronized to match the readDone update in shutdown.
         */
        protected synchronized boolean openForReading() {
            return !closed && !readDone;
        }

        protected void queueClosed() {
            callback.onClosed(this);
        }

        protected void queueEnd() {
            // Lets the subclass finish with the connection before the callback hears about the end
            // of data.
            owner.connectionFinished(cxn);
            callback.onEndOfData(this);
        }

        protected void queueError(int err, String msg) {
            // Dequeues first so the failed socket stops counting against the cap; the error itself
            // is dropped once the socket is closed.
            dequeueRequest();
            if (!closed) {
                callback.onError(this, err, msg);
            }
        }

        protected void queueOpened() {
            callback.onOpened(this);
        }

        protected Schedule.Task queuePacket(byte[] bytes, int off, int len) {
            // Returns null once the socket is closed, so readPackets neither delivers data nor
            // waits after close.
            return closed ? null : callback.onPacket(this, bytes, off, len);
        }

        protected void queueWritten() {
            callback.onWritten(this);
        }

        /** {@inheritDoc} */
        public void read(int amount) {
            // nothing to do
        }

        public void run() {
            // reader is the thread created in start(); any other thread running this is the
            // writer. HTTP sockets never create a writer.
            if (Thread.currentThread() == reader) {
                runReader();
            } else {
                switch (socketType) {
                case TYPE_DGRAM:
                    runDatagramWriter();
                    break;
                case TYPE_STREAMING:
                    runStreamWriter();
                    break;
                }
            }
        }

        /**
         * Sends each queued buffer as one packet until close or shutdown; any failure ends the
         * writer with error -1.
         */
        protected void runDatagramWriter() {
            try {
                ByteSegment buffer;
                while ((buffer = writerWaitForBuffer()) != null) {
                    owner.writeDatagramPacket(
                            this, cxn, buffer.m_bytes,
                            buffer.m_offset, buffer.m_length);
                    queueWritten();
                }
            } catch (Throwable e) {
                queueError(-1, e.toString());
            }
        }

        /** the writer thread of a streaming socket. writes the
         * queued buffers, cancelling a write that runs past the
         * write deadline, and closes the output stream when done.
         */
        protected void runStreamWriter() {
            // Holds the deadline for the current buffer; the catch also reads it to choose between
            // the timeout code and the general error code.
            long timeSet = 0;
            try {
                try {
                    ByteSegment buffer;
                    while (true) {
                        // The buffer and the deadline are taken under one lock so that a
                        // concurrent write cannot move the deadline in between.
                        // writerWaitForBuffer re-enters this monitor, and its wait releases it.
                        synchronized (writeQueue) {
                            buffer = writerWaitForBuffer();
                            timeSet = writeDeadline;
                            // The deadline covers the writes queued so far; later writes set their own.
                            if (writeQueue.isEmpty()) {
                                writeDeadline = 0;
                            }
                        }
                        if (buffer == null) {
                            break;
                        }
                        long now = System.currentTimeMillis();
                        Schedule.Task task = null;
                        boolean expired = false;
                        // Example: with a deadline of 1500 and now at 1200, a cancel is scheduled
                        // 300 ms out; a deadline at or before now fails without writing.
                        if (timeSet != 0) {
                            if (timeSet <= now) {
                                expired = true;
                            } else {
                                // Asks the schedule to run call with CANCEL_WRITE_ARGS after the
                                // remaining milliseconds. If the write is still blocked by then,
                                // cancelWrite closes the stream and the write throws.
                                task = owner.schedule.schedule(
                                        this, CANCEL_WRITE_ARGS,
                                        (int) (timeSet - now), 0, 1);
                            }
                        }
                        if (expired) {
                            queueError(-2, "write timeout expired");
                            break; // finally closes the output stream
                        } else {
                            os.write(
                                    buffer.m_bytes, buffer.m_offset,
                                    buffer.m_length);
                            os.flush();
                            // The task is cancelled after a successful write so that it does not
                            // close a stream that is still in use.
                            if (task != null) {
                                task.cancel();
                            }
                            queueWritten();
                        }
                    }
                } finally {
                    // os is null if cancelWrite has already closed the stream.
                    if (os != null) {
                        os.close();
                    }
                }
            } catch (Throwable t) {
                // A throw after the deadline has passed, such as the one cancelWrite causes, is
                // reported as the -2 timeout; any other throw is reported as -1.
                queueError(timeSet != 0 && timeSet < System.currentTimeMillis() ?
                        -2 : -1, t.toString());
            }
        }

        /** {@inheritDoc} */
        public void seek(long offset, int whence) {
            throw new IllegalArgumentException("invalid operation on network socket");
        }

        /** {@inheritDoc} */
        public void shutdown(int how) {
            try {
                // Only streaming sockets support shutdown. Other types throw an
                // IllegalStateException, which is not caught here, and values of how other than 0
                // and 1 do nothing.
                switch (socketType) {
                    case TYPE_STREAMING:
                        switch (how) {
                            case 0:
                                synchronized (this) {
                                    // Set under this monitor to match openForReading. cancelRead
                                    // then tries to unblock the reader, and readPackets stops at
                                    // its next loop check.
                                    readDone = true;
                                }
                                owner.cancelRead(reader, is);
                                break;
                            case 1:
                                synchronized (writeQueue) {
                                    // Wakes the writer, which gets null, closes the output stream
                                    // and drops any buffers still queued.
                                    writeDone = true;
                                    writeQueue.notify();
                                }
                                break;
                        }
                        break;
                    default:
                        throw new IllegalStateException("not a socket");
                }
            } catch (IOException e) {
                queueError(-1, e.toString());
            }
        }

        /** {@inheritDoc} */
        public void size() {
            throw new IllegalArgumentException("invalid operation on network socket");
        }

        public void start() {
            // reader is set before the thread starts, so run() can recognise the reader thread.
            reader = new Thread(this, "NetReader-" + id);
            reader.start();
        }
        
        public String toString() {
            return "Socket" + hashCode();
        }        

        /** {@inheritDoc} */
        public void write(ByteSegment buffer, int timeoutMS) {
            // A timeout of 0 queues the buffer with no deadline of its own. Example: write A at
            // t=0 with 1000 ms sets the deadline to 1000; write B at t=200 with 2000 ms keeps
            // min(2200, 1000) = 1000.
            long timeSet = System.currentTimeMillis();
            synchronized (writeQueue) {
                if (timeoutMS != 0) {
                    timeSet += timeoutMS;
                    writeDeadline = writeDeadline != 0 ?
                            Math.min(timeSet, writeDeadline) : timeSet;
                }
                // push appends and the writer takes index 0, so the Stack is used first in, first
                // out.
                writeQueue.push(buffer);
                // A single notify is enough because only the one writer thread waits on this
                // monitor.
                writeQueue.notify();
            }
        }

        protected ByteSegment writerWaitForBuffer() throws InterruptedException {
            ByteSegment buf = null;
            synchronized (writeQueue) {
                // Returns null once the socket is closed or shut down for writing, even if buffers
                // are still queued.
                while (!closed && !writeDone && writeQueue.isEmpty()) {
                    writeQueue.wait();
                }
                if (!closed && !writeDone) {
                    buf = (ByteSegment)writeQueue.elementAt(0);
                    writeQueue.removeElementAt(0);
                }
            }
            
            return buf;
        }
    }
}
