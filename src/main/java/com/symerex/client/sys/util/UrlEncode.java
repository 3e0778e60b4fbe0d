package com.symerex.client.sys.util;

/**
 * Utility for URL encoding and decoding
 */

public class UrlEncode {
    public static String escapeName(String in)
    {
	int in_len = in.length();
	StringBuffer out = new StringBuffer(in_len);
	char c;

	for (int i = 0; i < in_len; ++i) {
	    c = in.charAt(i);
	    if (c == '/' || c == '\u0000' || c == '%' || 
		c == '<' || c == '>' || c == ':' || c == '|' || 
		c == '?' || c == '*' || c == '\"' || c == '\\' || c == '\"')
	    {
		out.append('%');
		if (c < 16) out.append('0');
		out.append(Integer.toString(c, 16));
	    } else {
		/* safe to append */
		out.append(c);
	    }
	}
	return out.toString();
    }
    
    public static String unescapeName(String in)
    {
	String ret;
	char c, out[] = null;
	int i = 0, j = 0, in_len;
	int pos = in.indexOf('%');
	if (-1 == pos) {
	    /* simple string */
	    ret = in;
	} else {
	    in_len = in.length();
	    out = new char[in_len];
	    System.arraycopy(in.toCharArray(), 0, 
			     out, 0, pos);
	    i += pos;
	    j += pos;
	    for (; i < in_len; ++i) {
		c = in.charAt(i);
		if (c == '%' && (i + 2) < in_len) {
		    out[j++] = (char) (Character.digit(in.charAt(i + 1), 16) * 16 + Character.digit(in.charAt(i + 2), 16));
		    i += 2;
		} else {
		    out[j++] = c;
		}
	    }
	    ret = new String(out, 0, j);
	}

	return ret;
    }

}
