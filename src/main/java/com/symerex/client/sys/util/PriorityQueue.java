package com.symerex.client.sys.util;

/**
 * A priority queue that uses a long data type as a priority
 * more efficient than using Long objects.
 *
 * Elements are kept sorted in an array so insertion is O(n);
 * the position is found by binary search. The smallest priority
 * is removed first, and elements of equal priority are removed
 * in insertion order.
 */
public class PriorityQueue
{
    public static final int MIN_CAPACITY = 10;

    static class Ele {
	Object object;
	long priority;
    }

    /**
     * Fifo's array is used directly: entries in [next, limit) are Ele sorted by ascending
     * priority.
     */
    private final Fifo fifo = new Fifo();
    
    /**
     * insert an object into the queue at its prioritized
     * location.
     *
     * @param priority a non-negative priority
     * @param object the object to be inserted
     * 
     * @return the insertion point
     */
    public int insert(long priority, Object object) {
	// binary search
	int lim, nxt;// [nxt, lim]
	Ele ele;

	/*
	 * make room for one more element
	 */
	if (fifo.limit >= fifo.contents.length) {
	    // The arraycopy below shifts entries right by one, so a free slot is needed at limit.
	    fifo.shuffle();
	}
	
	for (nxt = fifo.next, lim = fifo.limit; nxt < lim; ) {
	    // Searches [nxt, lim). Using >= moves past equal priorities, so ties keep insertion order.
	    // With 1,2,2,5 and a new 2, the insertion point is index 3.
	    int focus = (nxt + lim - 1) >> 1;
	    if (priority >= ((Ele) fifo.contents[focus]).priority) {
		nxt = focus + 1;
	    }
	    else {
		lim = focus;
	    }

	}
	/*
	 * at this point nxt == lim, which is the insertion point after
	 * all elements with a priority not greater than this one.
	 *
	 * shuffle elements over in one segment memory copy
	 */
	System.arraycopy(fifo.contents, nxt, fifo.contents, nxt+1, (fifo.limit-nxt));
	
	ele = new Ele();
	ele.object = object;
	ele.priority = priority;
	fifo.contents[nxt] = ele;
	
	++fifo.limit;

	// Relative to the head: 0 means the new object is now first.
	return nxt - fifo.next;	// queue index
    }

    /**
     * easy check to see if the queue is empty
     *
     * @return true if queue is empty, none even waiting for later
     */
    public boolean isEmpty()
    {
	return fifo.isEmpty();
    }


    /**
     * get the first task without removing it from the queue
     *
     * @return the priority of the first task or -1 if the queue is empty
     */
    public long peekPriority()
    {
	if (fifo.limit <= fifo.next) {
	    // -1 cannot clash with a real priority only while priorities stay non-negative.
	    return -1;
	}

	return ((Ele) fifo.contents[fifo.next]).priority;
    }

    public Object remove() 
    {
	Ele ele = (Ele) fifo.remove();
	return ele != null ? ele.object : null;
    }
    
    public String toString()
    {
	// count the elements whose priority time has already passed
	int ready = 0, count = fifo.size();
	// Priorities are read here as millisecond times; the scan stops at the first future one
	// because entries are sorted.
	long now = System.currentTimeMillis();
	int i = fifo.next;
	
	for (; i < fifo.limit; ++i) {
	    if (((Ele) fifo.contents[i]).priority <= now) {
		++ready;
	    }
	    else {
		break;
	    }
	}

	return ("size: " + count
		+ " ready: " + ready
		+ ((count > 0 && ready == 0)
		   ? (" next: " + (peekPriority() - now))
		   : ""));
    }
}
