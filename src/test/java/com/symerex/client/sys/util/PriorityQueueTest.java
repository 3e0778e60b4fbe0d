package com.symerex.client.sys.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PriorityQueueTest {
    /** The schedule runs tasks by this order: lowest priority first, ties in insertion order. */
    @Test
    public void removesByPriorityThenInsertionOrderPastItsCapacity() {
	PriorityQueue q = new PriorityQueue();
	int n = PriorityQueue.MIN_CAPACITY * 3;
	for (int i = 0; i < n; i++) {
	    q.insert((i * 7) % 5, Integer.valueOf(i));
	}
	assertEquals(0, q.insert(-1, "first"));
	assertEquals("first", q.remove());
	long last = -1;
	int lastIndex = -1;
	for (int i = 0; i < n; i++) {
	    long p = q.peekPriority();
	    int index = (Integer) q.remove();
	    assertEquals((index * 7) % 5, p);
	    assertTrue(p > last || (p == last && index > lastIndex));
	    last = p;
	    lastIndex = index;
	}
	assertTrue(q.isEmpty());
	assertEquals(-1, q.peekPriority());
    }
}
