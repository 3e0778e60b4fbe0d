package com.symerex.client.ui;

/**
 * Style values of a declared element. Each accessor returns defaultValue when the style does not
 * set the value; sizes given as percentages are scaled against percentageBasis.
 */
public interface Style {

	public int backgroundColor(int defaultValue);
	public String backgroundImage(String defaultValue);
	public int fontColor(int defaultValue);
	public String fontName(String defaultValue);
	public int fontSize(int defaultValue, int percentageBasis);
	public int halign(int defaultValue);
	public int valign(int defaultValue);
	public int layout(int defaultValue);
	public int width(int defaultValue, int percentageBasis);
	public int height(int defaultValue, int percentageBasis);
	public int minwidth(int defaultValue, int percentageBasis);
	public int minheight(int defaultValue, int percentageBasis);
	public int marginLeft(int defaultValue, int percentageBasis);
	public int marginTop(int defaultValue, int percentageBasis);
	public int marginRight(int defaultValue, int percentageBasis);
	public int marginBottom(int defaultValue, int percentageBasis);
	public int paddingLeft(int defaultValue, int percentageBasis);
	public int paddingTop(int defaultValue, int percentageBasis);
	public int paddingRight(int defaultValue, int percentageBasis);
	public int paddingBottom(int defaultValue, int percentageBasis);
	public boolean visible(boolean defaultValue);

}
