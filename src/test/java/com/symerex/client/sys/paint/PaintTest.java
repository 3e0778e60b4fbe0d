package com.symerex.client.sys.paint;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;

import com.symerex.client.sys.Paint;
import com.symerex.client.sys.paint.android.AndroidPaint;
import com.symerex.client.sys.task.BasicSchedule;
import com.symerex.client.sys.util.RingLog;

/** BasePaint's op tree: the rectangles it repaints as a value animates, and where it renders. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintTest {
    /** The schedule's app time, set by the test, is the clock of the animation. */
    private int now = 1000;

    @Test
    public void animatedOpRepaintsWhereItWasAndIsAndRendersTranslatedAndClipped() {
	BasicSchedule clock = new BasicSchedule(new RingLog(false), null) {
	    public int apptime() {
		return now;
	    }
	};
	AndroidPaint paint = new AndroidPaint(new RingLog(false), clock);
	final List<Rect> repaints = new ArrayList<Rect>();
	BaseDrawable surface = new BaseDrawable(new BaseDrawable.ScreenImpl() {
	    public void invokeLater(Runnable r) {
	    }

	    public void mobiRequestRepaint(int x, int y, int w, int h) {
		repaints.add(new Rect(x, y, x + w, y + h));
	    }

	    public void mobiSetBaseScreen(BaseScreen screen) {
	    }

	    public void mobiMakeCurrent() {
	    }
	});
	surface.setSize(200, 120);

	// list{ blue 10x10 at 0,0, trans(clip(red 20x20 at x = var, 5, 5, 60, 30), 100, 50) }
	Paint.Param x = paint.var(0);
	Paint.PaintOp moving = paint.varop(paint.fill(0xff0000, 0, 0, 20, 20), new int[] { 0 }, new Paint.Param[] { x }, 1);
	Vector<Paint.PaintOp> ops = new Vector<Paint.PaintOp>();
	ops.add(paint.fill(0x0000ff, 0, 0, 10, 10));
	ops.add(paint.translate(paint.clip(moving, 5, 5, 60, 30), 100, 50));
	Paint.PaintOp root = paint.list(ops);
	surface.setRoot(root);
	// x goes from 0 to 40 in 1000 ms from now.
	paint.setvars(new Paint.Param[] { x }, new Paint.Value[] { paint.bezier(0, new int[][] { { 1000, 40 } }) });

	// The first pass after setvars repaints everything; once painted, a later pass repaints
	// where the op was (x 20) and where it is (x 30), inside the clip: (120,55)-(150,70).
	paint.animateStep(1500, 1500, surface, null);
	surface.beginPainting(new Rect(0, 0, 200, 120));
	surface.endPainting();
	paint.animateStep(1750, 1500, surface, null);
	assertEquals(2, repaints.size());
	assertEquals(new Rect(0, 0, 200, 120), repaints.get(0));
	assertEquals(new Rect(120, 55, 150, 70), repaints.get(1));

	Paint.Buffer buffer = paint.newbuffer(200, 120);
	buffer.render(root);
	Bitmap b = (Bitmap) ((ImgPaintOp) buffer.toImage()).image;
	int red = 0xffff0000, blue = 0xff0000ff, black = 0xff000000;
	assertEquals(blue, b.getPixel(9, 9));
	assertEquals(black, b.getPixel(10, 10));
	assertEquals(red, b.getPixel(130, 55));
	assertEquals(red, b.getPixel(149, 69));
	assertEquals(black, b.getPixel(129, 60));
	assertEquals(black, b.getPixel(150, 60));
	assertEquals(black, b.getPixel(140, 54)); // the op reaches y 50, the clip starts at 55
	assertEquals(black, b.getPixel(140, 70));
    }
}
