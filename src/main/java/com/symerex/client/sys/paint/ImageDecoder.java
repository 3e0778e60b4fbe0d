/*
 * Background thread that decodes queued image bytes one task at a time through BasePaint and hands
 * each result to its callback. queue is called from other threads and adds a task under this
 * object's lock. run removes tasks under the same lock but decodes and calls back outside it, so
 * callers are not blocked meanwhile. Registration with paint.schedule.atExit makes call set done
 * and wake the thread, which then leaves its loop; tasks still queued at that point are not
 * delivered.
 */
package com.symerex.client.sys.paint;

import com.symerex.client.sys.Callback;
import com.symerex.client.sys.Paint;
import com.symerex.client.sys.util.Fifo;

import java.io.ByteArrayInputStream;

/** Simple base paint image decoder running on its own thread. */
public class ImageDecoder extends Thread implements Callback {
    /**
     * FIFO of ImageDecodeTask, guarded by this object's lock.
     */
    protected final Fifo queue = new Fifo();

    private boolean done = false;
    private final BasePaint paint;

    public ImageDecoder(BasePaint paint) {
        super("ImageDecoder");
        this.paint = paint;
        paint.schedule.atExit(this, null, null);
        start();
    }

    public void call(Object[] args) {
        synchronized(this) {
            done = true;
            notifyAll();
        }
    }

    public synchronized void queue(byte[] bytes, int offset, int length,
                                   Paint.DecodeCallback callback) {
        ImageDecodeTask task = new ImageDecodeTask(bytes, offset, length, callback);
        // Only the empty-to-nonempty change needs a notify, since the thread waits only when the
        // queue is empty.
        boolean wake = queue.isEmpty();
        queue.add(task);
        if (wake) { notifyAll(); }
    }

    public void run() {
        while (!done) {
            ImageDecodeTask task;
            int width = 0;
            int height = 0;
            Object ibm = null;
            synchronized(this) {
                if (queue.isEmpty()) {
                    // done is rechecked under the lock so a shutdown signalled before wait is not
                    // missed. continue re-tests the loop condition after a wake-up or
                    // interruption.
                    try { if (!done) { wait(); } } catch (InterruptedException exn) {}
                    continue;
                } else {
                    task = (ImageDecodeTask)queue.remove();
                }
            }
            try {
                ibm = paint.loadImage
                        (new ByteArrayInputStream(task.bytes, task.offset, task.length));
                width = paint.getImageWidth(ibm);
                height = paint.getImageHeight(ibm);
            } catch (Exception exn) {
                // Report the failure to the callback as a null image
                ibm = null;
                // height needs no reset: it is assigned last, so it is still 0 whenever an
                // exception is caught.
                width = 0;
            }
            try {
                // Callback exceptions are swallowed so one failing callback does not end the
                // decoder thread.
                task.callback.onDecode(ibm, width, height);
            } catch (Exception e) {}
        }
    }

    /**
     * Data class that holds information about a request to decode
     * an image.
     */
    public class ImageDecodeTask {
		public byte [] bytes;
		public int offset;
		public int length;
        public Paint.DecodeCallback callback;

        public ImageDecodeTask(byte[] bytes, int offset, int length,
                          Paint.DecodeCallback callback) {
            this.bytes = bytes;
            this.offset = offset;
            this.length = length;
            this.callback = callback;
        }
    }
}
