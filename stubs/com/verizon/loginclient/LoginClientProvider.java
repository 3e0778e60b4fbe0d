package com.verizon.loginclient;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Vector;

/**
 * Stand-in for the sign-in content provider of another app (authority
 * "com.verizon.loginclient") that the "mobivzwssoclient" Lua library reads its token from.
 * That app is outside code. This provider answers content://com.verizon.loginclient/token
 * and .../token/silent from the rows it holds, in one column "token"; it holds none until
 * a row is inserted. insert() adds a row (ContentValues "token"), delete() removes all rows;
 * both notify observers of the uri.
 */
public class LoginClientProvider extends ContentProvider {

	public static final String AUTHORITY = "com.verizon.loginclient";

	private final Vector<String> tokens = new Vector<String>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor c = new MatrixCursor(new String[] { "token" });
		synchronized (tokens) {
			for (String t : tokens) {
				c.addRow(new Object[] { t });
			}
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		tokens.add(values.getAsString("token"));
		getContext().getContentResolver().notifyChange(uri, null);
		return uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n;
		synchronized (tokens) {
			n = tokens.size();
			tokens.clear();
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
