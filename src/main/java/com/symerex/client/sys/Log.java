package com.symerex.client.sys;

public interface Log
{
    public void log(String string);

    public void log(String string, Throwable throwable);

    /** Returns the lines logged so far and empties the log. */
    public String[] resetlog();
}
