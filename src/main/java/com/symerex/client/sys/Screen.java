package com.symerex.client.sys;

/**
 * A display that paints a tree of paint ops.
 * configure flags: 1 landscape, 2 portrait, 3 auto orientation, 4 normal, 8 full screen,
 * 16 show keyboard, 32 hide keyboard. It returns 0 on success, -1 if not implemented,
 * -2 if the orientation and -3 if the mode is not implemented.
 */
public interface Screen extends Drawable
{
    public int configure(int flags, Paint.PaintOp newRoot);

    /** {completed, current} frame counts. */
    public int[] frames();
}
