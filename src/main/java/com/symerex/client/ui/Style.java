package com.symerex.client.ui;

/**
 * Style values of a declared element, handed by LuaMarkupLoader to the UiElementFactory.
 */
public interface Style {

}
