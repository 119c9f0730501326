package com.sec.android.service.singlesignon.gss.swig;

/**
 * A GSS-API buffer held on the Java side: the native layer copies input buffers from it and
 * output buffers into it.
 */
public class gss_buffer_desc {
	long length;
	byte[] value;

	public void setLength(long length) {
		this.length = length;
	}

	public void setValue(String value) {
		this.value = (value == null) ? null : value.getBytes();
	}
}
