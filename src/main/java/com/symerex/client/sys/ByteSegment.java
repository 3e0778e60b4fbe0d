package com.symerex.client.sys;

/**
 * A region of a byte array: m_length bytes from m_offset.
 */
public class ByteSegment
{
    public final byte[] m_bytes;
    public final int m_offset;
    public final int m_length;

    public ByteSegment(byte[] bytes, int offset, int length)
    {
        m_bytes = bytes;
        m_offset = offset;
        m_length = length;
    }

    public ByteSegment(byte[] bytes)
    {
        this(bytes, 0, bytes.length);
    }

    /** The bytes of the segment as text. */
    public String toString()
    {
        return new String(m_bytes, m_offset, m_length);
    }
}
