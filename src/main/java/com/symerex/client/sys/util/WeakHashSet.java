package com.symerex.client.sys.util;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Enumeration;

/**
 * A set of unique objects held through weak references, stored in
 * an open addressing hash table with linear probing. Entries whose
 * objects have been garbage collected are dropped when the table
 * is rehashed.
 */

public class WeakHashSet {
    private WeakReference [] slots;
    private int size;
    
    public WeakHashSet()
    {
	this(4);
    }

    public WeakHashSet(int sz)
    {
	// Twice the requested capacity. add keeps the table at most half full, so probing always
	// reaches a null slot and contains ends.
	slots = new WeakReference[sz<<1];
	size = 0;
    }

    private void rehash()
    {
	// Estimates live entries as size minus cleared references; stopping at zero keeps the count
	// from going negative.
	int new_sz = size;
	for (int s = 0; s < slots.length; ++s) {
	    WeakReference elem = slots[s];
	    if (elem != null && elem.get() == null) {
		if (--new_sz <= 0) {
		    break;
		}
	    }
	}

	// Twice the live count plus one, leaving room for the element being added: 3 live entries give
	// 8 slots.
	WeakReference [] new_slots = new WeakReference[(new_sz+1)<<1];
	Object elem;

	new_sz = 0;
	for (int s = 0; s < slots.length; ++s) {    
	    WeakReference wr = slots[s];
	    if (wr != null && (elem = wr.get()) != null) {
		// place into vector
		int slot = (elem.hashCode() & 0x7fffffff) % new_slots.length;

		// Only live references are counted, so size drops cleared ones.
		for (++new_sz; new_slots[slot] != null; slot = (slot + 1) % new_slots.length) {
		}
		new_slots[slot] = wr;
	    }
	}

	/*
	 * define the table as the new table
	 */
	slots = new_slots;
	size = new_sz;
    }

    public boolean add(Object elem)
    {
	WeakReference elem_ref;
	if (elem == null) {
	    throw new NullPointerException("add");
	}

	// Rehash once adding would make the table more than half full.
	if (((size + 1) << 1) > slots.length) {
	    rehash();
	}

	int slot = (elem.hashCode() & 0x7fffffff) % slots.length;
	int free = -1;

	while ((elem_ref = slots[slot]) != null) {
	    /* check against equality */
	    Object tmp = elem_ref.get();
	    // The same object is not added. An equal but distinct object replaces the stored one and
	    // returns true.
	    if (tmp == elem) {
		return false;
	    } else if (tmp == null) {
		/* remember the first cleared slot for reuse */
		if (free < 0) {
		    free = slot;
		}
	    } else if (elem.equals(tmp)) {
		/* replace an equal element */
		break;
	    }
	    ++slot;
	    slot %= slots.length;
	}

	// place in hash
	if (elem_ref == null) {
	    // size counts occupied slots, cleared references included, so reusing a slot leaves it
	    // unchanged.
	    if (free >= 0) {
		slot = free;
	    } else {
		++size;
	    }
	}
	slots[slot] = new WeakReference(elem);
	return true;
    }

    public Object choose()
    {
	if (size == 0) {
	    return null;
	}
	// size may still count cleared references, so the scan can find nothing.
	Object elem;
	for (int s = 0; s < slots.length; ++s) {
	    WeakReference wr = slots[s];
	    if (wr != null && (elem = wr.get()) != null) {
		return elem;
	    }
	}
	return null;
    }

    public boolean contains(Object elem)
    {
	if (elem == null) {
	    return false;
	}

	// search until null spot is found
	int slot = (elem.hashCode() & 0x7fffffff) % slots.length;
	for (;;) {
	    // if we get an empty slot it is not in hash table
	    WeakReference wr = slots[slot];
	    if (wr == null) {
		return false;
	    }
	    // A cleared reference yields null, which equals is expected to reject. It does not end the
	    // probe, so later entries stay reachable.
	    Object tmp;
	    // found if it is the same object or an equal one
	    if (elem == (tmp = wr.get()) || elem.equals(tmp)) {
		return true;
	    }
	    ++slot;
	    slot %= slots.length;
	}
    }

    public Enumeration elements()
    {
	// Shares the current array: adds without a rehash can show up, while a rehash detaches it.
	return new WeakHashSetEnumeration(slots);
    }

    int getArraySize() { return slots.length; }

    private static class WeakHashSetEnumeration implements Enumeration
    {
	final WeakReference [] slots;
	/**
	 * Strong reference to the upcoming element, so it cannot be collected between hasMoreElements
	 * and nextElement.
	 */
	Object next;
	int index;

	WeakHashSetEnumeration(WeakReference [] slots)
	{
	    this.slots = slots;
	    // this will set to the first spot forward if there is one
	    findNext(0);
	}

	private void findNext(int idx)
	{
	    if (idx < slots.length) {
		for (int i = idx; i < slots.length; ++i) {
		    WeakReference wr = slots[i];
		    Object elem;
		    // attempt to get ahold of it
		    if (wr != null && (elem = wr.get()) != null) {
			next = elem;
			index = i;
			return;
		    }
		}
	    }
	    // finished
	    next = null;
	    index = slots.length;
	}

	public boolean hasMoreElements()
	{
	    return next != null;
	}

	public Object nextElement()
	{
	    Object rc = next;
	    // move to next one
	    findNext(index + 1);
	    return rc;
	}
    }
}
