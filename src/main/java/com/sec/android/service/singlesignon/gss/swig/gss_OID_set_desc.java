package com.sec.android.service.singlesignon.gss.swig;

/**
 * A GSS-API OID set; the native layer reports how many mechanisms it held.
 */
public class gss_OID_set_desc {
	long count;
}
