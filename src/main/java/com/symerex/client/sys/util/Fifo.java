package com.symerex.client.sys.util;

/**
 * A first-in first-out queue backed by an array that grows when
 * nearly full and shrinks when empty.
 *
 * There is no support for inserting elements other than by
 * appending them.
 */
public class Fifo
{
    /**
     * capacity when first created and the smallest capacity the
     * array is shrunk to.
     */
    public static final int MIN_CAPACITY = 32;

    /**
     * Live elements occupy [next, limit); every other slot is null.
     */
    Object [] contents = new Object[MIN_CAPACITY];
    // next is the next index to return
    int next = 0;
    // limit is one beyond the end, where to append next
    // this makes it easy and cheaper to tell when the fifo is empty
    // and to get the size.
    int limit = 0;

    /**
     * appends a new object to the fifo
     *
     * @param object the object being added
     */
    public void add(Object object) {
	final Object [] c = contents;
	int lim = limit;
	
	if (lim < c.length) {
	    c[lim] = object;
	    limit = lim + 1;
	}
	else {
	    // shuffle always leaves a free slot at limit, so the retry stores the object without
	    // recursing again.
	    shuffle();
	    add(object);
	}
    }

    public boolean isEmpty() {
	return next == limit;
    }

    /**
     * distinguishing between an empty queue or having placed a
     * null object on the queue is the responsibility of the caller.
     * We treat null as the empty queue.
     *
     * @return null if queue is empty otherwise the remove object
     */
    public Object remove() {
	int lim = limit, nxt = next;
	if (lim > nxt) {
	    final Object [] c = contents;
	    Object rc = c[nxt];
	    // Clear the slot so the queue doesn't keep the object reachable.
	    c[nxt] = null;
	    ++nxt;
	    next = nxt;
	    return rc;
	}
	return null;
    }

    /**
     * make more room for elements by removing elements not used
     * and either expanding the capacity or shrinking it
     * while moving the elements in use to the front of the array.
     */
    void shuffle() {
	final Object [] c = contents;
	final int mxt, end, lng;
	int nxt = next;
	
	lng = c.length;
	end = limit;

	/*
	 * make queue expand when near full, compact it otherwise,
	 * and shrink it when empty and above the minimum capacity
	 */
	if (end - nxt >= lng - (lng >>> 3)) { 
	    // Reached when at least 7/8 of the slots are live, e.g. 28 of 32; capacity doubles.
	    final Object [] nc = new Object[lng << 1];
	    System.arraycopy(c, nxt, nc, 0, mxt = end - nxt);

	    contents = nc;
	}
	else if (end > nxt) {
	    System.arraycopy(c, nxt, c, 0, mxt = end - nxt);

	    // Slots in [mxt, nxt) were already nulled by remove, so clearing starts at the larger
	    // index to drop stale copies of moved elements.
	    if (nxt <= mxt) {
		nxt = mxt;
	    }
	    
	    for (; nxt < lng; ++nxt) {
		c[nxt] = null;
	    }
	}
	else if (lng > MIN_CAPACITY) {
	    // Empty: halve once per call, e.g. 128 to 64, never below MIN_CAPACITY.
	    contents = new Object[lng >>> 1];
	    mxt = 0;
	}
	else {
	    mxt = 0;
	}

	next = 0;
	limit = mxt;
    }

    public int size() {
	return limit - next;
    }

}
