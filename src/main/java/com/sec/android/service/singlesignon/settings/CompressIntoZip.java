/*
 * Gathers the regular files in the service log directory and writes them into one zip archive in
 * the external storage root, replacing any earlier archive of the same name. Files ending in .lck
 * are skipped. Each file becomes a top-level entry named by its base name and is copied in chunks
 * of BUFFER bytes. On success the archive File is returned. Any IOException while opening, writing
 * or closing is logged through Utility.writeToLog with a localized message, and the method then
 * returns null.
 */
package com.sec.android.service.singlesignon.settings;

import android.content.Context;
import android.os.Environment;

import com.sec.android.service.singlesignon.R;
import com.sec.android.service.singlesignon.SingleSignOnService;
import com.sec.android.service.singlesignon.constants.SingleSignOnConstants;
import com.sec.android.service.singlesignon.utility.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/*
 * This class is used for zipping the SSO service log files.
 * [PostConditions]:
 * 	On successful compression, it will return File object of file after compression. 
 *  In case of failure, it will return null.
 *  
 */

public class CompressIntoZip {

	/**
	 * Used only to look up the localized error strings written to the log.
	 */
	private Context mContext;
	private static final int BUFFER = 2048;
	private static final String CLASS_NAME = CompressIntoZip.class
			.getSimpleName();

	public CompressIntoZip(Context aContext) {
		mContext = aContext;
	}

	public File zipLogs() {

		ZipEntry zipEntry = null;
		File zipFile = null;
		BufferedInputStream bufferedFileInputStream = null;
		ZipOutputStream zipOutputStream = null;
		byte data[];
		int count;
		boolean isZipCompressionSuccess = true;
		String zipFilePath = "SSO LOG.zip";

		try {
			ArrayList<String> fileNames = new ArrayList<String>();
			// The bare archive name is made absolute by prefixing the external storage root.
			zipFilePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + '/' + zipFilePath;
			File[] filesToZip = (new File(SingleSignOnService
					.getSSOServiceLogDirectoryPath())).listFiles();
			// listFiles returns null when the directory is missing or cannot be read; the name
			// list then stays empty.
			if (filesToZip != null) {
				for (File file2append : filesToZip) {
					// Subdirectories are skipped. Files ending in .lck are the lock files
					// java.util.logging.FileHandler keeps beside its logs, so only the log files
					// themselves are archived.
					if (file2append.isFile()
							&& !(file2append.getAbsolutePath().endsWith(".lck"))) {
						fileNames.add(file2append.getAbsolutePath());
					}
				}
			}

			zipFile = new File(zipFilePath);
			// An existing archive is deleted and recreated empty. If either step fails, the method
			// returns null before any stream is opened, so the finally block has nothing to close.
			if (zipFile == null
					|| (zipFile.exists() && (!zipFile.exists()
							|| !zipFile.delete() || !zipFile.createNewFile()))) {
				return null;
			}
			zipOutputStream = new ZipOutputStream(new BufferedOutputStream(
					new FileOutputStream(zipFile)));
			data = new byte[BUFFER];

			for (String fileName : fileNames) {
				bufferedFileInputStream = new BufferedInputStream(
						new FileInputStream(new File(fileName)), BUFFER);

				// The entry name is the part after the last slash, so /a/b/KerberosApp0.log gives
				// KerberosApp0.log. With no slash, lastIndexOf gives -1 and the whole name is
				// kept.
				zipEntry = new ZipEntry(fileName.substring(fileName
						.lastIndexOf("/") + 1));

				zipOutputStream.putNextEntry(zipEntry);

				// Copies in chunks of up to BUFFER bytes. A 5000-byte file is read as 2048, 2048
				// and 904 bytes, and then read returns -1.
				while ((count = bufferedFileInputStream.read(data, 0, BUFFER)) != -1) {
					zipOutputStream.write(data, 0, count);
				}

				bufferedFileInputStream.close();
				// Cleared after closing, so the finally block only closes a stream that an
				// exception left open partway through a copy.
				bufferedFileInputStream = null;
			}

		} catch (FileNotFoundException fileNotFoundException) {
			isZipCompressionSuccess = false;
			Utility.writeToLog(
					CLASS_NAME,
					"zipLogs:FileNotFoundException",
					SingleSignOnConstants.ERROR,
					mContext.getResources().getString(R.string.file_not_found)
							+ "\n" + fileNotFoundException.getMessage());
		} catch (IOException ioException) {
			isZipCompressionSuccess = false;
			Utility.writeToLog(
					CLASS_NAME,
					"zipLogs:IOException",
					SingleSignOnConstants.ERROR,
					mContext.getResources()
							.getString(
									R.string.IOException_occurred_while_file_operation)
							+ "\n" + ioException.getMessage());
		} finally {
			try {

				if (bufferedFileInputStream != null)
					bufferedFileInputStream.close();

				// Closing the zip stream finishes the archive. A failure here still marks the
				// whole export as failed, so null is returned.
				if (zipOutputStream != null)
					zipOutputStream.close();
			} catch (IOException ioException) {
				isZipCompressionSuccess = false;
				Utility.writeToLog(
						CLASS_NAME,
						"zipLogs:finally:IOException",
						SingleSignOnConstants.ERROR,
						mContext.getResources()
								.getString(
										R.string.IOException_occurred_while_file_operation)
								+ "\n" + ioException.getMessage());
			}
		}

		return (isZipCompressionSuccess ? zipFile : null);
	}
}
