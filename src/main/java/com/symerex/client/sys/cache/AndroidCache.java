package com.symerex.client.sys.cache;

import android.content.Context;

import com.symerex.client.sys.ByteSegment;
import com.symerex.client.sys.Cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * Cache kept as one file per key in the application's private "cache" directory, so every
 * instance (the scripts' one, EnvReceiver's) sees the same store. With a null callback the call
 * completes at once; otherwise it completes on the cache thread and reports to the callback.
 */
public class AndroidCache implements Cache {
	/** One lock and one worker for every instance, so operations keep their order. */
	private static final Object lock = new Object();
	private static final Vector<Runnable> pending = new Vector<Runnable>();
	private static Thread worker;

	private final File dir;

	public AndroidCache(Context ctx) {
		dir = ctx.getDir("cache", Context.MODE_PRIVATE);
	}

	private static void later(Runnable r) {
		synchronized (pending) {
			pending.addElement(r);
			if (worker == null) {
				worker = new Thread("Cache") {
					public void run() {
						while (true) {
							Runnable next;
							synchronized (pending) {
								while (pending.isEmpty()) {
									try {
										pending.wait();
									} catch (InterruptedException e) {
									}
								}
								next = pending.remove(0);
							}
							try {
								next.run();
							} catch (RuntimeException e) {
								e.printStackTrace();
							}
						}
					}
				};
				worker.setDaemon(true);
				worker.start();
			}
			pending.notify();
		}
	}

	private File file(String key) {
		try {
			return new File(dir, URLEncoder.encode(key, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private String[] readKeys() {
		synchronized (lock) {
			String[] names = dir.list();
			Vector<String> keys = new Vector<String>();
			if (names != null) {
				for (int i = 0; i < names.length; i++) {
					if (names[i].endsWith("~"))
						continue;
					try {
						keys.addElement(URLDecoder.decode(names[i], "UTF-8"));
					} catch (UnsupportedEncodingException e) {
					}
				}
			}
			String[] result = new String[keys.size()];
			keys.copyInto(result);
			return result;
		}
	}

	private ByteSegment read(String key) throws IOException {
		synchronized (lock) {
			File f = file(key);
			if (!f.exists())
				return null;
			byte[] data = new byte[(int) f.length()];
			FileInputStream in = new FileInputStream(f);
			try {
				int off = 0;
				while (off < data.length) {
					int n = in.read(data, off, data.length - off);
					if (n < 0)
						break;
					off += n;
				}
				return new ByteSegment(data, 0, off);
			} finally {
				in.close();
			}
		}
	}

	private void write(String key, ByteSegment value) throws IOException {
		synchronized (lock) {
			File f = file(key);
			if (value == null) {
				if (f.exists() && !f.delete())
					throw new IOException("cannot erase " + key);
				return;
			}
			// Written aside and renamed, so a reader never sees half a value.
			File tmp = new File(dir, f.getName() + ".tmp~");
			FileOutputStream out = new FileOutputStream(tmp);
			try {
				out.write(value.m_bytes, value.m_offset, value.m_length);
			} finally {
				out.close();
			}
			if (!tmp.renameTo(f))
				throw new IOException("cannot store " + key);
		}
	}

	private void erase() throws IOException {
		synchronized (lock) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (!files[i].delete())
						throw new IOException("cannot erase " + files[i].getName());
				}
			}
		}
	}

	public String[] keys(final CacheNotification callback) {
		if (callback == null)
			return readKeys();
		later(new Runnable() {
			public void run() {
				callback.onCacheKeys(readKeys());
			}
		});
		return null;
	}

	public void put(final String key, final ByteSegment value, final CacheNotification callback) {
		if (callback == null) {
			try {
				write(key, value);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
		later(new Runnable() {
			public void run() {
				try {
					write(key, value);
				} catch (IOException e) {
					callback.onCacheError(e.toString());
					return;
				}
				callback.onCachePersist();
			}
		});
	}

	public ByteSegment get(final String key, final CacheNotification callback) {
		if (callback == null) {
			try {
				return read(key);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		later(new Runnable() {
			public void run() {
				ByteSegment value;
				try {
					value = read(key);
				} catch (IOException e) {
					callback.onCacheError(e.toString());
					return;
				}
				callback.onCacheGet(key, value);
			}
		});
		return null;
	}

	public void clear(final CacheNotification callback) {
		if (callback == null) {
			try {
				erase();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
		later(new Runnable() {
			public void run() {
				try {
					erase();
				} catch (IOException e) {
					callback.onCacheError(e.toString());
					return;
				}
				callback.onCachePersist();
			}
		});
	}

	public long avail() throws IOException {
		if (!dir.isDirectory())
			throw new IOException("no cache directory");
		return dir.getUsableSpace();
	}

	public long filesize(String key) throws IOException {
		File f = file(key);
		if (!f.exists())
			throw new FileNotFoundException(key);
		return f.length();
	}
}
