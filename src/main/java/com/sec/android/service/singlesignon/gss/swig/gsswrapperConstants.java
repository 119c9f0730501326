/*
 * Holds the GSS-API status codes, flags and empty handles used with gsswrapper.
 */
package com.sec.android.service.singlesignon.gss.swig;

/**
 * GSS-API constants, valued as in MIT's gssapi.h.
 */
public class gsswrapperConstants {
	public static final long GSS_S_COMPLETE = 0;
	public static final long GSS_S_CONTINUE_NEEDED = 1;
	/**
	 * Routine errors sit in bits 16 to 23: 11L << 16 is 720896, 13L << 16 is 851968.
	 */
	public static final long GSS_S_CREDENTIALS_EXPIRED = 11L << 16;
	public static final long GSS_S_FAILURE = 13L << 16;

	/**
	 * Kept as a long so the unsigned 32-bit all-ones value stays positive.
	 */
	public static final long GSS_C_INDEFINITE = 0xffffffffL;
	/**
	 * Value for the cred_usage argument of gss_acquire_cred.
	 */
	public static final int GSS_C_INITIATE = 1;

	/**
	 * Single-bit flags combined with OR for req_flags; REPLAY plus SEQUENCE gives 12.
	 */
	public static final long GSS_C_REPLAY_FLAG = 4;
	public static final long GSS_C_SEQUENCE_FLAG = 8;
	public static final long GSS_C_CONF_FLAG = 16;
	public static final long GSS_C_INTEG_FLAG = 32;

	// The GSS_C_NO_* handles are objects holding a null handle.
	public static final gss_cred_id_t_desc GSS_C_NO_CREDENTIAL = new gss_cred_id_t_desc();
	/**
	 * Shared instances: a native call that writes into one changes it for every user of the
	 * constant.
	 */
	public static final gss_ctx_id_t_desc GSS_C_NO_CONTEXT = new gss_ctx_id_t_desc();
	public static final gss_name_t_desc GSS_C_NO_NAME = new gss_name_t_desc();
	public static final gss_OID_desc GSS_C_NO_OID = new gss_OID_desc();
	public static final gss_OID_set_desc GSS_C_NO_OID_SET = new gss_OID_set_desc();
	public static final gss_buffer_desc GSS_C_NO_BUFFER = new gss_buffer_desc();
	// No channel bindings are ever passed.
	public static final Object GSS_C_NO_CHANNEL_BINDINGS = null;
}
