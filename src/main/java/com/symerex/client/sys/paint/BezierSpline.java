package com.symerex.client.sys.paint;

import com.symerex.client.sys.Paint;

/**
 * Animated value following a chain of Bezier segments. Each segment is {duration, x...}: 2 entries
 * is linear, 3 quadratic, 4 cubic. Each segment starts at the previous segment's end value.
 */
public class BezierSpline implements Paint.Value {
	// Flags
	public static final int CVEL = 2;  // Continuous velocity
	public static final int LOOP = 1;  // Loop spline when it ends

	// Basic parameters -- public read-only
	public final boolean loop;
    public final boolean cvel;
    public final int[][] spline;

	// Private
	private final int nseg;    // Size of spline
	private int dtloop;        // Duration of one loop through spline
	private int tend;          // End time of spline (MAX_VALUE if looping)
	private int iseg;          // Index of current [t0,t1] segment.

	// Derived from [t0,t1] time span
	private int t0;            // Start of time span
	private int t1;            // End of time span
	private int x0;            // Start point of Bezier segment
	private int xa;            // First control point
	private int xb;            // Second control point
	private int x1;            // End point of Bezier segment
	private int order;         // Length of effective segment
	private int xend;          // Value at end of last segment

	// Return state
	private int t;             // Last update time
	private int x;             // Computed x position


	public BezierSpline(int flags, int[][] spline) {
		// An empty spline becomes one null segment, which validate turns into a zero-length linear
		// segment.
		if (spline.length <= 0) {
    		spline = new int[1][];
		}
		loop = (flags & LOOP) != 0;
		cvel = (flags & CVEL) != 0;
		this.spline = spline;
    		nseg = spline.length;
    		dtloop = 0;

		// Validate the segments
		for (int i = 0; i < nseg; i++) {
	    		spline[i] = validate(spline[i]);

	    		// Accumulate loop length
	    		dtloop += spline[i][0];
		}
		// Value held once a non-looping spline has run out.
		xend = spline[nseg - 1][spline[nseg - 1].length - 1];
    }

	private void loadseg(int i, int x0) {
		int[] seg = spline[i];

    		// Set up current segment data
    		this.iseg = i;
    		// t1 must still hold the previous segment's end here, since the new segment starts
    		// where the last one stopped.
    		this.t0 = t1;
    		this.x0 = x0;
    		this.t1 = t0 + seg[0];
    		switch (order = seg.length) {
    		case 3:  // Quadratic
	    		xa = seg[1];
	    		x1 = seg[2];
	    		break;
    		case 4:  // Cubic
	    		xa = seg[1];
	    		xb = seg[2];
	    		x1 = seg[3];
	    		break;
    		default: // Linear
	    		x1 = seg[1];
	    		break;
		}
	}

	/**
	 * Linear interpolation for t in 0..dur.
	 */
	private int order2(long t, int dur, int x0, int x1) {
		return (int)(x0 + (x1 - x0)*t/dur);
	}
    
	/**
	 * Quadratic Bezier in polynomial form, x0 + 2(x1-x0)s + (x2-2x1+x0)s² with s = t/dur, scaled
	 * by dur² so it stays in integers.
	 */
	private int order3(long t, int dur, int x0, int x1, int x2) {
		return (int)
		(x0 + ((x1 - x0)*2L*dur + (x2 - x1*2 + x0)*t)*t/((long)dur*dur));
	}
    
	/**
	 * Cubic Bezier, x0 + 3(x1-x0)s + 3(x2-2x1+x0)s² + (x3-3x2+3x1-x0)s³ with s = t/dur, divided by
	 * dur³ once at the end.
	 */
	private int order4(long t, int dur, int x0, int x1, int x2, int x3) {
		long dur2 = (long)dur*dur;
    	long dur3 = dur2*dur;
		return (int)
		(((x1 - x0)*3*dur2 + ((x2 - x1*2 + x0)*3*dur
							  + (x3 - (x2 - x1)*3 -x0)*t)*t)*t/dur3
		 + x0);
	}

    /**
   	 * Validate a spline segment -- called from the constructor.  The first
   	 * entry is a duration, and the 1-3 following entries are x values of
   	 * a Bezier curve.
   	 */
	private int[] validate(int[] c) {
		if (c == null) {
            c = new int[2];
		} else {
            // Lengths outside 2..4 are padded with zeros or cut. For example, {100} becomes {100,
            // 0}, and a 5-entry array keeps its first 4.
            if (c.length < 2 || c.length > 4) {
		int[] c1 = new int[Math.max(2, Math.min(4, c.length))];
		System.arraycopy(c, 0, c1, 0, Math.min(c1.length, c.length));
		c = c1;
	    }
	    // Negative durations are clamped to 0.
	    c[0] = Math.max(c[0], 0);
		}
		return c;
	}

	public void init(Paint.Value v, int t) {
            this.t1 = t;
            // A looping spline never ends; otherwise it ends one full pass after the start time.
            this.tend = loop ? Integer.MAX_VALUE : t1 + dtloop;
            // The spline starts from v's current value at time t.
            v.update(t1);
            this.x = v.value();
            loadseg(0, x);
            if (cvel) {
        	// With CVEL the first control point follows v's velocity (per 1000 time units), since
        	// a degree-n Bezier starts with slope n(xa-x0)/dur.
        	xa = x + (int)((long)v.velocity()*(t1 - t0)/
        		       ((order - 1)*1000));
        	}
        }

    public boolean update(int t) {
            boolean changed = true;
            if (this.t >= tend) {
	        // Leave values at end of last iteration
                changed = false;
        	} else if (!(this.t < t)) {
	        // No update needed.
                    
        	} else if (((this.t = t) >= tend)) {
	        // Past end of spline: return last x value.
                this.x = this.xend;
        	} else {
                    // Find current segment.
                    if (t >= t1) {
                        if (t >= t1 + dtloop) {
                            // Skips whole loops at once. For example, with dtloop 300, t1 100 and
                            // t 1000, t1 advances by 900 to 1000.
                            t1 += (t - t1)/dtloop*dtloop;
                        }
                        int i = 0;
                        // Walks forward at most one full loop to find the segment containing t,
                        // adding each passed duration to t1.
                        for (int j = 1; j <= nseg; j++) {
                            i = (iseg + j) % nseg;
                            int dt = spline[i][0];
                            if (t1 + dt > t) { break; }
                            t1 += dt;
                        }
                        // The new segment starts at the end value of the segment before it.
                        int[] seg = spline[(i + nseg - 1) % nseg];
                        loadseg(i, seg[seg.length - 1]);
                    }
                    // For a zero-length segment, x keeps its previous value.
                    if (t1 == t0) { /* 0 duration */ }
                    else switch (order) {
                        case 3:
                            x = order3(t - t0, t1 - t0, x0, xa, x1);
                            break;
                        case 4:
                            x = order4(t - t0, t1 - t0, x0, xa, xb, x1);
                            break;
                        default:
                            x = order2(t - t0, t1 - t0, x0, x1);
                            break;
                    }
                }
        	return changed;
    }

    public int value() { return x; }

    int value(int t) { update(t); return value(); }

    /**
     * Slope of the current segment at the last update time, in units per 1000 time units.
     */
    public int velocity() {
        int dt = t1 - t0, vel;
        if (t >= tend || dt == 0) { vel = 0; }
        else switch (order) {
        case 3:
            // The derivative of a quadratic is 2/dur times a linear blend of the control-point
            // differences.
            vel = (int)(order2(t - t0, dt, xa - x0, x1 - xa)*2000L/dt);
            break;
        case 4:
            vel = (int)(order3(t - t0, dt, xa - x0, xb - xa, x1 - xb)*3000L/dt);
            break;
        default:
            vel = (int)((x1 - x0)*1000L/dt);
            break;
        }
        return vel;
    }
    
}
