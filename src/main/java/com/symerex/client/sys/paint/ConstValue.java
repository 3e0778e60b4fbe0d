/*
 * Paint value holding a fixed integer. init and update ignore time, update always reports no
 * change, and velocity is zero.
 */
package com.symerex.client.sys.paint;

import com.symerex.client.sys.Paint;

public class ConstValue implements Paint.Value {
    public final int v;

    public ConstValue(int v) { this.v = v; }
    public void init(Paint.Value v, int t) {}
    public boolean update(int t) { return false; }
    public int value() { return v; }
    public int velocity() { return 0; }
}
