/*
 * Exception that holds a native error code, splitting it into an upper 16-bit category and a lower
 * 16-bit error, shown as "category:error".
 */
package com.symerex.lib.mobidrm;

public class MKPlayerException extends Exception {
    
    int errorCode = 0;
    
    public MKPlayerException(long errorCode) {
        this.errorCode = (int)(errorCode&0xffffffff);
    }
    
    public int getCategory() {
        return (errorCode & 0xffff0000)>>>16;
    }
    
    public int getError() {
        return errorCode & 0x0000ffff;
    }
    
    public String toString() {
        return String.valueOf(getCategory()) +":"+String.valueOf(getError());
    }

}
