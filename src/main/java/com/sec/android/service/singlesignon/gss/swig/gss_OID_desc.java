package com.sec.android.service.singlesignon.gss.swig;

/**
 * A GSS-API object identifier in dotted form, such as "1.3.6.1.5.5.2"; null is no OID.
 */
public class gss_OID_desc {
	String oid;

	public gss_OID_desc() {
	}

	public gss_OID_desc(String oid) {
		this.oid = oid;
	}
}
