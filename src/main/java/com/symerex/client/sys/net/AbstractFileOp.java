package com.symerex.client.sys.net;

import com.symerex.client.sys.ByteSegment;
import com.symerex.client.sys.Net;
import com.symerex.client.sys.Schedule;
import com.symerex.client.sys.util.Fifo;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An abstract base class for reading and writing the file system.
 * 
 */
public abstract class AbstractFileOp implements Net.Socket, Runnable {

    private static final boolean DEBUG = false;

    // The size of pieces that files are read into.

    private static final int BLOCK_SIZE = 2048;

    // File system operations to perform.

    static final int FILE_OP_DIR = 1;

    static final int FILE_OP_FILE = 2;

    static final int FILE_OP_ROOTS = 3;

    static final int FILE_OP_DELETE = 4;

    static final int FILE_OP_MKDIR = 5;

    static final int FILE_OP_DETAILS = 6;

    static final int FILE_OP_RMDIR = 7;

    // Request types queued for an open file.

    static final int OP_READ = 0;

    static final int OP_WRITE = 1;

    static final int OP_SEEK = 2;

    static final int OP_SIZE = 3;

    // File operation thread.

    private static boolean startedThreadPool = false;

    private static boolean done = false;

    /**
     * This queue's monitor also guards runningFileOps, and the pool thread waits on it.
     */
    private static Fifo fileOpsQueue = new Fifo();

    private static Vector runningFileOps = new Vector();

    // Maximum number of concurrently running file operations.

    private static final int MAX_FILE_OPERATIONS = 2;

    // Fields.

    private int count = 0;

    private final String filename;

    private final Net.Notification callback;

    /**
     * Guarded by this; null unless the op type is 2.
     */
    private Fifo queue;

    private final int opType;

    private final int mode;

    /**
     * Guarded by this; read through isClosed().
     */
    private boolean closed;

    private Thread worker;

    /**
     * Assigned on the worker thread and closed by close() on the caller's thread.
     */
    protected Object cxn;

    /**
     * Constructor.
     */
    public AbstractFileOp(int opType, String filename, int mode, Net.Notification callback) {
        this.opType = opType;
        this.filename = filename;
        this.callback = callback;
        this.mode = mode;

        // OP_SEEK and FILE_OP_FILE share the value 2, so only file opens get a request queue;
        // read(), seek(), size() and write() test the same value.
        if (opType == OP_SEEK) {
            queue = new Fifo();
        }

        // The first instance runs the shared pool loop in run() on this thread; later instances
        // only queue themselves.
        if (!startedThreadPool) {
            startedThreadPool = true;

            new Thread(this, "File").start();
        }

        // The constructor only queues the op; the worker starts once the pool finds a free slot.
        queueRequest(this);
    }

    /**
     * Block until there's a request or we're done.
     */
    private synchronized Object[] nextOp() throws InterruptedException {
        // Just return null if we're done.

        while (!isClosed() && queue.isEmpty()) {
            // Woken by read(), seek(), size(), write() or close(), each of which notifies under
            // this monitor.
            wait();
        }

        // Requests queued before close() are still returned and run; null comes back only once the
        // queue is closed and empty.
        return queue.isEmpty() ? null : (Object[]) queue.remove();
    }

    /**
     * Read from the file.
     */
    private void readWriteFile() throws IOException, InterruptedException {
        byte[] bytes = null;
        // Starting at BLOCK_SIZE forces a buffer to be allocated on the first read.
        int offset = BLOCK_SIZE;

        while (true) {
            Object[] op = nextOp();
            if (op == null) {
                return;
            }

            switch (((Integer) op[0]).intValue()) {
            case OP_READ:
                int count = ((Integer) op[1]).intValue();

                while (count > 0) {
                    if (offset >= BLOCK_SIZE) {
                        // A fresh buffer is allocated for each block and never reused, so bytes
                        // already handed to the callback are not overwritten by later reads. For
                        // example, read(3000) fills block one with 2048 bytes, then 952 bytes of
                        // block two; a following read(500) fills bytes 952 to 1451 of that same
                        // block.
                        bytes = new byte[BLOCK_SIZE];
                        offset = 0;
                    }

                    // Read *only* up to the requested number of bytes.

                    int bytesRead = read(cxn, bytes, offset, Math.min(count, BLOCK_SIZE - offset));
                    // A negative count means end of file; the rest of this request is dropped and
                    // end of data is signalled once.
                    if (bytesRead < 0) {
                        queueEndOfData();
                        // This leaves only the inner loop; the switch's break follows.
                        break;
                    } else if (bytesRead > 0) {

                        // Hand the packet to the callback.

                        Schedule.Task task = queuePacket(bytes, offset, bytesRead);

                        // Wait for the returned task to finish.

                        if (task != null) {
                            // Reading stalls until the callback's task finishes, so data is read
                            // no faster than it is consumed. An interrupt is printed and the wait
                            // continues.
                            synchronized (task) {
                                while (!task.isFinished()) {
                                    try {
                                        task.wait();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Hand the same packet to the callback again.

                            queuePacket(bytes, offset, bytesRead);
                        }

                        offset += bytesRead;
                        count -= bytesRead;

                        // End of data is signalled once for each read() request that is fully
                        // satisfied.
                        if (count <= 0) {
                            // Signal end of data once the requested count has been read.
                            queueEndOfData();
                        }
                    }
                }
                break;

            case OP_WRITE:
                // Write an entire ByteSegment.

                ByteSegment segment = (ByteSegment) op[1];
                write(cxn, segment.m_bytes, segment.m_offset, segment.m_length);
                queueWritten();
                break;

            case OP_SEEK:
                long position = ((Long) op[1]).longValue();
                queueSeeked(seek(cxn, position, ((Integer) op[2]).intValue()));
                break;

            case OP_SIZE:
                queueSize(getFileSize(cxn));
                break;
            }
        }
    }

    /**
     * Thread method for performing file system reads.
     */
    private void runWorker() {
        boolean dequeue = false;
        Throwable failure = null;

        try {
            switch (opType) {
            case FILE_OP_DIR:

                // Open the file system.

                cxn = openFileDirConnection(filename);

                // Unblock the caller of open() on the user's thread.

                synchronized (this) {
                    // Notified only after cxn is assigned, so a thread woken here sees the open
                    // connection.
                    notify();
                }

                // Enumerate the contents.

                Enumeration en = enumerateFileDirEntries(cxn);
                while (en.hasMoreElements()) {
                    // This shadows the field; the parent directory is still this.filename.
                    String filename = String.valueOf(en.nextElement());

                    // NB: toDirectoryName can return null.

                    String dir = toDirectoryName(this.filename, filename);
                    // A non-null result marks a directory and is reported under the returned name;
                    // otherwise the raw entry name is reported as a file.
                    if (dir != null) {
                        queueDirEntry(dir, true);
                    } else {
                        queueDirEntry(filename, false);
                    }
                }
                queueEndOfData();

                // Remove from work queue.

                dequeueRequest();
                return;

            case FILE_OP_FILE:

                // Open the file.

                if (mode == 1) {
                    cxn = openFileReadConnection(filename);
                } else {
                    cxn = openFileRWConnection(filename);
                }
                // A missing file yields an error callback rather than an exception, and the slot
                // is freed first.
                if (cxn == null) {
                    dequeueRequest();
                    queueError(-1, "file does not exist");
                    return;
                }

                // Seek or truncate, depending on the mode.

                if (mode == 4) {
                    // Mode 4 positions with whence 17 and mode 8 truncates, both before the open
                    // is signalled.
                    seek(cxn, 0, 17);
                } else if (mode == 8) {
                    truncate(cxn);
                }

                // Unblock the caller of open() on the user's thread.

                synchronized (this) {
                    notify();
                }

                // A file op is never dequeued on this path, so it holds a running slot until
                // close(); the streams are closed even if reading fails.
                try {
                    // Callback now that the file is open.

                    queueOpened();

                    // This is a long operation.

                    readWriteFile();
                } finally {
                    closeFileStreams(cxn);
                }
                return;

            case FILE_OP_ROOTS:
                String[] roots = enumerateRoots();
                // A null root list is treated as empty.
                for (int i = 0, c = (roots != null) ? roots.length : 0; i < c; i++) {
                    queueDirEntry(roots[i], true);
                }
                queueEndOfData();
                dequeueRequest();
                return;

            case FILE_OP_DELETE:
                delete(filename);
                queueRemoved();
                dequeueRequest();
                return;

            case FILE_OP_RMDIR:
                rmdir(filename);
                queueRemoved();
                dequeueRequest();
                return;

            case FILE_OP_DETAILS:
                // A null name opens the current directory.
                if (filename == null) {
                    cxn = openFileDirConnection(".");
                } else {
                    cxn = openFileDirConnection(filename);
                }

                // Unblock the caller of open() on the user's thread.

                synchronized (this) {
                    notify();
                }

                String[][] details = getDirDetails(cxn);

                // This calls the callback directly, so it fires even if the op is already closed.
                callback.onDetails(this, details);

                // The running slot is held until close(), or freed by the catch below on failure.
                closeDirConnection(cxn);
                // Nothing to remove from the queue.

                return;

            case FILE_OP_MKDIR:
                mkdir(filename);
                queueCreated();
                dequeueRequest();
                return;

            default:
                return;
            }
        } catch (Throwable t) {
            // An open file stays in the running list until it is closed.
            dequeue = opType != FILE_OP_FILE;
            failure = t;
        }

        // Strip our entry out of the queue, which will cleanup the thread in
        // this manager.

        if (dequeue) {
            dequeueRequest();
        }

        // After close() no error is reported, including failures caused by close() tearing down
        // the connection under the worker.
        if (!isClosed()) {
            queueError(-1, failure);
        }
    }

    /**
     * Called on the pool thread. Starts a worker thread for this operation.
     */
    private void start() {

        // Create a thread for this instance.
        worker = new Thread("FileOp-" + (++count)) {
            public void run() {
                runWorker();
            }
        };
        worker.start();
    }

    /**
     * Close the socket.
     */
    public void close() throws IOException {

        // Only the first close() marks, notifies and tears down; later calls return at once.
        synchronized (this) {
            if (isClosed()) {
                return;
            }

            // Mark.

            closed = true;

            // Unblock any callers.

            notify();
        }

        // The connection is closed outside the monitor, so isClosed() and the request methods
        // don't wait on teardown.
        try {

            // Close streams.

            if (cxn != null) {
                // Other operation types keep no connection to close here.
                switch (opType) {
                case FILE_OP_DIR:
                case FILE_OP_DETAILS:
                    closeDirConnection(cxn);
                    break;
                case FILE_OP_FILE:
                    closeFileConnection(cxn);
                    break;
                }
            }
        } finally {
            // Make sure this is freed from all queues.

            dequeueRequest();

            // Notify the client.

            queueClosed();
        }
    }

    protected abstract void closeDirConnection(Object cxn) throws IOException;

    protected abstract void closeFileConnection(Object cxn) throws IOException;

    protected abstract void closeFileStreams(Object cxn) throws IOException;

    /**
     * Delete the file or directory.
     */
    abstract void delete(String filename) throws IOException;

    /**
     * Called upon failure or completion of the operation.
     */
    public void dequeueRequest() {
        // Removal returns false if the op is already gone, so repeated calls are harmless and only
        // a real removal wakes the pool.
        synchronized (fileOpsQueue) {

            // Remove from work queue to free up thread.

            if (runningFileOps.removeElement(this)) {

                // Wake up waiting thread pools.

                fileOpsQueue.notifyAll();
            }
        }
    }

    protected abstract Enumeration enumerateFileDirEntries(Object cxn) throws IOException;

    protected abstract String[] enumerateRoots() throws IOException;

    protected abstract String[][] getDirDetails(Object cxn) throws IOException;

    protected abstract long getFileSize(Object cxn) throws IOException;

    public synchronized boolean isClosed() {
        return closed;
    }

    /**
     * Make the directory.
     */
    abstract void mkdir(String filename) throws IOException;

    protected abstract Object openFileDirConnection(String filename) throws IOException;

    protected abstract Object openFileRWConnection(String filename) throws IOException;

    protected abstract Object openFileReadConnection(String filename) throws IOException;

    protected void queueClosed() {
        // Unlike most queue methods, this fires even when closed, since close() sets the flag
        // before calling it.
        callback.onClosed(this);
    }

    protected void queueCreated() {
        callback.onCreated(this);
    }

    protected void queueDirEntry(String filename, boolean isDir) {
        if (!isClosed()) {
            if (isDir) {
                callback.onDirectory(this, filename);
            } else {
                callback.onFile(this, filename);
            }
        }
    }

    protected void queueEndOfData() {
        if (!isClosed()) {
            callback.onEndOfData(this);
        }
    }

    protected void queueError(int error, String message) {
        if (!isClosed()) {
            callback.onError(this, error, message);
        }
    }

    protected void queueError(int error, Throwable t) {
        queueError(error, t.toString());
    }

    protected void queueOpened() {
        if (!isClosed()) {
            callback.onOpened(this);
        }
    }

    protected Schedule.Task queuePacket(byte[] bytes, int offset, int length) {
        if (!isClosed()) {
            return callback.onPacket(this, bytes, offset, length);
        }
        return null;
    }

    protected void queueRemoved() {
        callback.onRemoved(this);
    }

    /**
     * Queue a new request.
     */
    public void queueRequest(AbstractFileOp op) {
        synchronized (fileOpsQueue) {
            boolean empty = fileOpsQueue.isEmpty();

            // Add to the back of the queue.

            fileOpsQueue.add(op);

            // We don't need to interrupt if something was already there so we
            // only notify
            // on this transition.

            if (empty) {
                // The pool also waits on this monitor when every slot is busy; dequeueRequest()
                // wakes it when a slot frees.
                fileOpsQueue.notifyAll();
            }
        }
    }

    protected void queueSeeked(long position) {
        if (!isClosed()) {
            callback.onSeeked(this, position);
        }
    }

    protected void queueSize(long size) {
        if (!isClosed()) {
            callback.onSize(this, size);
        }
    }

    protected void queueWritten() {
        if (!isClosed()) {
            callback.onWritten(this);
        }
    }

    protected abstract int read(Object cxn, byte[] bytes, int offset, int length)
            throws IOException;

    /**
     * Queue a read of up to count bytes. The data is delivered through the
     * callback.
     * 
     * @param count
     *            The number of bytes to read. count must not be negative.
     */
    public void read(int count) {
        if (opType != OP_SEEK) {
            throw new IllegalArgumentException("file not opened for reading");
        }
        // Zero is accepted and queues a request that reads nothing.
        if (count < 0) {
            throw new IllegalArgumentException("read: count must be postive");
        }
        synchronized (this) {
            queue.add(new Object[] { new Integer(OP_READ), new Integer(count) });
            notify();
        }
    }

    /**
     * Remove the directory.
     */
    abstract void rmdir(String filename) throws IOException;

    public void run() {
        while (!done) {
            AbstractFileOp op = null;

            synchronized (fileOpsQueue) {

                // Wait until there is a request and a free slot.

                if (fileOpsQueue.isEmpty() || runningFileOps.size() >= MAX_FILE_OPERATIONS) {
                    try {
                        fileOpsQueue.wait();
                        continue;
                    } catch (InterruptedException ie) {
                    }
                }
                // This runs only with a request present and fewer than MAX_FILE_OPERATIONS
                // running.
                op = (AbstractFileOp) fileOpsQueue.remove();

                // Add to running list so it can be killed.

                runningFileOps.addElement(op);
            }

            // This is performed on our thread.

            op.start();
        }
    }

    protected abstract long seek(Object cxn, long filePointer, int whence) throws IOException;

    /**
     * Seek to a specific position in the file relative to the whence parameter.
     * Callback will be called upon success/failure.
     * 
     * @param filePointer
     *            The position in the file to go to.
     * @param whence
     *            Seek from beggining, current or end.
     */
    public void seek(long filePointer, int whence) {
        if (opType != OP_SEEK) {
            throw new IllegalArgumentException("not seekable");
        }
        // whence must be 16, 17 or 18; anything else is rejected before queuing.
        if (whence != 16 && whence != 18
                && whence != 17) {
            throw new IllegalArgumentException("#3 :invalid mode");
        }
        synchronized (this) {
            queue.add(new Object[] { new Integer(OP_SEEK), new Long(filePointer),
                    new Integer(whence) });
            notify();
        }
    }

    public void shutdown(int how) {
        // This socket has no shutdown.
        throw new IllegalArgumentException("not a socket");
    }

    /**
     * size Used to get size of the file.
     */
    public void size() {
        if (opType != OP_SEEK) {
            throw new IllegalArgumentException("size on non-file");
        }
        synchronized (this) {
            queue.add(new Object[] { new Integer(OP_SIZE) });
            notify();
        }
    }

    protected abstract String toDirectoryName(String filename, String file) throws IOException;

    public String toString() {
        return "Socket" + hashCode();
    }

    protected abstract void truncate(Object cxn) throws IOException;

    /**
     * Queue a write of the whole ByteSegment. Callback will be called upon
     * success/failure.
     * 
     * @param segment
     *            The segment to write; it is queued, not copied.
     */
    public void write(ByteSegment segment, int offset) {
        // Modes with the low bit set, including read-only mode 1, cannot write.
        if (opType != OP_SEEK || (mode & 1) == 1) {
            throw new IllegalArgumentException("file not opened for writing");
        }
        synchronized (this) {
            queue.add(new Object[] { new Integer(OP_WRITE), segment });
            notify();
        }
    }

    protected abstract void write(Object cxn, byte[] bytes, int offset, int length)
            throws IOException;
}
