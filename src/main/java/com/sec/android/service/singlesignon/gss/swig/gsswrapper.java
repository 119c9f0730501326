/*
 * Exposes GSS-API calls as static native methods; outputs come back through mutable holder objects
 * and one-element arrays, with minor status always in minor_status[0]. Callers need minor_status
 * to have at least one element, since even the Java release methods write into it. Descriptor
 * objects from the getters are new each time, so releasing one does not change another.
 */
package com.sec.android.service.singlesignon.gss.swig;

import java.util.Arrays;

/**
 * The GSS-API calls of the native library kerberos. Major status comes back as is; minor status
 * goes into minor_status[0] as a signed 32-bit value. Buffers, OIDs and OID sets live on the Java
 * side, so their release calls only clear them.
 */
public class gsswrapper {

	/**
	 * The handle and mechanism set passed as outputs are filled in by the native call; time_rec[0]
	 * gets the granted lifetime.
	 */
	public static native long gss_acquire_cred(long[] minor_status, gss_name_t_desc desired_name,
			long time_req, gss_OID_set_desc desired_mechs, int cred_usage,
			gss_cred_id_t_desc output_cred_handle, gss_OID_set_desc actual_mechs, long[] time_rec);

	public static native long gss_inquire_cred(long[] minor_status, gss_cred_id_t_desc cred_handle,
			gss_name_t_desc name, long[] lifetime, int[] cred_usage, gss_OID_set_desc mechanisms);

	public static native long gss_import_name(long[] minor_status, gss_buffer_desc input_name_buffer,
			gss_OID_desc input_name_type, gss_name_t_desc output_name);

	/**
	 * context_handle, actual_mech_type and output_token are in-out holders the native call
	 * updates.
	 */
	public static native long gss_init_sec_context(long[] minor_status,
			gss_cred_id_t_desc initiator_cred_handle, gss_ctx_id_t_desc context_handle,
			gss_name_t_desc target_name, gss_OID_desc mech_type, long req_flags, long time_req,
			Object input_chan_bindings, gss_buffer_desc input_token, gss_OID_desc actual_mech_type,
			gss_buffer_desc output_token, long[] ret_flags, long[] time_rec);

	public static native long gss_delete_sec_context(long[] minor_status,
			gss_ctx_id_t_desc context_handle, gss_buffer_desc output_token);

	public static native long gss_release_cred(long[] minor_status, gss_cred_id_t_desc cred_handle);

	public static native long gss_release_name(long[] minor_status, gss_name_t_desc name);

	/**
	 * Only clears the Java copy and always reports GSS_S_COMPLETE with minor status 0; a null
	 * buffer is accepted.
	 */
	public static long gss_release_buffer(long[] minor_status, gss_buffer_desc buffer) {
		if (buffer != null) {
			buffer.value = null;
			buffer.length = 0;
		}
		minor_status[0] = 0;
		return gsswrapperConstants.GSS_S_COMPLETE;
	}

	/**
	 * Clears only the given object's oid field, so a shared constant passed here would lose its
	 * value for every user.
	 */
	public static long gss_release_oid(long[] minor_status, gss_OID_desc oid) {
		if (oid != null) {
			oid.oid = null;
		}
		minor_status[0] = 0;
		return gsswrapperConstants.GSS_S_COMPLETE;
	}

	public static long gss_release_oid_set(long[] minor_status, gss_OID_set_desc set) {
		if (set != null) {
			set.count = 0;
		}
		minor_status[0] = 0;
		return gsswrapperConstants.GSS_S_COMPLETE;
	}

	/**
	 * Copies length bytes; Arrays.copyOf pads with zeros when length exceeds the array, so a
	 * 5-byte value with length 3 gives its first 3 bytes.
	 */
	public static byte[] getDescArray(gss_buffer_desc buffer) {
		return (buffer.value == null) ? new byte[0] : Arrays.copyOf(buffer.value, (int) buffer.length);
	}

	/**
	 * Each call returns a new object, so releasing it cannot change later results.
	 */
	public static gss_OID_desc getGSS_C_NT_HOSTBASED_SERVICE() {
		return new gss_OID_desc("1.2.840.113554.1.2.1.4");
	}

	public static gss_OID_desc getGSS_C_NT_USER_NAME() {
		return new gss_OID_desc("1.2.840.113554.1.2.1.1");
	}
}
