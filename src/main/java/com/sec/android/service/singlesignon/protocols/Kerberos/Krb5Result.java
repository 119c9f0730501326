package com.sec.android.service.singlesignon.protocols.Kerberos;

/**
 * This class stores results of important Kerberos APIs/functions in a proper format
 *
 */
public class Krb5Result {
	/**
	 * Both codes stay -1 when the no-argument constructor is used.
	 */
	private int krb5Code = -1; // Kerberos status code
	private int result = -1;
	private String errorMessage; // String corresponding to the Kerberos error code.
	
	public Krb5Result() { }

	public Krb5Result(int result_code, String result_message) {
		this.krb5Code = result_code;
		this.errorMessage = result_message;

		// Any nonzero Kerberos code maps to result 1, whatever its value.
		if (result_code == 0) {
			this.result = 0;
		} else {
			this.result = 1;
		}
	}

	public int getKrb5Code() {
		return this.krb5Code;
	}

	public int getResult() {
		return this.result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}
}
