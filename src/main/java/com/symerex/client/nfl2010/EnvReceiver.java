/*
 * Empty subclass that exposes the library's EnvReceiver under this app's package.
 */
package com.symerex.client.nfl2010;

public class EnvReceiver extends com.symerex.client.luaj.android.EnvReceiver {

}
