package com.symerex.client.sys;

public interface Drawable
{
    public int getWidth();

    public int getHeight();

    public void setRoot(Paint.PaintOp root);
}
