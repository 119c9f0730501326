package com.sec.android.service.singlesignon.utility;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A PrintStream that drops everything written to it.
 */
public class NullPrintStream extends PrintStream {

	public NullPrintStream() {
		super(new OutputStream() {
			@Override
			public void write(int b) {
			}
		});
	}
}
