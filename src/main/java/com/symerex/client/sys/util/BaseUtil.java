/*
 * Encodes byte segments as base32 or base64 text, decodes such text back to bytes, and computes
 * CRC-32 checksums. Both encodings go through one generic encoder and one generic decoder, which
 * take an alphabet table and the number of bits per character. Each decode table is built from its
 * encode alphabet by reverse the first time that decoding is called.
 */
package com.symerex.client.sys.util;

import com.symerex.client.sys.ByteSegment;
import com.symerex.client.sys.Util;

public class BaseUtil implements Util {
    private static final byte [] b64e =
	"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
	.getBytes();

    private static final byte [] b32e =
	"ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
	.getBytes();

    private static int [] b64d = null; 
    private static int [] b32d = null; 
    
    private ByteSegment decodeBaseN(ByteSegment input, 
				    int [] d,
				    int bpc) // bits per character
    {
	int len = input.m_length, cnt = 0, pos = input.m_offset;
	// Sizes the output for every character being valid, e.g. 4 base64 characters give (4*6+7)/8 =
	// 3 bytes; skipped '=' padding leaves i smaller, so only i bytes are returned.
	byte [] buf = new byte[(len*bpc+7)/8], in = input.m_bytes;
	int bitstore = 0, bitcount = 0, i = 0;

	for (; cnt < len; ++cnt) {
	    // Masking with 0x7f keeps the index inside the 128-entry table; characters outside the
	    // alphabet map to -1 and are skipped.
	    int c = d[in[pos++] & 0x7f];	    
	    if (c >= 0) {
		bitstore = (bitstore << bpc) | c;
		bitcount += bpc;
		if (bitcount >= 8) {
		    bitcount -= 8;
		    // Older bits sit above the newest ones, so shifting by the remaining count yields the
		    // top 8; leftover bits below a full byte are dropped at the end.
		    buf[i++] = (byte) (bitstore >> bitcount);
		}
	    }
	}

	return new ByteSegment(buf, 0, i);
    }

    private ByteSegment encodeBaseN(ByteSegment input,
				    byte [] e,
				    int bpc,       // bits per character
				    int units)     // bits per padded output block
    {
	int len = input.m_length, pos = input.m_offset, cnt = 0, i = 0;
	// Rounds input bits up to whole padded blocks, e.g. 1 byte in base64 gives (8+23)/24*(24/6) =
	// 4 characters.
	byte [] buf = new byte[(len*8+(units-1))/units*(units/bpc)],
	    in = input.m_bytes;
	// Mask of the low bpc bits, 0x3f for base64.
	int base = ~(-1<<bpc), bitstore = 0, bitcount = 0;

	for (; cnt < len; ++cnt) {
	    bitstore = (bitstore << 8) | (in[pos++] & 0xff);
	    bitcount += 8;
	    while (bitcount >= bpc) {
		bitcount -= bpc;
		buf[i++] = e[(bitstore >> bitcount) & base];
	    }
	}

	if (bitcount > 0) {
	    // Remaining bits are shifted left and filled with zeros, e.g. one base64 byte leaves 2
	    // bits, giving a second character before two '=' pads.
	    buf[i++] = e[(bitstore << (bpc-bitcount)) & base];
	}
	while (i < buf.length) {
	    buf[i++] = '='; 
	}

	return new ByteSegment(buf, 0, i);
    }

    private static int [] reverse(byte [] table)
    {
	int len = 128;
	int [] ret = new int[len];

	// -1 marks every code outside the alphabet.
	while (len-- > 0) { ret[len] = -1; }
	for (len = 0; len < table.length; ++len) {
	    ret[table[len]] = len;
	}

	return ret;
    }

    public ByteSegment base32decode(ByteSegment input)
    {
	if (b32d == null) {
	    b32d = reverse(b32e);
	}
	return decodeBaseN(input, b32d, 5);
    }

    public ByteSegment base32encode(ByteSegment input)
    {
	return encodeBaseN(input, b32e, 5, 40);
    }

    public ByteSegment base64decode(ByteSegment input)
    {
	if (b64d == null) {
	    b64d = reverse(b64e);
	}
	return decodeBaseN(input, b64d, 6);
    }

    public ByteSegment base64encode(ByteSegment input)
    {
	return encodeBaseN(input, b64e, 6, 24);
    }

    public int crc32(int seed, byte [] message, int off, int len)
    {
	int crc = seed;

	for (int i = off; i < off + len; ++i) {
	    // Table-free reflected CRC: the low byte of the running value is combined with the message
	    // byte and shifted through 8 rounds of polynomial 0xedb88320; the result is complemented.
	    int c = (crc ^ (message[i] & 0xff)) & 0xff;
	    for (int j = 0; j < 8; ++j) {
		c = ((c & 1) == 1) ? ((c >>> 1) ^ 0xedb88320) : (c >>> 1);
	    }
	    crc = (crc >>> 8) ^ c;
	}

	return ~crc;
    }

    public ByteSegment md5(ByteSegment input)
    {
	// not implemented
	return null;
    }
}
