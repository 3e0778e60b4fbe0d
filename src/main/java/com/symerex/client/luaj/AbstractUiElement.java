/*
 * A base UI element whose default setters report no change by returning false and whose getters
 * return fixed values (no text, unchecked, hidden, range 0 to 100, position 0), so subclasses
 * override only what they support. getProperty and setProperty turn numeric attribute ids into
 * calls on those accessors and convert loosely typed values on the way in. The handle methods pass
 * user events to the UiDelegate, and the percentage methods convert between a position and its
 * share of the min to max range.
 */
package com.symerex.client.luaj;

import com.symerex.client.ui.UiDelegate;
import com.symerex.client.ui.UiElement;

import java.util.Hashtable;

import org.luaj.vm2.LuaFunction;

public class AbstractUiElement implements UiElement {
  /**
   * Null when built with the no-argument constructor; the handle methods use it without a check,
   * and setProperty skips the callback ids while it is null.
   */
  protected final UiDelegate delegate;

    protected AbstractUiElement() {
        this.delegate = null;
    }

    protected AbstractUiElement(UiDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean setName(String str) { return false; }
    public boolean setText(String str) { return false; }
    public boolean setUrl(String str) { return false; }
    public boolean setSrc(String src) { return false; }
    public boolean setChecked(boolean b) { return false; }
    public boolean setVisible(boolean b) { return false; }
    public boolean setPosition(int n) { return false; }
    public boolean setMinimum(int min) { return false; }
    public boolean setMaximum(int max) { return false; }
    /**
     * Maps a percentage onto the range and truncates toward zero, e.g. min 10, max 110, operand 25
     * gives 35.0, so position 35.
     */
    public boolean setPercentage(int operand) {
        double p = ((getMaximum() - getMinimum()) * operand / 100d) + getMinimum();
        return setPosition((int)p);
    }
    public boolean setData(AbstractUiLib.MobiTableRow[] data) { return false; }
    public boolean setTemplates(Hashtable templateName2Template) { return false; }
    public boolean setOnclick(LuaFunction args) { return false; }
    public boolean setOnLongPress(LuaFunction args) { return false; }
    public boolean setOnchange(LuaFunction args) { return false; }
    public boolean setOnrowselect(LuaFunction args) { return false; }
    public boolean setOnrowclick(LuaFunction args) { return false; }
    public boolean setOnrowchange(LuaFunction args) { return false; }

    public String getText() { return null; }
    public String getName() { return null; }
    public boolean getChecked() { return false; }
    public boolean getVisible() { return false; }
    public int getMinimum() { return 0; }
    public int getMaximum() { return 100; }
    public int getPosition() { return 0; }
    /**
     * The inverse of setPercentage, e.g. min 10, max 110, position 35 gives 25.0; because the
     * arithmetic is double, equal min and max yield NaN or Infinity instead of an exception.
     */
    public double getPercentage() {
        return 100d * (getPosition() - getMinimum()) / (getMaximum() - getMinimum());
    }

    public void handleButtonClick(LuaFunction args) { delegate.onButtonClick(args); }
    public void handleCheckChange(LuaFunction args, boolean checked) { delegate.onCheckChange(args, checked); }
    public void handleSliderChange(LuaFunction args, int pos, int min, int max) { delegate.onSliderChange(args, pos, min, max); }
    public void handleTextChange(LuaFunction args, String str) { delegate.onTextChange(args, str); }
    public void handleRowClick(LuaFunction args, AbstractUiLib.MobiTableRow row) { delegate.onRowClick(args, row); }
    public void handleRowCheckChange(LuaFunction args, AbstractUiLib.MobiTableRow row, boolean checked) { delegate.onRowCheckChange(args, row, checked); }
    public void handleRowSliderChange(LuaFunction args, AbstractUiLib.MobiTableRow row, int pos, int min, int max) { delegate.onRowSliderChange(args, row, pos, min, max); }
    public void handleRowTextChange(LuaFunction args, AbstractUiLib.MobiTableRow row, String text) { delegate.onRowTextChange(args, row, text); }

    /**
     * Ids not handled here, including 1 and 4, return null; the boolean and numeric values come
     * back boxed.
     */
    public Object getProperty(int attributeid) {
        switch(attributeid) {
        case 5:  return getChecked()? Boolean.TRUE : Boolean.FALSE;
        case 3:  return getText();
        case 6:  return new Integer(getMinimum());
        case 7:  return new Integer(getMaximum());
        case 8:  return new Integer(getPosition());
        case 9:  return new Double(getPercentage());
        case 2:  return getVisible()? Boolean.TRUE : Boolean.FALSE;
        default: return null;
        }
    }

    public boolean setProperty(int attributeid, Object value) {
        // Stays false for an unknown id or a value of an unaccepted type, as well as whenever the
        // chosen setter reports no change.
        boolean changed = false;
        switch(attributeid) {
        case 1: changed = setName(String.valueOf(value)); break;
        case 3: changed = setText(String.valueOf(value)); break;
        case 4: changed = setUrl(String.valueOf(value)); break;
        // Checked only when value is the Boolean.TRUE instance itself; null or any other object
        // sets false.
        case 5: changed = setChecked(value == Boolean.TRUE); break;
        case 2: changed = setVisible(value == Boolean.TRUE); break;
        case 6:
            // Only Integer or Double are accepted; a Double is truncated by intValue, e.g. 2.9
            // becomes 2, and any other type leaves changed false.
            if(value instanceof Integer) changed = setMinimum(((Integer)value).intValue());
            else if(value instanceof Double) changed = setMinimum(((Double)value).intValue());
            break;
        case 7:
            if(value instanceof Integer) changed = setMaximum(((Integer)value).intValue());
            else if(value instanceof Double) changed = setMaximum(((Double)value).intValue());
            break;
        case 8:
            if(value instanceof Integer) changed = setPosition(((Integer)value).intValue());
            else if(value instanceof Double) changed = setPosition(((Double)value).intValue());
            break;
        case 9:
            // The percentage is truncated before it is scaled, e.g. 33.7 becomes 33.
            if(value instanceof Integer) changed = setPercentage(((Integer)value).intValue());
            else if(value instanceof Double) changed = setPercentage(((Double)value).intValue());
            break;
        // A value that is not a MobiTableRow array throws ClassCastException here, while null is
        // passed on unchanged.
        case 11: changed = setData((AbstractUiLib.MobiTableRow[])value); break;
        case 10: changed = setTemplates((Hashtable) value); break;
        // A value that is not a LuaFunction is passed as null, and the whole id is ignored when
        // there is no delegate.
        case 13: if (delegate != null) changed = setOnclick(value instanceof LuaFunction ? (LuaFunction)value : null);  break;
        case 36: if (delegate != null) changed = setOnLongPress(value instanceof LuaFunction ? (LuaFunction)value : null);  break;
        case 14: if (delegate != null) changed = setOnchange(value instanceof LuaFunction ? (LuaFunction)value : null); break;
        case 15: if (delegate != null) changed = setOnrowselect(value instanceof LuaFunction ? (LuaFunction)value : null); break;
        case 16: if (delegate != null) changed = setOnrowclick(value instanceof LuaFunction ? (LuaFunction)value : null); break;
        case 17: if (delegate != null) changed = setOnrowchange(value instanceof LuaFunction ? (LuaFunction)value : null); break;
        }
        // True only when the selected setter reported a change.
        return changed;
    }
}
