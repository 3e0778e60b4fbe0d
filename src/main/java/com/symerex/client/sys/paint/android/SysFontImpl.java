/*
 * Wraps an Android text Paint as a font whose style bits select bold, italic and underline. Its
 * text size is adjusted until a sample string's measured height matches the requested point size.
 * The last measured glyph bounds give ascent and descent, while the paint's integer font metrics
 * supply height, leading and the maximum extents.
 */
package com.symerex.client.sys.paint.android;

import android.graphics.Rect;
import android.graphics.Typeface;

import com.symerex.client.sys.Paint;

class SysFontImpl implements Paint.SysFont
{
	protected static Typeface findTypeface(String face, int style) {
		// Style bit 1 adds bold and bit 2 italic; bit 4, underline, is handled in the main
		// constructor.
		int astyle = 0;
		// bold
		if ((style & 1) != 0) {
			astyle |= Typeface.BOLD;
		}
		// italic
		if ((style & 2) != 0) {
			astyle |= Typeface.ITALIC;
		}

		Typeface t;
		// "monospace" maps to the built-in monospace family; any other name goes to
		// Typeface.create as a family name.
		if ("monospace".equals(face)) {
			t = Typeface.create(Typeface.MONOSPACE, astyle);
		} else {
			t = Typeface.create(face, astyle);
		}

		return t;
	}
	
	public SysFontImpl(String face, int rgb, int point, int style, float scaleX)
	{
		this(findTypeface(face, style), point, rgb, style);
		paint.setTextScaleX(scaleX);
	}

	public SysFontImpl(String face, int rgb, int point, int style)
	{
		this(findTypeface(face, style), point, rgb, style);
	}

	public SysFontImpl(Typeface font, int point, int rgb, int face) {

        // sanity check.
        if (point < 0) {
        	throw new IllegalArgumentException("invalid size");
        }		
		
		android.graphics.Paint p = new android.graphics.Paint(
				android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.SUBPIXEL_TEXT_FLAG);
		
        // underlined
        if ((face&4) != 0)
        	p.setUnderlineText(true);

        p.setTypeface(font);

        // XXX assert opaque.
        rgb = 0xff000000 ^ rgb;
        
        // The XOR above makes a colour with a zero top byte opaque, e.g. 0x00ff0000 becomes
        // 0xffff0000.
        p.setColor(rgb);

        Rect bounds = new Rect();

        // b/c there is no way to set precise font size, and we know what we want
        // on-screen, iterate until we get there.
        int desiredPoint = point;
        // Up to four tries move the size halfway toward the target: point 20 measuring 16 high
        // gives slop 4 and next size 22. The result is truncated, so a slop of 1 (20 + 0.5) leaves
        // the size unchanged. If the tries run out, the paint keeps the last size measured, not
        // the last one computed.
        for (int tries = 0; tries < 4; tries++) {
        	p.setTextSize(desiredPoint);

	        // measure the height of a representative string. 
	        p.getTextBounds(CANONICAL_SIZE_STRING, 0, CANONICAL_SIZE_STRING.length(), bounds);
	
	        int bh = bounds.bottom-bounds.top;
	        int slop = point - bh;
	        
	        if (bh == point) {
	        	break;
	        }
	        
	        // convergence.
	        desiredPoint = (int)(desiredPoint + slop * 0.5f);
        }

        // bounds.top is negative for glyphs above the baseline, so ascent is stored as a positive
        // distance.
        this.ascent = -bounds.top; // pull abover baseline (up, hence negative value).
        this.descent = bounds.bottom;  // measured below baseline.

        this.paint = p;
        // Read after the size loop, so the metrics match the final text size.
        this.metrics = paint.getFontMetricsInt();
	}

    public int charWidth(char ch) {
        return (int)paint.measureText(String.valueOf(ch));
    }
    
    public int ascent() {
        return ascent; // pull abover baseline (up, hence negative value).
    }

    public int height() {
        return metrics.descent - metrics.ascent + metrics.leading;
    }

    public int leading() {
    	return metrics.leading;
    }

    public int maxAscent() {
    	return -metrics.top;
    }

    public int descent() {
        return descent;
    }

    public int maxDescent() {
    	return metrics.bottom;
    }

    public int stringWidth(String str, final int offs, final int count)
	{
    	int width = 0;
    	
    	final int maxRun = 256;

    	if (count <= maxRun) {
    		// One run is truncated once. Longer strings go in runs of at most 256, e.g. 600 chars
    		// as 256, 256 and 88, with the running sum truncated to int after each run.
    		width = (int)(paint.measureText(str, offs, offs+count));
    	} else {
    		// measure in runs of at most maxRun chars.
    		final int end = offs + count;
    		int start = offs;
    		while (start < end) {
    			final int run = (end - start > maxRun) ? maxRun : (end - start);
    			
    			width += paint.measureText(str, start, start + run);
    			
    			start += run;
    		}
    	}
    	
    	return width;
    }

    final int ascent;
    final int descent;
    
    final android.graphics.Paint paint;
    final android.graphics.Paint.FontMetricsInt metrics;
    
    private static final String CANONICAL_SIZE_STRING = "ghjk";
}
