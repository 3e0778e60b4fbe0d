package com.symerex.client.sys;

public interface Util
{
    public ByteSegment base64decode(ByteSegment input);

    public ByteSegment base64encode(ByteSegment input);

    public ByteSegment base32decode(ByteSegment input);

    public ByteSegment base32encode(ByteSegment input);

    public int crc32(int seed, byte[] message, int off, int len);

    public ByteSegment md5(ByteSegment input);
}
