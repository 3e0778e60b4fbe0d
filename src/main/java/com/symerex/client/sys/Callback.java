package com.symerex.client.sys;

/**
 * A unit of work handed to Schedule, Net, Media and the other services. args may be null.
 */
public interface Callback
{
    public void call(Object[] args);
}
