package com.symerex.client.sys;

import java.io.IOException;

/**
 * Sockets, HTTP, SMS and files. Every operation reports to its Notification.
 */
public interface Net
{
    public interface Socket
    {
        public void read(int count);

        public void write(ByteSegment buffer, int timeoutMs);

        public void close() throws IOException;

        public void shutdown(int how);

        public void seek(long offset, int whence);

        public void size();
    }

    public interface Notification
    {
        public void onCreated(Socket sock);

        public void onOpened(Socket sock);

        public void onWritten(Socket sock);

        public void onFile(Socket sock, String file);

        public void onDirectory(Socket sock, String file);

        public void onSeeked(Socket sock, long location);

        public void onSize(Socket sock, long size);

        /** A non-null task makes the sender wait for it before delivering more data. */
        public Schedule.Task onPacket(Socket sock, byte[] bytes, int off, int len);

        public void onEndOfData(Socket sock);

        public void onError(Socket sock, int code, String message);

        public void onClosed(Socket sock);

        public void onHeaders(Socket sock, int status, String[][] headers);

        /** Rows of {name, size, type, modified}. */
        public void onDetails(Socket sock, String[][] details);

        public void onSmsSent(Socket sock);

        public void onRemoved(Socket sock);
    }

    /**
     * Connection options. useProxy: 0 default, 1 on, 2 off. iface: 0 any, 1 mobile, 2 wifi.
     */
    public static class Options
    {
        /** The options used when none are given. */
        public static final Options DEFAULT = new Options(null, null, null, null, 0, 0, 0, null, 0, 0, 0, false, null, 0);

        public final String apn;
        public final String apnUser;
        public final String apnPasswd;
        public final String proxyHost;
        public final int proxyPort;
        public final int useProxy;
        public final int iface;
        public final byte[] license;
        public final int license_offset;
        public final int license_length;
        public final int buffer;
        public final boolean tvout;
        public final String[][] policy;
        public final long servertime;

        public Options(String apn, String apnUser, String apnPasswd, String proxyHost, int proxyPort,
                       int useProxy, int iface, byte[] license, int license_offset, int license_length,
                       int buffer, boolean tvout, String[][] policy, long servertime)
        {
            this.apn = apn;
            this.apnUser = apnUser;
            this.apnPasswd = apnPasswd;
            this.proxyHost = proxyHost;
            this.proxyPort = proxyPort;
            this.useProxy = useProxy;
            this.iface = iface;
            this.license = license;
            this.license_offset = license_offset;
            this.license_length = license_length;
            this.buffer = buffer;
            this.tvout = tvout;
            this.policy = policy;
            this.servertime = servertime;
        }
    }

    /**
     * A failure with one of the error codes given to Notification.onError: -1 general,
     * -2 timeout, -3 not found, -4 apn, -5 proxy, -6 interface, -7 no network.
     */
    public static class NetException extends IOException
    {
        private final int type;

        public NetException(int type, String message)
        {
            super(message);
            this.type = type;
        }

        public int getType()
        {
            return type;
        }
    }

    public Socket socket(String host, int port, Notification callback, int connectTimeout, Options options);

    public Socket dgram(String host, int port, Notification callback, Options options);

    public Socket http(String url, Notification callback, String[][] headers, ByteSegment body,
                       String httpMethod, int connectTimeout, Options options);

    public Socket sms(String addr, String msg, Notification callback);

    public Socket dir(String filename, Notification callback, boolean recurse);

    /** mode: 1 read, 2 write, 4 append, 8 truncate. */
    public Socket file(String filename, int mode, Notification callback, boolean preferPooled);

    public void remove(String filename, Notification callback);

    public void mkdir(String filename, Notification callback);

    public void rmdir(String filename, Notification callback);

    /** {internal, sd, music, videos} free bytes; -1 when unknown. */
    public long[] availfs();
}
