package com.sec.android.service.singlesignon.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;

import com.sec.android.service.singlesignon.R;
import com.sec.android.service.singlesignon.constants.SingleSignOnConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.logging.Level;

public class Utility {

	/**
	 * Creates a new empty file at the given path, deleting any existing file
	 * first.
	 * 
	 * @return the created file, or null if it could not be created.
	 */
	public static File createFile(final String filePathToCreate) {
		File fileLoc = null;
		try {
			// A null path throws NullPointerException here, which the IOException handler does not
			// catch.
			fileLoc = new File(filePathToCreate);
			if (fileLoc.exists()) {
				Log.d("--- CREATION OF FILE ---",
						"File " + filePathToCreate + "exists!");
				boolean isDeleted = fileLoc.delete();
				if (isDeleted) {
					Log.d("--- CREATION OF FILE ---",
							"File " + filePathToCreate + "deleted!");
				}
			}
			// If the delete above failed, the file still exists, createNewFile returns false, and
			// the method returns null.
			if (fileLoc.createNewFile()) {
				return fileLoc;
			}
		} catch (IOException ex) {
			Log.e("--- CREATION OF FILE ---",
					"In createFile -> Unable to create file "
							+ filePathToCreate + "!\n" + ex.toString());
		}
		return null;
	}

	/**
	 * This method creates the directory at the given path.
	 * 
	 * @return if the directory was created successfully or exists, true is
	 *         returned. Otherwise, false is returned.
	 */
	public static boolean createDirectory(String directoryPath) {

		boolean isCreationSuccessful = false;

		// Directory Path not Null not Empty
		if (directoryPath != null && directoryPath.trim().length() != 0) {

			String[] pathSegments = directoryPath.split("/");

			// Used only for log messages. split drops trailing empty strings, so "a/b/" still
			// yields "b".
			String createDir = pathSegments[pathSegments.length - 1];

			File dir = new File(directoryPath);

			// Checks if the directory exists or not. If not creates the
			// directory
			if (!dir.isDirectory()) {

				Log.d("--- DIRECTORY CREATION ---", "Directory " + createDir
						+ " Not Found in Application's Data Directory");

				// mkdir creates only the last path segment. It returns false when a parent
				// directory is missing.
				if (dir.mkdir()) {
					isCreationSuccessful = true;

					Log.i("--- DIRECTORY CREATION ---", "Directory "
							+ createDir + " Created Successfully inside Application's Data Directory");
				} else {

					Log.e("--- DIRECTORY CREATION ---", "Unsuccessful in Directory "
							+ createDir + " Creation");
				}
			} else {
				Log.i("--- DIRECTORY CREATION ---", "Directory "
						+ createDir + " Exists!");

				isCreationSuccessful = true;
			}
		}

		return isCreationSuccessful;
	}

	/**
	 * This method enables logging
	 * 
	 * @param className
	 *            Name of the class
	 * @param functionState
	 *            Function from where the method is called and its status (Start
	 *            / End)
	 * @param logLevel
	 *            Log Level
	 * @param logMessage
	 *            Message to log
	 */
	public static void writeToLog(String className, String functionState,
			char logLevel, String logMessage) {

		// Handling null String
		if (logMessage == null) {
			// Replaced so both sinks receive a non-null message. Logcat is written first, then the
			// application logger.
			logMessage = "";
		}

		logToLogcat(className, functionState, logLevel, logMessage);

		logToFile(className, functionState, logLevel, logMessage);
	}

	/**
	 * This method writes the message through the application logger at the
	 * level matching the given LogLevel.
	 * 
	 * @param className
	 *            Name of the class
	 * @param functionState
	 *            Entry/Exit
	 * @param logLevel
	 *            Log Level. Can be Error, Warning, Debug, Information or
	 *            Verbose.
	 * @param logMessage
	 *            Message to be written to file
	 */
	private static void logToFile(String className, String functionState,
			char logLevel, String logMessage) {

		switch (logLevel) {

		case SingleSignOnConstants.VERBOSE:
			ApplicationLogger.getInstance().logp(Level.FINEST, className,
					functionState, logMessage, "VERBOSE");
			break;

		case SingleSignOnConstants.WARN:
			ApplicationLogger.getInstance().logp(Level.WARNING, className,
					functionState, logMessage, "WARN");
			break;

		case SingleSignOnConstants.INFO:
			ApplicationLogger.getInstance().logp(Level.INFO, className,
					functionState, logMessage, "INFO");
			break;

		case SingleSignOnConstants.DEBUG:
			ApplicationLogger.getInstance().logp(Level.FINE, className,
					functionState, logMessage, "DEBUG");
			break;

		case SingleSignOnConstants.ERROR:
			ApplicationLogger.getInstance().logp(Level.SEVERE, className,
					functionState, logMessage, "ERROR");
			break;

		default:
			// An unknown level is still recorded at WARNING, but without the class and function
			// names.
			ApplicationLogger.getInstance().log(
					Level.WARNING,
					"ERROR IN LOGLEVEL. No log printable!" + "\n" + "MESSAGE: "
							+ logMessage);
			break;
		}
	}

	/**
	 * This method performs logging to logcat
	 * 
	 * @param className
	 *            Name of the class
	 * @param functionState
	 *            Function from where the method is called and its status (Start
	 *            / End)
	 * @param logLevel
	 *            Log Level
	 * @param logMessage
	 *            Message to log
	 */
	private static void logToLogcat(String className, String functionState,
			char logLevel, String logMessage) {
		String fullTag;

		switch (logLevel) {

		case SingleSignOnConstants.VERBOSE:
			fullTag = "--- " + className + " -> " + functionState + " ---";
			Log.v(fullTag, logMessage);
			break;

		case SingleSignOnConstants.DEBUG:
			fullTag = "--- " + className + " -> " + functionState + " ---";
			Log.d(fullTag, logMessage);
			break;

		case SingleSignOnConstants.INFO:
			fullTag = "--- " + className + " -> " + functionState + " ---";
			Log.i(fullTag, logMessage);
			break;

		case SingleSignOnConstants.WARN:
			fullTag = "--- " + className + " -> " + functionState + " ---";
			Log.w(fullTag, logMessage);
			break;

		case SingleSignOnConstants.ERROR:
			fullTag = "--- " + className + " -> " + functionState + " ---";
			Log.e(fullTag, logMessage);
			break;

		default:
			// An unknown level is still written at error level under a fixed tag.
			fullTag = "--- ERROR IN LOGLEVEL ---";
			Log.e(fullTag, "No log printable!" + "\n" + "MESSAGE: "
					+ logMessage);
			break;
		}
	}

	/**
	 * This method determines whether the Device on which the application is
	 * running is a Phone, a Tablet or a TV
	 * 
	 * @param context
	 *            Current Application Context
	 * @return Device Type Enumeration PHONE / TABLET/ TVDPI
	 */
	public static SingleSignOnConstants.DeviceType findDeviceType(Context context) {

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		// This check runs before the size test, so a TV-density screen is reported as TVDPI
		// whatever its size.
		if (metrics.densityDpi == DisplayMetrics.DENSITY_TV) {

			return SingleSignOnConstants.DeviceType.TVDPI;
		}

		// Screen diagonal in inches
		float diagonalInches = (float) (Math.sqrt(Math.pow(metrics.heightPixels, 2.0)
				+ Math.pow(metrics.widthPixels, 2.0)) / metrics.densityDpi);

		return (diagonalInches >= 7.0) ? SingleSignOnConstants.DeviceType.TABLET
				: SingleSignOnConstants.DeviceType.PHONE;
	}

	/**
	 * This method checks if network connection is there
	 * 
	 * @param context
	 *            Current Application Context
	 * @return If network connection is there Yes / No flag is returned
	 */
	public static boolean isNetworkConnectionAvailable(Context context) {
		boolean dataConnectionStatus;

		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when there is no active network. This case is treated as not connected.
		NetworkInfo netInfo = connMgr.getActiveNetworkInfo();

		if (netInfo != null) {
			dataConnectionStatus = netInfo.isConnected();
		} else {
			dataConnectionStatus = false;
		}

		return dataConnectionStatus;
	}

	/**
	 * This method is used to copy Files from assets folder to the Application
	 * Data Directory. This method takes three parameter.
	 * 
	 * @param context
	 *            Is the current Application Context
	 * @param fileName
	 *            The name of the file in the assets directory. For example:
	 *            quotefactory.json
	 * @param copyFileTo
	 *            Is the file to which the asset has to be copied.
	 * @return If the file is successfully copied true is returned. Otherwise,
	 *         false is returned.
	 */
	public static boolean copyFileFromAssetsFolder(Context context,
			String fileName, File copyFileTo) {

		boolean success = false;

		// An existing target is never overwritten. The method returns false and logs that the copy
		// was stopped.
		if (context != null && copyFileTo != null && !copyFileTo.exists()
				&& fileName != null && fileName.trim().length() != 0) {

			Log.d("--- FILE COPY ---",
					"File Path: " + copyFileTo.getAbsolutePath());

			String[] pathSegments = copyFileTo.getAbsolutePath().split("/");

			// This is the parent folder name, used only in log messages. For
			// "/data/x/files/a.json" it is "files".
			String folderName = pathSegments[pathSegments.length - 2];

			BufferedReader in = null;
			BufferedWriter out = null;
			try {

				in = new BufferedReader(new InputStreamReader(context
						.getAssets().open(fileName), "UTF-8"));

				out = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(copyFileTo), "UTF-8"));

				String line = null;

				// readLine strips line terminators and each line is rewritten with "\n". The copy
				// therefore always uses "\n" line endings and always ends with a newline, even if
				// the asset did not.
				while ((line = in.readLine()) != null) {
					out.write(line + "\n");
				}

				in.close();

				out.flush();

				out.close();

				Log.d("--- FILE COPY ---", fileName
						+ " file copied from assets folder to " + folderName
						+ " folder in Application's Data Directory");

				success = true;
			} catch (IOException ex) {

				Log.e("--- FILE COPY EXCEPTION ---", "Failure in copying "
						+ fileName
						+ " file from assets folder to " + folderName
						+ " folder in Application's Data Directory" + "\n"
						+ ex.getMessage());
			} finally {

				// The reader and writer are closed here again so they are released when the copy
				// fails partway. After a successful copy they are already closed.
				try {

					if (in != null) {
						in.close();
					}

					if (out != null) {
						out.close();
					}
				} catch (IOException e) {

					Log.e("--- FILE COPY EXCEPTION ---",
							"Failure in closing files during copy of "
									+ fileName
									+ " file from assets folder to "
									+ folderName
									+ " folder in Application's Data Directory"
									+ "\n" + e.getMessage());
				}
			}
		} else {

			if (copyFileTo != null && copyFileTo.exists()) {
				Log.e("--- FILE COPY STOPPED ---",
						"Copy process stopped. File already exists!");
			} else {
				Log.e("--- FILE COPY FAILURE ---",
						"Incorrect parameters provided!");
			}
		}

		return success;
	}

	/**
	 * This method recursively deletes the given directory together with all
	 * the files and directories inside it
	 */
	public static void deleteDirectoryRecursively(String directoryPath) {

		// Directory Path not Null not Empty
		if (directoryPath != null && directoryPath.trim().length() != 0) {

			File fileOrDirectory = new File(directoryPath);

			if (fileOrDirectory != null && fileOrDirectory.exists()) {
				// listFiles returns null when the path is a plain file. In that case the else
				// branch deletes it as a single file.
				File[] list = fileOrDirectory.listFiles();

				if (list != null) {
					for (File file : list) {

						if (file.isDirectory()) {

							deleteDirectoryRecursively(file.getAbsolutePath());
						} else {

							if (file.delete()) {
								Log.d("--- RECURSIVE FILE & FOLDER DELETION ---",
										"File " + file.getName() + " deleted!");
							}
						}
					}

					// if the directory is empty now delete it
					if (fileOrDirectory.list().length == 0
							&& fileOrDirectory.delete()) {

						Log.d("--- RECURSIVE FILE & FOLDER DELETION ---", "File "
								+ fileOrDirectory.getName() + " deleted!");
					}
				} else {

					if (fileOrDirectory.delete()) {
						Log.d("--- RECURSIVE FILE & FOLDER DELETION ---",
								"File " + fileOrDirectory.getName()
										+ " deleted!");
					}
				}
			}
		}
	}

	/**
	 * This method deletes all the files and sub-folders inside the given
	 * folder.
	 * 
	 * @param context
	 *            Current Application Context
	 * @param uri
	 *            Path of the folder whose content is deleted
	 */
	public static boolean deleteSubFolders(Context context, String uri) {

		Log.d(" Utility ", " Inside deleteSubFolders ");

		// uri must not be null. The folder itself is kept and only its contents are removed.
		File file = new File(uri);

		File files[] = file.listFiles();

		if (files == null) {
			Log.d(" Utility ", "--- RECURSIVE FILE & SUB FOLDER DELETION ---"
							+ context.getResources().getString(R.string.files_are_empty));
		} else {

			for (File f : files) {
				if (f.isDirectory()) {

					// Empties the subfolder first, because File.delete below removes a directory
					// only when it is empty.
					deleteSubFolders(context,f.toString());
				}
				if (f.delete()) {
					Log.d("--- RECURSIVE FILE & SUB FOLDER DELETION ---", "File "
							+ f.getName() + " deleted!");
				}
			}
		}

		// Always true, even when some deletions failed.
		return true;
	}

	/**
	 * This method converts a file to byte array. The method takes a String as
	 * input having the complete file path and returns a byte array.
	 */
	public static byte[] fileToBytes(String filePath)
			throws FileNotFoundException, IOException {
		byte[] buf = new byte[4096];
		ByteArrayOutputStream outs = new ByteArrayOutputStream();
		// Opened before the try block, so a missing file throws before anything needs closing. The
		// whole file is held in memory.
		InputStream ins = new FileInputStream(new File(filePath));
		int size;
		try {
			while ((size = ins.read(buf)) != -1) {
				outs.write(buf, 0, size);
			}
			return outs.toByteArray();
		} finally {
			outs.close();
			ins.close();
		}
	}

	public static void forceCloseSingleSignOnService() {
		// Ends the whole process with a non-zero status. Code after this call does not run.
		System.exit(1);
	}
	
	/**
	 * This method checks whether the given application package name represents system app.
	 * @param context current application context
	 * @param targetPackage package name of the application to be checked.
	 */
	public static boolean isSystemApplication(Context context,
            String targetPackage) throws PackageManager.NameNotFoundException {
        final int MASK_SYSTEM_APP = ApplicationInfo.FLAG_SYSTEM;
        boolean sysAppFlag = false;
        ApplicationInfo applicationInfo = context.getPackageManager()
                .getApplicationInfo(targetPackage, 0);
        // Only the ApplicationInfo.FLAG_SYSTEM bit of flags counts. An unknown package throws
        // NameNotFoundException from the line above instead of returning false.
        if ((applicationInfo.flags & MASK_SYSTEM_APP) == MASK_SYSTEM_APP) {
            sysAppFlag = true;
        }
        return sysAppFlag;
    }
}
