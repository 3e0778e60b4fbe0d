package com.symerex.client.sys;

/**
 * A callback whose caller waits for a value.
 */
public interface CallbackWithResult
{
    public Object callForResult(Object[] args) throws Throwable;
}
