package com.symerex.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.symerex.client.sys.paint.PaintContext;
import com.symerex.client.sys.paint.android.AndroidPaintContext;

import java.lang.reflect.Method;

/**
 * PaintOpLayerView is used to paint the specified layer
 * it will be used  in AndroidScreen to painting the layers 
 *
 */


public class PaintOpLayerView extends View {
    protected int layer;

    public PaintOpLayerView(Context ctx, int layer) {
        super(ctx);

        // Layer views never take focus, so input stays with other views.
        setFocusable(false);
        setFocusableInTouchMode(false);

        try {
            // Looked up by reflection. If the call fails, the exception is ignored and the view
            // keeps its default layer type.
            Method m = getClass().getMethod("setLayerType", int.class, Paint.class);
            int LAYER_TYPE_HARDWARE = 2;
            m.invoke(this, LAYER_TYPE_HARDWARE, null);      
        } catch (Exception e) {}

        this.layer = layer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The parent must be an AndroidScreen, otherwise the cast throws.
        AndroidScreen screen = ((AndroidScreen)getParent());
        
        com.symerex.client.sys.Paint.PaintOp root =  screen.paintingRoot;

        PaintContext pc = new AndroidPaintContext(screen, canvas, layer, screen.getLayerCount());

        try {
            root.paint(pc);

        } finally {
            // If a custom user PaintOp threw an exception, we still want to clean up our resources
            pc.finished();
        }
    }

    /**
     * Does not trigger a redraw. The new layer is used on the next onDraw.
     */
    public void setLayer(int layer) {
        this.layer = layer;
    }
}
