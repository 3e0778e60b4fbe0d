package com.symerex.client.sys.paint;

/**
 * The colour attribute of fill ops.
 */
public class RGBValues {
	/**
	 * Index 11 sets the colour; any other index returns rgb unchanged. Colours are 0xRRGGBB with the
	 * top byte flipped into alpha, as SysFontImpl does, so 0 is opaque black.
	 */
	public static int setRgb(int rgb, int varIndex, int value) {
		if (varIndex == 11)
			return 0xff000000 ^ value;
		return rgb;
	}
}
