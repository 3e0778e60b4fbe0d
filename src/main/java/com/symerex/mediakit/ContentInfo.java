package com.symerex.mediakit;

import com.symerex.client.sys.Mobidrm;

/** Content metadata information. */
public class ContentInfo extends Mobidrm.ContentInfo {
}
