/*
 * Implements the HTTP hooks of AndroidNet with the Apache HttpClient that Android bundles.
 * openHttpConnection only builds the request: it checks route, network and APN, then sets proxy,
 * timeouts and headers, and returns an HttpTransaction. Every other hook casts that object back
 * from its cxn argument. The request is sent inside getHttpStatusCode, which fills in the
 * transaction's response, headers and body for the header, stream and finish hooks that follow.
 * All clients share one lazily built, thread-safe connection manager, which is shut down at exit
 * through the Schedule.
 */
package com.symerex.client.sys.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Proxy;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.symerex.client.sys.ByteSegment;
import com.symerex.client.sys.Callback;
import com.symerex.client.sys.Net;
import com.symerex.client.sys.Schedule;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

/**
 * Only the transport work happens here; route, network, APN and custom-header helpers come from
 * AndroidNet.
 */
public class AndroidHttpClientNet extends AndroidNet {
    public AndroidHttpClientNet(Context ctx, Schedule schedule, Handler poster) {
        super(ctx, schedule, poster);
    }

    /**
     * The structure that holds both the HTTP request and its eventual
     * response.
     */
    private static class HttpTransaction {
        /** The HTTP request */
        final HttpUriRequest request;
        /** The HTTP response */
        HttpResponse response;
        /** The Headers of the HTTP response */
        Header[] responseHeaders;
        /** The HTTP response body */
        HttpEntity responseBody;
        /**
         * Set under the transaction's own lock, either when the response has no body or in
         * connectionFinished; the abort thread in closeHttpConnection reads it under the same lock
         * to decide whether to abort.
         */
        boolean finished;

        /**
         * Creates an HTTP transaction object that captures the session's
         * request.
         *
         * @param req The pending HTTP request.
         */
        public HttpTransaction(final HttpUriRequest req) {
            this.request = req;
        }
    }

    /**
     * Creates an HttpRequestBase instance of the appropaite class for the given
     * request method.
     *
     * @param method
     *            The HTTP method
     * @param url
     *            The HTTP URL
     * @return The correct HttpRequestBase instance for method
     * @throws IllegalArgumentException
     *             If the method is unknown
     */
    static HttpRequestBase makeHttpRequest(final String method, final String url) {
        HttpRequestBase req;

        // Method names must match exactly and in upper case, so "get" or "PATCH" reaches the
        // IllegalArgumentException below.
        if ("GET".equals(method)) {
            req = new HttpGet(url);
        }
        else if ("POST".equals(method)) {
            req = new HttpPost(url);
        }
        else if ("PUT".equals(method)) {
            req = new HttpPut(url);
        }
        else if ("DELETE".equals(method)) {
            req = new HttpDelete(url);
        }
        else if ("HEAD".equals(method)) {
            req = new HttpHead(url);
        }
        else if ("TRACE".equals(method)) {
            req = new HttpTrace(url);
        }
        else if ("OPTIONS".equals(method)) {
            req = new HttpOptions(url);
        }
        else {
            throw new IllegalArgumentException("Unsupported HTTP method");
        }

        return req;
    }

    /** The HTTP connection manager */
    private ClientConnectionManager httpCxnMgr;
    /**
     * Built together with httpCxnMgr and passed to every DefaultHttpClient, so all clients share
     * these defaults.
     */
    private HttpParams httpParams;

    /**
     * The method is synchronized so that two first calls cannot build two managers; later calls
     * return a new light client over the same pooled connections.
     */
    protected synchronized HttpClient getHttpClientInstance() {
        if (httpCxnMgr == null) {
            httpParams = new BasicHttpParams();
            // The client follows no redirects and answers no auth challenges, so 3xx and 401
            // statuses reach the caller unchanged.
            httpParams.setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
            httpParams.setBooleanParameter(ClientPNames.HANDLE_AUTHENTICATION, false);

            // Register http and https scheme support
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory
                            .getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory
                            .getSocketFactory(), 443));
            // The thread-safe manager lets requests on different threads draw connections from the
            // pool at the same time.
            httpCxnMgr = new ThreadSafeClientConnManager(httpParams,
                            schemeRegistry);

            // This sits inside the null check, so the shutdown hook is registered only once
            // however many clients are made.
            schedule.atExit(new Callback() {
                public void call(Object args[]) {
                    httpCxnMgr.shutdown();
                }
            }, null, null);
        }

        return new DefaultHttpClient(httpCxnMgr, httpParams);
    }

    @Override
    protected Object openHttpConnection(final String url,
                                        final boolean haveReqBody, final String httpMethod,
                                        final int timeout, final Net.Options options)
                    throws IOException {
        // An unsupported method fails here, before any network check or URL parsing.
        HttpUriRequest req = makeHttpRequest(httpMethod, url);
        HttpTransaction trans = new HttpTransaction(req);
        // A URL that cannot be parsed throws MalformedURLException, an IOException, before any
        // route is requested.
        URL u = new URL(url);

        // Connection request should be rejected if user requests an
        // interface not available.
        if ((options != null && options.iface == -1) || !requestRoute(ctx, u.getHost(), timeout, options)) {
            // An iface of -1 is rejected with code -1 before requestRoute is ever called, because
            // || short-circuits; otherwise requestRoute's answer decides.
            throw new Net.NetException(-1, "Requested interface not available");
        }

        if (!isConnected(ctx)) {
            // Code -7 tells "no network" apart from the interface error above.
            throw new Net.NetException(-7, "No network");
        }

        // Check the APN-id first.
        if (options != null && options.apn != null)
        {
            checkApn(ctx, options.apn);
        }

        // Is the active network WIFI?
        boolean isWifi = (((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI);

        // Add default proxy settings to the HTTP req if requested
        if (options == null ||
                        ((!isWifi && options.useProxy != 2) ||
                        (isWifi && options.useProxy == 1))) {
            // A proxy is used when options is null, on a mobile network unless useProxy is 2, or
            // on Wi-Fi only when useProxy is 1. Wi-Fi with useProxy 0 therefore connects directly,
            // while mobile with useProxy 0 goes through a proxy.
            String proxyHost = ((options != null) ? options.proxyHost : null);
            if (proxyHost == null) {
                proxyHost = Proxy.getDefaultHost();
            }
            int proxyPort = ((options != null) ? options.proxyPort : 0);
            // A port of 0 means "not given" and falls back to the system default, just as a null
            // host does.
            if (proxyPort == 0) {
                proxyPort = Proxy.getDefaultPort();
            }
            // The proxy itself is addressed over plain HTTP; secure targets are tunneled through it.
            boolean secure = "https".equals(u.getProtocol());

            // Android's default proxy API gives a null host and port -1 when no proxy is set, so
            // in that case no proxy route is added.
            if ((proxyHost != null) && (proxyPort >= 0)) {
                // The proxy is set on this request's own params, so other requests through the
                // shared client are not affected.
                req.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                                             new HttpHost(proxyHost, proxyPort,
                                                          "http"));
            }
        }

        HttpParams p = req.getParams();
        p.setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
        p.setBooleanParameter(ClientPNames.HANDLE_AUTHENTICATION, false);
        // One timeout value, in milliseconds, serves as both the connect timeout and the per-read
        // socket timeout; in HttpClient a value of 0 means wait forever.
        p.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeout);
        p.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, timeout);
        p.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8192);

        setCustomHeaders(trans);

        // Nothing has been sent yet; the request is sent later, in getHttpStatusCode.
        return trans;
    }

    @Override
    protected void setHttpRequestProperty(final Object cxn, final String key,
                    final String val) throws IOException {
        HttpTransaction trans = (HttpTransaction) cxn;
        HttpUriRequest req = trans.request;
        // Every existing header of this name is removed first, so repeated calls leave exactly one
        // value.
        req.removeHeaders(key);
        req.setHeader(key, val);
    }

    @Override
    protected void setHttpRequestBody(final Object cxn,
                    final ByteSegment body) throws IOException {
        HttpTransaction trans = (HttpTransaction) cxn;

        // Only entity-enclosing requests (POST and PUT from makeHttpRequest) can hold a body; for
        // any other method the body is dropped without error.
        if (trans.request instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest req = (HttpEntityEnclosingRequest) trans.request;

            int n = body.m_length;
            byte[] buf = body.m_bytes;

            // The bytes are copied only when the segment covers part of the array. For example,
            // offset 4 and length 10 in a 20-byte array copy 10 bytes; offset 0 and length 20 pass
            // the array as it is.
            if ((body.m_offset > 0) || (n < buf.length)) {
                buf = new byte[n];
                System.arraycopy(body.m_bytes, body.m_offset, buf, 0, n);
            }
            req.setEntity(new ByteArrayEntity(buf));
        }
    }

    /**
     * Built once per instance, on the first request that has no user-agent of its own.
     */
    private String defaultUserAgent;

    /**
     * The request is sent here, and the call blocks until the status line and headers arrive; the
     * body is left on the connection for openHttpInputStream.
     */
    @Override
    protected int getHttpStatusCode(final Object cxn) throws IOException {
        HttpTransaction trans = (HttpTransaction) cxn;
        HttpUriRequest req = trans.request;

        // Supply a default user agent if none was set.
        Header ua = req.getFirstHeader("user-agent");
        // HttpCore matches header names without regard to case, so a "User-Agent" set by the
        // caller counts and is kept.
        if (ua == null) {
            if (defaultUserAgent == null) {
                defaultUserAgent = constructDefaultUserAgent();
            }
            req.setHeader("user-agent", defaultUserAgent);
        }

        HttpClient client = getHttpClientInstance();
        HttpResponse resp = client.execute(req);

        trans.response = resp;

        StatusLine status = resp.getStatusLine();
        trans.responseHeaders = resp.getAllHeaders();
        // With no entity there is nothing left to read, so the transaction is marked finished at
        // once and closeHttpConnection will not abort it.
        trans.responseBody = trans.response.getEntity();
        if (trans.responseBody == null) {
            synchronized (trans) {
                trans.finished = true;
            }
        }
        return status.getStatusCode();
    }

    /**
     * The http.agent system property is used when it is set. Otherwise the result looks like
     * "MainActivity/1.2 (Android; Linux; BRAND; MANUFACTURER; MODEL; RELEASE/ID)", filled in from
     * package and Build values.
     */
    private String constructDefaultUserAgent() {

        String uAgent = System.getProperty("http.agent");
        if (uAgent == null) {
            String appName = "unknown";
            String appVersion = "unknown";
            // Empty by default, so the manufacturer part drops out of the string when reflection
            // fails.
            String oem = "";

            // get the userAgent string from app settings
            try {
                PackageManager pMgr = ctx.getPackageManager();
                String pkg = ctx.getPackageName();
                PackageInfo app = pMgr.getPackageInfo(pkg, 0);
                appVersion = app.versionName;

                // make sure that we are not under any special
                // configuration (all defaults)
                DisplayMetrics displayMetrics = new DisplayMetrics();
                displayMetrics.setToDefaults();
                Configuration config = new Configuration();
                config.setToDefaults();
                config.locale = Locale.US;

                // The name is the simple class name of the Context object, not the application's
                // label.
                appName = ctx.getClass().getSimpleName();
            }
            catch (PackageManager.NameNotFoundException not_found) {
                // The exception comes from getPackageInfo, before either assignment, so name and
                // version both stay "unknown".
                not_found.printStackTrace();
            }

            // Look up Build.MANUFACTURER reflectively; it may be missing.
            try {
                // The field is read by reflection, so a missing field or one of the wrong type is
                // caught below instead of failing.
                Field f = Build.class.getField("MANUFACTURER");
                if (f != null) {
                    oem = (String) (f.get(null));
                    if (oem != null) {
                        // The trailing "; " lets the manufacturer slot in just before the model.
                        oem += "; ";
                    }
                }
            }
            catch (SecurityException e) {
                // Java Security manager through an exception
                // just continue with default name
            }
            catch (NoSuchFieldException e) {
                // OEM probably doesn't like/support this field
                // just continue with generic name
            }
            catch (IllegalArgumentException e) {
                // OEM probably doesn't like/support this field
                // just continue with generic name
            }
            catch (IllegalAccessException e) {
            // OEM probably doesn't like/support this field
            // just continue with generic name
            }
            catch (ClassCastException e) {
                // OEM probably doesn't like/support this field
                // just continue with generic name
            }

            uAgent = appName + "/" + appVersion +
                " (Android; Linux; " + Build.BRAND + "; " +
                oem + Build.MODEL + "; " +
                Build.VERSION.RELEASE + "/" + Build.ID + ")";
        }

        return uAgent;
    }

    /**
     * Callers walk headers by index until null comes back; responseHeaders is set only by
     * getHttpStatusCode, so that call must come first.
     */
    @Override
    protected String getHttpResponseHeaderKey(final Object cxn, final int i)
                    throws IOException {
        HttpTransaction trans = (HttpTransaction) cxn;
        Header[] headers = trans.responseHeaders;
        return (i < headers.length) ? headers[i].getName() : null;
    }

    @Override
    protected String getHttpResponseHeaderValue(final Object cxn, final int i)
                    throws IOException {
        HttpTransaction trans = (HttpTransaction) cxn;
        Header[] headers =  trans.responseHeaders;
        // Works the same as the key lookup, with the same index and null end marker.
        return (i < headers.length) ?  headers[i].getValue() : null;
    }

    @Override
    protected InputStream openHttpInputStream(final Object cxn) throws IOException {
        HttpTransaction trans = (HttpTransaction) cxn;
        HttpEntity e = trans.responseBody;
        // Returns null when the response has no entity, for example after a HEAD request.
        return (e != null) ? e.getContent() : null;
    }

    @Override
    protected void connectionFinished(final Object cxn) {
        // Objects that are not HttpTransaction instances go straight to the superclass.
        if (cxn instanceof HttpTransaction) {
            HttpTransaction trans = (HttpTransaction) cxn;
            // finished is set before draining, under the lock, so an abort thread already waiting
            // sees it and skips the abort.
            synchronized (trans) {
                trans.finished = true;
            }
            if (trans.responseBody != null) {
                try {
                    // Draining the rest of the body lets the pooled connection be reused; a
                    // failure while draining is ignored.
                    trans.responseBody.consumeContent();
                }
                catch (IOException ex) {
                    // oh well
                }
            }
        }
        super.connectionFinished(cxn);
    }

    /**
     * The method returns at once. An unfinished request gets a short grace period on a separate
     * thread before it is aborted.
     */
    @Override
    protected void closeHttpConnection(final Object cxn) throws IOException {
        HttpTransaction trans = (HttpTransaction) cxn;

        synchronized (trans) {
            // Once finished is true, closing needs no further work here.
            if (trans.finished == false) {
                    // Abort the request in a separate thread if it hasn't
                    // finished within 150ms.
                    new Thread() {
                        @Override
                        public void run() {
                            synchronized (trans) {
                               try {
                                   // wait releases the monitor, so connectionFinished can take the
                                   // lock and set finished during the 150 ms.
                                   trans.wait(150);
                               }
                               catch (InterruptedException e) {
                                   //ignore
                               }
                               // finished is checked while the lock is still held; the abort
                               // itself runs after the lock is released, only when the request is
                               // still unfinished.
                               if (trans.finished == true) {
                                   // it completed
                                   return;
                               }
                            }
                            // we timed out, so it's not completed
                            trans.request.abort();
                       }
                    }.start();
            }
        }
    }
}
