package com.symerex.client.sys.paint;

/**
 * Marks the rectangle where video is shown.
 */
public class VideoPaintOp extends RectValue {
	public VideoPaintOp(int x, int y, int w, int h) {
		super(x, y, w, h);
	}

	public void paint(PaintContext ctx) {
		ctx.renderVideo(x, y, w, h);
	}
}
