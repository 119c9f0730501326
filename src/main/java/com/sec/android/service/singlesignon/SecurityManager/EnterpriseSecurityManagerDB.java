package com.sec.android.service.singlesignon.SecurityManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.sec.android.service.singlesignon.R;
import com.sec.android.service.singlesignon.constants.SingleSignOnConstants;
import com.sec.android.service.singlesignon.utility.Utility;

/**
 * @class EnterpriseSecurityManagerDB
 * 
 * @brief
 *        This class contains methods to create and delete(including upgrade) the EnterpriseSecurityManager white list database.
 * @details
 *          This class has a singleton class implementation that allows only one instance of the class to be instantiated.
 * 
 */
public class EnterpriseSecurityManagerDB extends SQLiteOpenHelper {
	/* logging tag */
	private static final String CLASS_NAME = EnterpriseSecurityManagerDB.class.getSimpleName();
	
	/* Table name */
	private static final String TABLE_NAME = "EnterpriseSecurityManager";
	
	/* White list Database name*/
	private static final String DATABASE_NAME = "EnterpriseSecurityManagerDB.db";
	
	/* Database version */
	private static final int DATABASE_VERSION = 1;
	
	/* table column name */
	private static final String PACKAGE = "package";
	
	// The only instance of the EnterpriseSecurityManagerDB class.
	private static EnterpriseSecurityManagerDB instance = null;
	
	/**
	 * Reassigned on every getDBHelper call. The logging paths read their resource strings through
	 * it.
	 */
	private static Context sContext = null;
	
	/**
	 * @brief Get the instance of the EnterpriseSecurityManagerDB.
	 * 
	 * @param context Context of the calling class.
	 *            
	 * @return EnterpriseSecurityManagerDB Returns the instance of the EnterpriseSecurityManagerDB.
	 */
	public static EnterpriseSecurityManagerDB getDBHelper(Context context){
		Utility.writeToLog(CLASS_NAME, "getDBHelper", SingleSignOnConstants.DEBUG, "Inside getDBHelper");
		// This is stored even when the instance already exists. Later log messages use the latest
		// caller's resources, while the helper keeps the context it was built with.
		sContext = context;
		if (instance == null) {
			Utility.writeToLog(CLASS_NAME, "getDBHelper", SingleSignOnConstants.DEBUG, sContext.getResources().getString(R.string.db_helper_instance_is_null));
			try {
				// On SQLiteException the instance stays null, so this call returns null and the
				// next call tries again.
				instance = new EnterpriseSecurityManagerDB(context);
			} catch (SQLiteException e) {
				Utility.writeToLog(CLASS_NAME, "getDBHelper", SingleSignOnConstants.ERROR, instance+e.getMessage());
			}
		}
 		return instance;
	}

	/**
	 * @brief Constructs a new DatabaseHelper instance.
	 * 
	 * @param context Context of the calling class.
	 */
	public EnterpriseSecurityManagerDB(Context context) {
		// SQLiteOpenHelper opens the file lazily. onCreate and onUpgrade run on the first
		// getWritableDatabase or getReadableDatabase call, not here.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		Utility.writeToLog(CLASS_NAME, "EnterpriseSecurityManagerDB", SingleSignOnConstants.DEBUG, "Inside EnterpriseSecurityManagerDB");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createWhiteListDB(db);
	}
	
	/**
	 * @brief
	 * Creates the EnterpriseSecurityManager database.
	 * 
	 * @param db SQLiteDatabase instance.
	 * 
	 */
	public void createWhiteListDB(SQLiteDatabase db) {
		Utility.writeToLog(CLASS_NAME, "createWhiteListDB", SingleSignOnConstants.DEBUG, "Inside createWhiteListDB");
		try {
			// An integer primary key "_id" aliases the rowid, so db.insert returns it. The package
			// column has no unique constraint; uniqueness depends on the check in
			// addPackagesToWhiteList.
			String str = "create table " + TABLE_NAME
					+ "(\"_id\" integer primary key, \"" + PACKAGE + "\" text );";
			db.execSQL(str);
		} catch (SQLiteDatabaseCorruptException e) {
			Utility.writeToLog(CLASS_NAME, "createWhiteListDB", SingleSignOnConstants.ERROR, sContext.getResources().getString(R.string.database_corrupted)+e.getMessage());
			// Rethrown so that opening fails and no version is recorded for a database without its table.
			throw e;
		} catch (SQLiteException e) {
			Utility.writeToLog(CLASS_NAME, "createWhiteListDB", SingleSignOnConstants.ERROR, sContext.getResources().getString(R.string.db_creation_failed)+e.getMessage());
			throw e;
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,	int newVersion) {
		Utility.writeToLog(CLASS_NAME, "onUpgrade", SingleSignOnConstants.DEBUG, "Inside onUpgrade");
			try {
				// An upgrade discards every white-list row and recreates the table empty, also where
				// the table is missing.
				String str = "drop table if exists " + TABLE_NAME;
				db.execSQL(str);
				onCreate(db);
			} catch (SQLiteDatabaseCorruptException e) {
				Utility.writeToLog(CLASS_NAME, "onUpgrade", SingleSignOnConstants.ERROR, sContext.getResources().getString(R.string.database_corrupted)+e.getMessage());
				throw e;
			} catch (SQLiteException e) {
				Utility.writeToLog(CLASS_NAME, "onUpgrade", SingleSignOnConstants.ERROR, sContext.getResources().getString(R.string.on_upgrade_failed)+e.getMessage());
				throw e;
			}
	}
	
	/**
	 * @brief This method adds packages to white list.
	 * 
	 * @param packages
	 *            Array of packages to white list.
	 *            
	 * @return long Returns the row ID of the last inserted package, 0 if nothing was inserted.
	 * 			   Returns -1 on failure.
	 */
	public long addPackagesToWhiteList(String[] packages) {
		Utility.writeToLog(CLASS_NAME, "addPackagesToWhiteList", SingleSignOnConstants.DEBUG, "Inside addPackagesToWhiteList");
		try {
			// This stays 0 for an empty array or when every package is already present. Otherwise
			// it holds the last insert's result: for ["a","b"], both new, the row id of "b", or -1
			// if that insert failed.
			long retValue = 0;
			// retrieve an SQLiteDatabase reference
			SQLiteDatabase db = this.getWritableDatabase();

			// create a key-value pair object
			ContentValues rowToInsert = new ContentValues();

			// Insert all the packages in the list into database, if it is not already there.
			for (String packageName : packages) {
				// Each package is checked with its own query. A repeat within the same array is
				// skipped because its first copy has already been inserted.
				if (isPackagePresentInWhiteList(packageName)) {
					Utility.writeToLog(CLASS_NAME, "addPackagesToWhiteList", SingleSignOnConstants.DEBUG, sContext.getResources().getString(R.string.package_already_present_in_db));
				} else {
					// The same ContentValues is reused; put replaces its only key on each pass.
					rowToInsert.put(PACKAGE, packageName);
					// insert a new record into the database
					retValue = db.insert(TABLE_NAME, null, rowToInsert);
				}
			}
			return retValue;
		} catch (SQLiteException e) {
			Utility.writeToLog(CLASS_NAME, "addPackagesToWhiteList", SingleSignOnConstants.ERROR, sContext.getResources().getString(R.string.add_packages_to_white_list_failed)+e.getMessage());
		}
		return -1;
	}
	
	/**
	 * Remove the packages specified from the EnterpriseSecurityManager table.
	 * 
	 * @param packages
	 *            Array of packages to remove from white list.
	 *            
	 * @return int Returns the number of rows deleted for the last package, 1 if the array is empty.
	 * 			   Returns -1 on failure.
	 */
	public int removePackagesFromWhiteList(String[] packages) {
		Utility.writeToLog(CLASS_NAME, "removePackagesFromWhiteList", SingleSignOnConstants.DEBUG, "Inside removePackagesFromWhiteList");
		try {
			// Each delete overwrites this. For ["a","b"], where "a" removes 1 row and "b" none,
			// the result is 0. An empty array gives 1.
			int retValue = 1;
			// retrieve an SQLiteDatabase reference
			SQLiteDatabase db = this.getWritableDatabase();

			// Remove the packages in the package from white list.
			for (String packageName : packages) {
				String whereClause = PACKAGE + " = ?";
		        String[] whereArgs = {packageName};
		       
		        // Removes every row with this package name, including duplicates.
		        retValue = db.delete(TABLE_NAME, whereClause, whereArgs);
				
			}

			return retValue;
		} catch (SQLiteException e) {
			Utility.writeToLog(CLASS_NAME, "removePackagesFromWhiteList", SingleSignOnConstants.ERROR, sContext.getResources().getString(R.string.remove_packages_from_white_list_failed)+e.getMessage());
		}
		return -1;
	}
	
	/**
	 * Returns whether the given package is present in the white list.
	 * 
	 * @param packageName
	 * 			  the white list application package name that is checked in the table
	 * @return boolean Returns true if the package is present.
	 * 			   Returns false otherwise or on failure.
	 */
	public boolean isPackagePresentInWhiteList(String packageName) {
		Utility.writeToLog(CLASS_NAME, "isPackagePresentInWhiteList", SingleSignOnConstants.DEBUG, "Inside isPackagePresentInWhiteList");
		Cursor cursor = null;
		boolean status = false;
		
		try {
			// retrieve an SQLiteDatabase reference
			SQLiteDatabase db = this.getWritableDatabase();
			// Set before the query so that only the no-match branch or an exception turns it back
			// to false.
			status = true;
			String selection = PACKAGE + " = ?";
	        String[] selectionArgs = {packageName}; 

	        cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
			
			if (cursor.moveToFirst()) {
				Utility.writeToLog(CLASS_NAME, "isPackagePresentInWhiteList", SingleSignOnConstants.DEBUG, sContext.getResources().getString(R.string.package_already_present_in_whitelist));
			} else {
				status = false;
			}
		} catch (SQLiteException e) {
			Utility.writeToLog(CLASS_NAME, "isPackagePresentInWhiteList", SingleSignOnConstants.ERROR, sContext.getResources().getString(R.string.is_package_present_in_whitelist_failed)+e.getMessage());
			status = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return status;
	}
	
	/**
	 * @brief This method upgrades the EnterpriseSecurityManager database.
	 * 
	 * @param newVersion Version to be upgraded.
	 * 	            
	 */
	public void upgradeDatabase(int newVersion) {
		Utility.writeToLog(CLASS_NAME, "upgradeDatabase", SingleSignOnConstants.DEBUG, "Inside upgradeDatabase");
		try {
			// Opening may first run onCreate or onUpgrade for DATABASE_VERSION. The onUpgrade
			// below then drops and recreates the table whatever newVersion is, and the stored
			// version is left unchanged.
			SQLiteDatabase db = this.getReadableDatabase();
			
			int curVersion = db.getVersion();
						
			onUpgrade(db, curVersion, newVersion);
		} catch (SQLiteException e) {
			Utility.writeToLog(CLASS_NAME, "upgradeDatabase", SingleSignOnConstants.ERROR, sContext.getResources().getString(R.string.failed_to_upgrade_database)+e.getMessage());
		}
	}
	
	/**
	 * @brief This method deletes the Enterprise Security Manager database.
	 *            
	 * @return boolean Returns true or false based on whether database deletion is successful or not.
	 */
	public boolean deleteDatabase() {
		Utility.writeToLog(CLASS_NAME, "deleteDatabase", SingleSignOnConstants.DEBUG, "Inside deleteDatabase");
		boolean bflag = false;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			// The file is opened and then closed so the helper holds no open connection when it is
			// deleted. If opening fails, false is returned and nothing is deleted.
			db.close();
		} catch (SQLiteException e) {
			Utility.writeToLog(CLASS_NAME, "deleteDatabase", SingleSignOnConstants.ERROR, sContext.getResources().getString(R.string.delete_database_failed)+e.getMessage());
			
			return bflag;
		}

		try {
			// False when the platform could not delete the file.
			bflag = sContext.deleteDatabase(DATABASE_NAME);
		} catch (SQLiteException e) {
			Utility.writeToLog(CLASS_NAME, "deleteDatabase", SingleSignOnConstants.ERROR, "deleteDatabase failed "+e.getMessage());
			bflag = false;
		}
		return bflag;

	}

	
}
