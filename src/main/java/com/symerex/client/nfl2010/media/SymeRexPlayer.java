/*
 * Subclasses AndroidLuaJPlayer without adding behaviour; its onCreate override only passes the
 * saved state to the superclass.
 */
package com.symerex.client.nfl2010.media;

import android.os.Bundle;

import com.symerex.client.luaj.android.AndroidLuaJPlayer;

public class SymeRexPlayer extends AndroidLuaJPlayer {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
