/*
 * Loads images into Android views from resource names, local files or HTTP URLs, keeping decoded
 * bitmaps in memory through weak references and copies on disk whose metadata is saved in a
 * properties file. getImageManager must be called before anything else: it builds the singleton
 * and its worker thread, loads the saved metadata, drops entries past their Expires time, and
 * registers a callback with Schedule that writes the metadata back. fetchDrawableOnThread runs on
 * the caller's thread and shows a fresh memory hit at once; otherwise it posts a message to
 * ImageHandler. On the worker, fetchDrawable does a conditional HTTP GET, decodes the result and
 * stores it. The result is then posted to the view, but only if the view's tag still names the
 * same URL. The static maps are shared between the caller's thread and the worker.
 */
package com.symerex.client.ui.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.symerex.client.sys.ByteSegment;
import com.symerex.client.sys.Schedule;
import com.symerex.client.sys.util.AndroidUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class ImageManager {

    private static final String URLMAP = "urls.cache";
    /**
     * Weak references let the bitmaps be collected, so every reader must check get() for null and
     * the bitmap for isRecycled before using it.
     */
    private static final Map<String /* url */, WeakReference<Bitmap>> bitmapMap = new ConcurrentHashMap<String, WeakReference<Bitmap>>();
    /**
     * Persisted form of the metadata, mapping each URL to an ImageMetadata.toString string; it is
     * loaded at start and rebuilt from storedUrlsMeta at exit.
     */
    private static final Properties storedUrls = new Properties();
    /**
     * Parsed metadata used at run time; cleanUpExpired fills it from storedUrls, cacheable fetches
     * add to it, and fetchDrawableOnThread removes expired entries.
     */
    private static final Map<String, ImageMetadata> storedUrlsMeta = new ConcurrentHashMap<String, ImageMetadata>();
    private static final Map<String, Long> badUrls = new ConcurrentHashMap<String, Long>(); // contains the url,time in millisecs key,pair
    
    private static final String TAG = "imagemanager";
    private static final boolean DEBUG = false;
    private static final String FILE_SCHEME = "file:";
    private static final String RES_SCHEME = "res:";
    /**
     * Limit used by isCacheable: a response whose max-age is 2678400 seconds (31 days) or more is
     * not cached.
     */
    private static final int THIRTYONE_DAY_SECS = 60 * 60 * 24 * 31;

    /**
     * Singleton set by getImageManager and cleared by the exit callback; cacheFile is the path of
     * the properties file beside the cached images.
     */
    private static ImageManager imageManager;
    private static String cacheFile;

    private ImageHandler handler;
    /**
     * Absolute path of the context's cache directory, where storeImageToFile writes image copies.
     */
    private String cacheDir;

    private ImageManager(Context context) {
        // A dedicated HandlerThread gives ImageHandler its own looper, so fetching and decoding
        // run off the caller's thread.
        HandlerThread thread = new HandlerThread("ImageManagerWorker");
        thread.start();
        handler = new ImageHandler(thread.getLooper());
        cacheDir = context.getCacheDir().getAbsolutePath();
    }

    /**
     * Returns the existing instance when there is one, in which case context and sched are not
     * used; only the first call loads the file and registers the exit callback.
     */
    public static ImageManager getImageManager(Context context, Schedule sched) {
        if (imageManager != null) {
            return imageManager;
        }
        imageManager = new ImageManager(context);
        cacheFile = context.getCacheDir() + "/" + URLMAP;
        try {
            File f = new File(cacheFile);
            // read cached file from storage
            if (f.exists()) {
                InputStream is = new FileInputStream(cacheFile);
                try {
                    storedUrls.load(is);
                } finally {
                    is.close();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Must follow the assignment of imageManager, because cleanUpExpired builds the inner
        // ImageMetadata through that instance.
        cleanUpExpired();

        // The worker thread is handed to sched.atExit together with the callback that saves the
        // cache.
        final HandlerThread thread = (HandlerThread) imageManager.handler.getLooper().getThread();
        sched.atExit(new com.symerex.client.sys.Callback() {
            public void call(Object[] args) {
                try {
                    // HandlerThread.quit returns false while the looper is not yet available, so
                    // this spins until the quit succeeds; pending messages are then dropped, so no
                    // queued request is processed after this point.
                    while (!thread.quit())
                        ;
                    // store cached items
                    File f = new File(cacheFile);
                    if (!f.exists()) {
                        f.createNewFile();
                    }

                    // The properties are rebuilt only from storedUrlsMeta, so entries removed from
                    // the live map, such as expired ones, are not written back.
                    storedUrls.clear();
                    Set<String> keys = storedUrlsMeta.keySet();
                    Iterator<String> iter = keys.iterator();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        ImageMetadata meta = storedUrlsMeta.get(key);
                        storedUrls.put(key, meta.toString());
                    }

                    OutputStream os = new FileOutputStream(cacheFile);
                    try {
                        storedUrls.store(os, "Urls cached locally");
                    } finally {
                        os.close();
                    }
                    // After saving, the bitmaps are recycled and the singleton is cleared, so a
                    // later getImageManager call builds a new worker and reloads the file.
                    releaseBitmaps();
                    imageManager = null;

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, thread, null);

        return imageManager;
    }

    /**
     * Recycles every bitmap that is still reachable and empties the map; this is why every reader
     * of bitmapMap checks isRecycled.
     */
    public static void releaseBitmaps() {
        Iterator<WeakReference<Bitmap>> bmps = bitmapMap.values().iterator();
        while (bmps.hasNext()) {
            WeakReference<Bitmap> wr = bmps.next();
            Bitmap b = wr.get();
            if (b != null) {
                b.recycle();
            }
        }
        bitmapMap.clear();
    }

    /**
     * Checks only the Expires deadline through isExpired, not the max-age TTL, so an entry without
     * an Expires value is kept. Expired entries have their disk file deleted and are removed from
     * bitmapMap and storedUrls. All other entries are copied into storedUrlsMeta.
     */
    public static void cleanUpExpired() {
        Date now = new Date();
        Set<Object> keyset = storedUrls.keySet();
        List<String> toDelete = new ArrayList<String>();
        Iterator iterator = keyset.iterator();
        while (iterator.hasNext()) {
            Object keyObject = iterator.next();
            String key = (String) keyObject;
            ImageMetadata meta = imageManager.new ImageMetadata(storedUrls.getProperty(key));
            if (meta.isExpired(now) == true) {
                if (meta.getLocalUrl() != null) {
                    File file = new File(meta.getLocalUrl());
                    // A failed delete is only logged; the key is still dropped from the cache.
                    if (!file.delete()) {
                        Log.d(TAG, "Unable to delete expired image " + meta.getLocalUrl());
                    }
                }
                bitmapMap.remove(key);
                // Keys are gathered and removed after the loop, so the key set is not changed
                // while it is being iterated.
                toDelete.add(key);
            } else {
                storedUrlsMeta.put(key, meta);
            }
        }

        iterator = toDelete.iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            storedUrls.remove(key);
        }
    }

    /**
     * Cuts the name at its first dot: "icon.png" becomes "icon", while ".png" (dot at index 0) is
     * kept whole. AndroidUiLib.drawable turns the result into the id that is set.
     */
    private void renderImageFromDrawable(String imageName, View view) {
        int extensionStart = imageName.indexOf('.');
        String drawableName = (extensionStart > 0) ? imageName.substring(0, extensionStart) : imageName;
        int resId = AndroidUiLib.drawable(drawableName);
        // An ImageView gets the image as its content; any other view gets it as its background.
        // renderImageFromFile makes the same choice.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(resId);
        } else {
            view.setBackgroundResource(resId);
        }
    }

    private void renderImageFromFile(String filePath, View view) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageURI(Uri.parse(filePath));
        } else {
            // For a background, only the path part of the file: URI is passed to BitmapDrawable,
            // which decodes that file.
            view.setBackgroundDrawable(new BitmapDrawable(Uri.parse(filePath).getPath()));
        }
    }

    /**
     * Ignores a null view and any string without ':'. The tag stored under view.getId() records
     * the latest URL asked for this view. URL_LOADED compares the loaded URL with that tag, so a
     * late result for an older request is not shown.
     */
    public void fetchDrawableOnThread(String urlString, final View view) {
        if (view != null && urlString.contains(":")) {
            // Before requesting the image from web we want to check if the image is available in cache. If it is available in cache we check if
            // it is expired if not expired perform if-modified-since req
            if (urlString.startsWith(RES_SCHEME)) {
                view.setTag(view.getId(), urlString);
                renderImageFromDrawable(urlString.substring(RES_SCHEME.length()), view);
            } else if (urlString.startsWith(FILE_SCHEME)) {
                view.setTag(view.getId(), urlString);
                renderImageFromFile(urlString, view);
            } else {

                // Placeholders take the layout size: "…?w=<width>" with a width of 120 becomes
                // "…?w=120". The constants MATCH_PARENT and WRAP_CONTENT become "-1" and "-2".
                if (urlString.contains("<width>")) {
                    urlString = urlString.replace("<width>", String.valueOf(view.getLayoutParams().width));
                }

                if (urlString.contains("<height>")) {
                    urlString = urlString.replace("<height>", String.valueOf(view.getLayoutParams().height));
                }

                // The lookup uses the URL after substitution, so one template at two sizes gives
                // two separate cache entries.
                ImageMetadata meta = storedUrlsMeta.get(urlString);
                if (meta != null) {
                    Date now = new Date();
                    // Past its Expires time: the entry is dropped, then the code falls through to
                    // a fresh network fetch. The memory copy is not recycled, as other views may
                    // still show it.
                    if (meta.isExpired(now)) {
                        bitmapMap.remove(urlString);
                        storedUrlsMeta.remove(urlString);
                    } else // If Image is not expired
                    {
                        // Not stale means neither Expires nor the max-age TTL has passed. A stale
                        // entry that has not expired falls through to the network, where
                        // fetchDrawable sends If-Modified-Since.
                        if (!meta.isStale(now)) {
                            if (bitmapMap.containsKey(urlString)) {
                                Bitmap bitmap = bitmapMap.get(urlString).get();
                                // If the weak reference was cleared or the bitmap recycled, the
                                // entry is removed and the method is entered again; that second
                                // pass finds no memory entry and goes to the disk branch.
                                if (bitmap == null || bitmap.isRecycled()) {
                                    bitmapMap.remove(urlString);
                                    fetchDrawableOnThread(urlString, view);
                                } else {
                                    view.setTag(view.getId(), urlString);
                                    if (view instanceof ImageView) {
                                        ((ImageView) view).setImageBitmap(bitmap);
                                    } else {
                                        view.setBackgroundDrawable(new BitmapDrawable(bitmap));
                                    }
                                }
                                // Returning here keeps a memory hit, or the re-entered call, from
                                // also queueing a network fetch.
                                return;
                            } else {
                                String url = meta.getLocalUrl();
                                // When the disk copy exists, it is decoded on the worker through
                                // DECODE_LOCAL rather than on the calling thread.
                                if (new File(url).exists()) {
                                    Image img = new Image();
                                    img.url = urlString;
                                    img.localUrl = url;
                                    view.setTag(view.getId(), urlString);
                                    img.view = new WeakReference<View>(view);
                                    handler.sendMessage(Message.obtain(handler, ImageHandler.DECODE_LOCAL, img));
                                    return;
                                } else {
                                    // The disk copy is gone, so the view is reset and control
                                    // falls through to a network fetch.
                                    if (view instanceof ImageView) {
                                        ((ImageView) view).setImageDrawable(view.getBackground());
                                    } else {
                                        view.setBackgroundDrawable(null);
                                    }
                                }
                            }
                        }
                    }
                }
                // Reached for unknown, stale or expired entries, and when the disk copy is
                // missing; the worker handles it under QUEUE_URL.
                Image img = new Image();
                img.url = urlString;
                img.view = new WeakReference<View>(view);
                view.setTag(view.getId(), urlString);
                handler.sendMessage(Message.obtain(handler, ImageHandler.QUEUE_URL, img));
            }
        }
    }

    /**
     * Runs on the worker thread. A fresh memory hit is returned at once. Otherwise a conditional
     * GET is sent. A 304 reuses the memory or disk copy; any other answer has its body decoded
     * and, if cacheable, stored. Returns null when nothing could be decoded.
     */
    private Bitmap fetchDrawable(String urlString) {
        ImageMetadata meta = storedUrlsMeta.get(urlString);
        Bitmap bitmap = null;
    
        if (meta != null) {
            Date now = new Date();
            if (!meta.isStale(now)) {
                if (bitmapMap.containsKey(urlString) && bitmapMap.get(urlString) != null) {
                    bitmap = bitmapMap.get(urlString).get();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        return bitmap;
                    } else {
                        bitmapMap.remove(urlString);
                    }
                }
    
            }
        }
        try {
            Long requestTimeMillis = System.currentTimeMillis();
            // The stored Last-Modified value goes out as If-Modified-Since, so the server can
            // answer 304 instead of resending the image.
            HttpResponse responseNotModified = fetch(urlString, meta != null ? meta.getLastModified() : null);
            StatusLine statusLine = responseNotModified.getStatusLine();
            if ((statusLine != null) && (statusLine.getStatusCode() == 304)) {
                // This extends the TTL from the request time. When meta is null, updateImageMeta
                // builds a new object, which is discarded here.
                updateImageMeta(responseNotModified, meta, requestTimeMillis, urlString);
                if (bitmapMap.containsKey(urlString)) {
                    bitmap = bitmapMap.get(urlString).get();
                    if (bitmap == null || bitmap.isRecycled()) {
                        bitmapMap.remove(urlString);
                        // The re-entry finds the TTL refreshed but no memory entry, so it sends a
                        // second conditional request; if that also gets a 304, the disk file is
                        // decoded.
                        bitmap = fetchDrawable(urlString);
                        return bitmap;
                    }
                } else if (meta != null) {
                    bitmap = BitmapFactory.decodeFile(meta.getLocalUrl());
                    if (bitmap != null) {
                        bitmapMap.put(urlString, new WeakReference<Bitmap>(bitmap));
                    }
                }
    
                // A 304 that yields no bitmap falls through to decoding the response body.
                if (bitmap != null) {
                    return bitmap;
                }
            }
    
            InputStream is = responseNotModified.getEntity().getContent();
            bitmap = BitmapFactory.decodeStream(is);
            // A body that is not an image gives null, and the worker then marks the URL as bad for
            // a minute.
            if (bitmap == null) {
                return null;
            }
    
            // The TTL counts from requestTimeMillis, taken before the request was sent.
            ImageMetadata newImageMetaData = createImageMeta(responseNotModified, requestTimeMillis, urlString);
            // Only a cacheable response is kept in memory, on disk and in the metadata; any other
            // bitmap is returned but fetched again on the next request.
            if (isCacheable(newImageMetaData, responseNotModified)) {
                bitmapMap.put(urlString, new WeakReference<Bitmap>(bitmap));
                String localUrl = storeImageToFile(urlString, bitmap);
                newImageMetaData.setLocalUrl(localUrl);
                storedUrlsMeta.put(urlString, newImageMetaData);
            }
            return bitmap;
    
        } catch (MalformedURLException e) {
        } catch (IOException e) {
            // if we have a reference to the old bitmap use it
            if (bitmapMap.containsKey(urlString)) {
                bitmap = bitmapMap.get(urlString).get();
                if (bitmap != null && !bitmap.isRecycled())
                    return bitmap;
            } else if (meta != null) {
                bitmap = BitmapFactory.decodeFile(meta.getLocalUrl());
                return bitmap;
            }
        } catch (Exception e) {
    
        }
        return null;
    }

    /**
     * Requires a Cache-control header without "no-cache", a Last-Modified value and a max-age
     * under 31 days. For example, "max-age=86400" with Last-Modified is cacheable, while a
     * response without a Cache-control header never is.
     */
    private boolean isCacheable(ImageMetadata data, HttpResponse response) {
        Header header = response.getLastHeader("Cache-control");
        String value = (header != null) ? header.getValue() : null;
        return (value != null && !value.contains("no-cache") && data.getLastModified() != null && data.getMaxAge() < THIRTYONE_DAY_SECS);
    }

    /**
     * Passing a null meta makes updateImageMeta build a new object.
     */
    private ImageMetadata createImageMeta(HttpResponse response, long requestTimeMillis, String url) {
        return updateImageMeta(response, null, requestTimeMillis, url);
    }

    /**
     * With an existing meta, Last-Modified and Expires are replaced only when the response carries
     * them, while maxAge and the TTL are always reset. Without one, a new object is built whose
     * localUrl is null.
     */
    private ImageMetadata updateImageMeta(HttpResponse responseNotModified, ImageMetadata meta, long requestTimeMillis, String url) {
        Header header = responseNotModified.getLastHeader("Cache-control");
        String value = (header != null) ? header.getValue() : null;
    
        int maxAge = 60 * 60 * 24 * 30; // 30 days default
        if (value != null && value.contains("max-age=")) {
            // Keeps the text between "max-age=" and the next comma. For example, "public,
            // max-age=3600, must-revalidate" gives 3600. A value without max-age keeps the
            // default; a non-numeric max-age makes parseInt throw out of this method.
            maxAge = Integer.parseInt(value.replaceAll(".*max-age=", "").replaceAll(",.*", ""));
        }
    
        header = responseNotModified.getLastHeader("Last-Modified");
        String lastModified = (header != null) ? header.getValue() : null;
    
        header = responseNotModified.getLastHeader("Expires");
        String expires = (header != null) ? header.getValue() : null;
        if (meta != null) {
            if (lastModified != null) {
                meta.setLastModified(lastModified);
            }
            if (expires != null) {
                meta.setExpires(expires);
            }
            meta.setMaxAge(maxAge);
            meta.updateTTL(requestTimeMillis, maxAge);
        } else {
            // The caller sets localUrl after storeImageToFile has written the file.
            meta = new ImageMetadata(lastModified, maxAge, expires, null, requestTimeMillis, url);
        }
    
        return meta;
    }

    /**
     * Writes the bitmap as PNG to cacheDir and syncs the descriptor before closing, so the data
     * reaches storage. Write errors are printed, and the path is returned even if writing failed.
     */
    private String storeImageToFile(String remoteUrl, Bitmap bmp) {
        //hash the remote url to get local file name
        AndroidUtil util = new AndroidUtil();
        ByteSegment s = new ByteSegment(remoteUrl.getBytes());
        // The name comes from AndroidUtil's md5 of the URL bytes, passed through its base32encode.
        String fileName = util.base32encode(util.md5(s)).toString();
        
        String localUrl = cacheDir + "/" + fileName;
        Log.d(TAG, "remote = " + remoteUrl + ", local = " + localUrl);
        try {
            File f = new File(localUrl);
            f.createNewFile();
    
            FileOutputStream out = new FileOutputStream(localUrl);
            try {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.getFD().sync();
            } finally {
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    
        return localUrl;
    }

    /**
     * A new client is made for each request and shut down in the finally block; the body is
     * buffered first so the caller can still read it after shutdown.
     */
    private HttpResponse fetch(String urlString, String lastModified) throws MalformedURLException, IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet request = new HttpGet(urlString);
        if (lastModified != null) {
            request.addHeader("If-Modified-Since", lastModified);
        }
        try {
            HttpResponse response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // The body is read into memory so the connection can be released here.
                response.setEntity(new BufferedHttpEntity(entity));
            }
            return response;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Handles messages on the worker looper. QUEUE_URL posts the fetch as a Runnable on this same
     * handler, and DECODE_LOCAL decodes a disk file. Both then send URL_LOADED, which posts the
     * bitmap to the view's UI thread.
     */
    private static class ImageHandler extends Handler {
        static final int QUEUE_URL = 1, URL_LOADED = 2, DECODE_LOCAL = 3;
        private static final long ONE_MIN_MILLISECS = 60 * 1000;

        ImageHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
            case QUEUE_URL:
                final Image img = (Image) msg.obj;
                // The Runnable is queued on this handler, so it still runs on the worker after any
                // messages already waiting.
                this.post(new Runnable() {
                    public void run() {
                        boolean doFetchDrawable = true;
                        if (badUrls.containsKey(img.url)) {

                            // A bad URL is retried only after more than 60000 ms. Within that time
                            // the fetch is skipped, and URL_LOADED arrives with a null bitmap,
                            // which changes nothing.
                            if ((System.currentTimeMillis() - badUrls.get(img.url)) > ONE_MIN_MILLISECS) {
                                badUrls.remove(img.url);
                            } else {
                                doFetchDrawable = false;
                            }
                        }

                        if (doFetchDrawable) {
                            img.bitmap = imageManager.fetchDrawable(img.url);

                            if (img.bitmap == null) {
                                Long timeInMillis = new Long(System.currentTimeMillis());
                                // log as bad url if bitmap is null
                                badUrls.put(img.url, timeInMillis);
                            }
                        }
                        // Sent in every case, including a skipped fetch or a null bitmap.
                        sendMessage(Message.obtain(ImageHandler.this, URL_LOADED, img));
                    }
                });
                break;
            case URL_LOADED:
                final Image loadedImg = (Image) msg.obj;
                if (loadedImg.bitmap != null) {
                    View view = loadedImg.view.get();
                    if (view != null) {
                        // view.post runs the update on the view's UI thread, since views are
                        // changed only there.
                        view.post(new Runnable() {
                            public void run() {
                                View view = loadedImg.view.get();
                                // The view is read again and its tag compared with the URL, so a
                                // view that was given another URL in the meantime is not
                                // overwritten.
                                if (view != null && view.getTag(view.getId()) != null && loadedImg.url.equals(view.getTag(view.getId()).toString())) {
                                    if (view instanceof ImageView) {
                                        ((ImageView) view).setImageBitmap(loadedImg.bitmap);
                                    } else {
                                        view.setBackgroundDrawable(new BitmapDrawable(loadedImg.bitmap));
                                    }
                                }
                            }
                        });
                    }
                }
                break;
            case DECODE_LOCAL:
                Image msgImg = (Image) msg.obj;
                // A missing or unreadable file gives null; unlike a failed network fetch, it is
                // not recorded in badUrls.
                msgImg.bitmap = BitmapFactory.decodeFile(msgImg.localUrl);
                if (msgImg.bitmap != null) {
                    bitmapMap.put(msgImg.url, new WeakReference<Bitmap>(msgImg.bitmap));
                }
                sendMessage(Message.obtain(this, URL_LOADED, msgImg));
                break;
            }
        }
    }

    /**
     * Payload of the handler messages; the view is held weakly, so a queued request does not keep
     * the view alive.
     */
    private static class Image {
        Bitmap bitmap;
        String url;
        String localUrl;
        WeakReference<View> view;
    }

    /**
     * An inner class, so each instance needs an enclosing ImageManager; this is why cleanUpExpired
     * uses imageManager.new. It keeps two deadlines: expires, from the Expires header, and
     * ttlDate, the request time plus max-age. isExpired checks only the first, while isStale
     * checks both. toString and the String constructor convert it to and from the stored form.
     */
    class ImageMetadata {

        private static final String keyLastModified = "LastModified";
        private static final String keyttlDateMillis = "TTLDateMillis";
        private static final String keyLocalUrl = "localUrl";
        private static final String keyMaxAge = "maxAge";
        private static final String keySrcUrl = "srcUrl";
        private static final String keyExpires = "ExpiresMillis";

        /**
         * Used by parseDate when an Expires header cannot be parsed: the entry then expires 300000
         * ms after parsing.
         */
        public static final int FIVE_MINS = 5 * 60 * 1000; // 5 minutes in milliseconds

        private int maxAge = 0;
        private String lastModified = null;
        private Date expires = null;
        private Date ttlDate = null;
        private String localUrl = null;
        private String srcUrl = null;

        /**
         * Parses "key:value" tokens separated by '|', splitting each at its first ':', so values
         * with colons, such as HTTP dates with times, stay whole.
         */
        public ImageMetadata(String cachedString) {
            String lastModified = null;
            String localUrl = null;
            String srcUrl = null;

            int maxAge = 0;
            Date ttlDate = null;
            Date expires = null;

            StringTokenizer tokenizer = new StringTokenizer(cachedString, "|");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();

                int idx = token.indexOf(':');
                String key = token.substring(0, idx);
                String value = token.substring(idx + 1);

                try {
                    if (keyLastModified.equals(key)) {
                        lastModified = value;
                    } else if (keyttlDateMillis.equals(key)) {
                        // The value is never null here, so an empty field makes parseLong throw;
                        // the catch leaves the date null. Unknown keys are ignored.
                        ttlDate = (value != null) ? new Date(Long.parseLong(value)) : null;
                    } else if (keyLocalUrl.equals(key)) {
                        localUrl = value;
                    } else if (keySrcUrl.equals(key)) {
                        srcUrl = value;
                    } else if (keyMaxAge.equals(key)) {
                        maxAge = Integer.parseInt(value);
                    } else if (keyExpires.equals(key)) {
                        expires = (value != null) ? new Date(Long.parseLong(value)) : null;
                    }
                } catch (Exception e) {
                }
            }
            // intialize with request time 0 sets ttlDate to maxAge seconds after the epoch; the
            // next line then replaces it with the parsed TTL, which may be null.
            intialize(lastModified, maxAge, expires, localUrl, 0, srcUrl);
            this.ttlDate = ttlDate;
        }

        public ImageMetadata(String lastModified, int maxAge, String expires, String localUrl, long requestTimeMillis, String srcUrl) {
            intialize(lastModified, maxAge, parseDate(expires), localUrl, requestTimeMillis, srcUrl);
        }

        private void intialize(String lastModified, int maxAge, Date expires, String localUrl, long requestTimeMillis, String srcUrl) {
            this.lastModified = lastModified;
            this.maxAge = maxAge;
            // The 1000L keeps the product in long arithmetic: the 30-day default gives 2592000 ×
            // 1000 = 2592000000, which is above the int maximum of 2147483647.
            this.ttlDate = new Date(maxAge * 1000L + requestTimeMillis);
            this.expires = expires;
            this.localUrl = localUrl;
            this.srcUrl = srcUrl;
        }

        /**
         * Null or empty input gives null, which isStale and isExpired treat as having no Expires
         * deadline. An unparseable date gives now plus five minutes, so the entry goes stale soon.
         */
        public Date parseDate(String rfcDateString) {
            Date date = null;
            if (rfcDateString != null && rfcDateString.length() > 0) {
                try {
                    date = DateUtils.parseDate(rfcDateString);
                } catch (DateParseException e) {
                    e.printStackTrace();
                    date = new Date(System.currentTimeMillis() + FIVE_MINS);
                }
            }
            return date;
        }

        public boolean isStale(Date now) {
            if (now == null) {
                now = new Date();
            }
            // Stale once either deadline has passed: with max-age 3600 and a request at time T,
            // the entry is stale after T + 3600000 ms, even if Expires is later.
            return ((expires != null && now.after(expires)) || (ttlDate != null && now.after(ttlDate)));
        }

        public boolean isExpired(Date now) {
            Date d = (now == null) ? new Date() : now;
            return (expires != null && d.after(expires));
        }

        /**
         * Called after a response, including a 304, to restart the max-age window from the request
         * time.
         */
        public void updateTTL(long currentTimeMillis, int maxAge) {
            this.ttlDate = new Date(maxAge * 1000L + currentTimeMillis);
        }

        public void setExpires(String expires) {
            this.expires = parseDate(expires);
        }

        public void setLastModified(String lastModified) {
            this.lastModified = lastModified;
        }

        public void setLocalUrl(String url) {
            this.localUrl = url;
        }

        public void setMaxAge(int maxAge) {
            this.maxAge = maxAge;
        }

        public void setSrcUrl(String url) {
            this.srcUrl = url;
        }

        public Date getExpires() {
            return expires;
        }

        public String getLastModified() {
            return lastModified;
        }

        public String getLocalUrl() {
            return localUrl;
        }

        public int getMaxAge() {
            return maxAge;
        }

        public String getSrcUrl() {
            return srcUrl;
        }

        /**
         * Writes the fixed "key:value|…" form read by the String constructor, with an empty value
         * for each null field.
         */
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append(keyLastModified + ":");
            buffer.append((lastModified != null) ? lastModified : "");
            buffer.append("|" + keyttlDateMillis + ":");
            buffer.append((ttlDate != null) ? ttlDate.getTime() : "");
            buffer.append("|" + keyMaxAge + ":" + maxAge);
            buffer.append("|" + keyExpires + ":");
            buffer.append((expires != null) ? expires.getTime() : "");
            buffer.append("|" + keyLocalUrl + ":");
            buffer.append((localUrl != null) ? localUrl : "");
            buffer.append("|" + keySrcUrl + ":");
            buffer.append((srcUrl != null) ? srcUrl : "");
            return buffer.toString();
        }

        /**
         * Debug dump of all fields to standard output, with the two dates shown both in
         * milliseconds and as GMT strings.
         */
        public void print() {
            System.out.println("===");
            System.out.println("lastModified: " + ((lastModified != null) ? lastModified : ""));
            System.out.println("ttlDate: " + ((ttlDate != null) ? ttlDate.getTime() + "(" + ttlDate.toGMTString() + ")" : ""));
            System.out.println("maxAge: " + maxAge);
            System.out.println("expires: " + ((expires != null) ? expires.getTime() + "(" + expires.toGMTString() + ")" : ""));
            System.out.println("localUrl: " + ((localUrl != null) ? localUrl : ""));
            System.out.println("srcUrl: " + ((srcUrl != null) ? srcUrl : ""));
            System.out.println("===");
        }
    }
}
