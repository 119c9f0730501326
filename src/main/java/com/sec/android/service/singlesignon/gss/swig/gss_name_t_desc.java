package com.sec.android.service.singlesignon.gss.swig;

/**
 * Handle of a GSS-API name; the native layer reads and writes handle (0 is no handle).
 */
public class gss_name_t_desc {
	long handle;
}
