/*
 * Lazily builds one shared java.util.logging Logger that writes rotating log files into the
 * service log directory. Construction wipes and recreates that directory and attaches a
 * FileHandler with a custom line format. It turns off parent handlers and points System.out at a
 * NullPrintStream. destroyInstance detaches and closes the handlers, deletes the directory's
 * subfolders and clears the instance, so the next getInstance builds a fresh logger and wipes the
 * directory again. All entry points are synchronized on the class.
 */
package com.sec.android.service.singlesignon.utility;

import android.content.Context;
import android.util.Log;

import com.sec.android.service.singlesignon.SingleSignOnService;
import com.sec.android.service.singlesignon.constants.SingleSignOnConstants;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/***
 * This class maintains the application activity logs and event logs.
 * 
 * [PostConditions]: Cannot be instantiated from outside this class.
 * 
 */

public final class ApplicationLogger {
	private Logger mFileLogger = null;
	/**
	 * The single shared instance; it is only read or replaced inside the synchronized static
	 * methods.
	 */
	private static ApplicationLogger sSSOServiceApplicationLogger = null;

	public static synchronized void createInstance() {
		if (sSSOServiceApplicationLogger == null) {
			sSSOServiceApplicationLogger = new ApplicationLogger();
		}

	}

	/**
	 * Returns the wrapped Logger rather than the wrapper, creating it on first use.
	 */
	public static synchronized Logger getInstance() {
		if (sSSOServiceApplicationLogger == null) {
			createInstance();
		}
		return sSSOServiceApplicationLogger.mFileLogger;
	}

	public static synchronized void destroyInstance(Context context) {
		if (sSSOServiceApplicationLogger != null) {
			// Logger.getLogger returns the same named logger on every call, so its handlers must
			// be detached here. Otherwise a later createInstance would stack a second FileHandler
			// on the same logger.
			Handler[] handlers = sSSOServiceApplicationLogger.mFileLogger
					.getHandlers();
			for (int hdlrCnt = 0; hdlrCnt < handlers.length; hdlrCnt = hdlrCnt + 1) {
				sSSOServiceApplicationLogger.mFileLogger
						.removeHandler(handlers[hdlrCnt]);
				handlers[hdlrCnt].close();
			}
			Utility.deleteSubFolders(context,
					SingleSignOnService.getSSOServiceLogDirectoryPath());
			sSSOServiceApplicationLogger.mFileLogger = null;
			sSSOServiceApplicationLogger = null;
		}
	}

	private ApplicationLogger() {
		mFileLogger = Logger.getLogger(SingleSignOnConstants.SINGLE_SIGN_ON_SERVICE_FILE_LOGGER);

		if (mFileLogger != null) {
			initialize();
			// With parent handlers off, records reach only the handlers added here and do not go
			// to the console.
			mFileLogger.setUseParentHandlers(false);
		} else {
			Utility.forceCloseSingleSignOnService();
		}

	}

	private class LogFormatter extends Formatter {

		private StringBuilder log;
		private SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy.MM.dd hh:mm:ss:SSS a");

		@Override
		public String format(LogRecord record) {
			// Each record must carry at least one parameter, which fills the second column. The
			// timestamp is the time of formatting, not the record's own time, shown on a 12-hour
			// clock with an AM/PM marker. A line reads: time, two tabs, first parameter, two tabs,
			// Class -> method, a colon and a tab, then the message.
			log = new StringBuilder(dateFormat.format(new Date(System
					.currentTimeMillis())))
					.append("\t\t")
					.append(record.getParameters()[0])
					.append("\t\t")
					.append(record.getSourceClassName())
					.append(" -> ")
					.append(record.getSourceMethodName())
					.append(" : \t")
					.append(record.getMessage()).append("\n");
			return log.toString();
		}
	}

	private void initialize() {

		FileHandler handler = null;

		String logFileName = SingleSignOnService
				.getSSOServiceLogDirectoryPath() + "/KerberosApp%g.log";

		// The directory is wiped and then recreated. Each new instance therefore starts with no
		// old logs, and FileHandler has a directory to create its files in.
		Utility.deleteDirectoryRecursively(SingleSignOnService
				.getSSOServiceLogDirectoryPath());
		Utility.createDirectory(SingleSignOnService
				.getSSOServiceLogDirectoryPath());

		mFileLogger.setLevel(Level.ALL);

		try {
			// %g is the generation number. Files rotate when one reaches LOG_FILE_SIZE bytes, and
			// up to LOG_FILE_COUNT are kept; a count of two gives KerberosApp0.log and
			// KerberosApp1.log. true means append. If this throws, the logger has no handler, and
			// with parent handlers off its records are dropped.
			handler = new FileHandler(logFileName, SingleSignOnConstants.LOG_FILE_SIZE,
					SingleSignOnConstants.LOG_FILE_COUNT, true);
			handler.setFormatter(new LogFormatter());
			mFileLogger.addHandler(handler);
			Log.i("--- ApplicationLogger -> initialize ---",
					"Application logger initialized successfully!");
		} catch (IOException exception) {
			Log.e("--- ApplicationLogger -> initialize:IOException ---",
					"Application logger could not be initilaized!\n"
							+ exception);
		}

		/* Redirecting sysout to the null print stream */
		System.setOut(new NullPrintStream());

	}

}
