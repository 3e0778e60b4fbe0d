package com.symerex.mediakit;

import com.symerex.client.sys.Mobidrm;

/** License rights and usage information. */
public class LicenseInfo extends Mobidrm.LicenseInfo {
}
