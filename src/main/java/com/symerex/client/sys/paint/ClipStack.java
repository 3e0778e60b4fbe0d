/*
 * Fixed stack of 64 preallocated clip rectangles. init resets it to the window rectangle, each
 * push stores the intersection of the current top with a new rectangle, and pop steps back one
 * level.
 */
package com.symerex.client.sys.paint;

public class ClipStack {
	public static final int CLIP_STACK_SIZE = 64;
	Rect[] stack = null;
	int top;

	public ClipStack() {
	    stack = new Rect[CLIP_STACK_SIZE];
	    top = 0;
	    for(int i = 0; i < CLIP_STACK_SIZE; i++) {
	    	stack[i] = new Rect();
	    }
	}
	
	public Rect init(int winx, int winy, int winw, int winh) {
		top = 0;
		stack[top].left = winx;
		stack[top].top = winy;
		stack[top].right = winx+winw;
		stack[top].bottom = winy+winh;
		return stack[0];
	}
	
	public Rect pop() {
		// Returns the entry being removed. At level zero it returns the base entry and leaves top
		// unchanged.
		return (top > 0 ? stack[top--] : stack[0]);
	}
	
	public boolean pushIntersectXYWH(int minx, int miny,
	                                                int width, int height) {
		// No room left for another entry above the current top
		if(top >= CLIP_STACK_SIZE - 1) {
			return false;
		}
		Rect clip = stack[top];
		// top advances whatever setIntersectXYWH returns; only the full-stack case leaves it
		// unchanged.
		return stack[++top].setIntersectXYWH(clip, minx, miny, width, height);
	}

	public Rect top() {
		return stack[top];
	}
}
