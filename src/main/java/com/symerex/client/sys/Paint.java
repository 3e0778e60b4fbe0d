package com.symerex.client.sys;

import com.symerex.client.sys.paint.MetadataValue;
import com.symerex.client.sys.paint.PaintContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Builds trees of paint ops. Values attached through var() and setvars() animate their
 * attributes over time.
 */
public interface Paint
{
    public interface PaintOp
    {
        public void paint(PaintContext ctx);
    }

    /** A variable slot whose Value may change over time. */
    public interface Param
    {
        public Value get();

        public void set(Value val);
    }

    /** A value over time: init starts it from the value it replaces. */
    public interface Value
    {
        public void init(Value prev, int t);

        /** Returns true while the value is still changing. */
        public boolean update(int t);

        public int value();

        public int velocity();
    }

    public interface SysFont
    {
        public int stringWidth(String str, int offs, int count);

        public int height();

        public int ascent();

        public int descent();
    }

    /** An offscreen image that paint ops can be rendered into. */
    public interface Buffer
    {
        public void render(PaintOp op);

        public PaintOp toImage();
    }

    public interface DecodeCallback
    {
        /** img is null when decoding failed. */
        public void onDecode(Object img, int width, int height);
    }

    public MetadataValue fill(int rgb, int x, int y, int w, int h);

    public MetadataValue image(Object image);

    public MetadataValue translate(PaintOp op, int dx, int dy);

    public MetadataValue clip(PaintOp op, int x, int y, int w, int h);

    public MetadataValue list(Vector paintOps);

    public MetadataValue text(SysFont font, String string, int x, int y, int start, int count);

    public PaintOp glyph(PaintOp op, int sx, int sy, int dx, int dy, int dw, int dh, int ax, int ay);

    public PaintOp video(int x, int y, int w, int h);

    public PaintOp tile(PaintOp op, int tileW, int tileH, int offX, int offY);

    public PaintOp ninepatch(PaintOp op, int xb, int yb, int sw, int sh, int dw, int dh, int flags);

    public PaintOp varop(MetadataValue value, int[] occurrences, Param[] vars, int length);

    public Param var(int value);

    public Value constant(int value);

    public Value bezier(int flags, int[][] spline);

    public int[] getvars(Param[] params);

    public void setvars(Param[] params, Value[] vals);

    public SysFont font(String face, int rgb, int size, int style);

    public SysFont font(String face, int rgb, int size, int style, float scaleX);

    public Buffer newbuffer(int width, int height);

    public Object loadImage(InputStream is) throws IOException;

    public int getImageWidth(Object image);

    public int getImageHeight(Object image);

    public void decode(byte[] b, int off, int len, DecodeCallback callback);
}
