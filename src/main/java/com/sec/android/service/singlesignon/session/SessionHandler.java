/*
 * Keeps one process-wide registry that maps small positive integer IDs to SessionInfo entries,
 * holding at most one entry for each pair of requested service and calling package, with both
 * compared ignoring case. getInstance creates the single instance lazily, and destroyInstance
 * empties the map and drops the instance, so the next getInstance starts with an empty registry.
 * addSession assigns the lowest free ID. Lookups by ID or by service and package log an error and
 * return a not-found constant when nothing matches.
 */
package com.sec.android.service.singlesignon.session;

import android.content.Context;

import com.sec.android.service.singlesignon.R;
import com.sec.android.service.singlesignon.constants.SingleSignOnConstants;
import com.sec.android.service.singlesignon.utility.Utility;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * This is session handler class
 */
public class SessionHandler {
  
  private final static String CLASS_NAME = SessionHandler.class.getSimpleName();
  
  private static SessionHandler sSSOServiceSessionHandler;
  private Context mContext;
  private HashMap<Integer, SessionInfo> mSessionMap;
  
  /**
   * Does nothing when an instance already exists, so the context passed on the first call is the
   * one kept.
   */
  public static void createInstance(Context context) {
    if (sSSOServiceSessionHandler == null) {
      sSSOServiceSessionHandler = new SessionHandler(context);
    }
  }
  
  public static SessionHandler getInstance(Context context) {
    if (sSSOServiceSessionHandler == null) {
      createInstance(context);
    }
    return sSSOServiceSessionHandler;
  }
  
  /**
   * References to the old instance taken before this call see a null map afterwards, so callers
   * must fetch a new one through getInstance.
   */
  public static void destroyInstance() {
    if (sSSOServiceSessionHandler != null) {
      sSSOServiceSessionHandler.mSessionMap.clear();
      sSSOServiceSessionHandler.mSessionMap = null;
      sSSOServiceSessionHandler.mContext = null;
      sSSOServiceSessionHandler = null;
    }
  }
  
  private SessionHandler(Context context) {
    this.mContext = context;
    mSessionMap = new HashMap<Integer, SessionInfo>();
  }
  
  private boolean hasSessionId(int sessionID) {
    return mSessionMap.containsKey(sessionID);
  }
  
  /**
   * Computes, without storing, the smallest positive integer not yet used as a key, so IDs freed
   * by removeSession are reused: keys {1,2,4} give max 4 and the loop returns 3; keys {1,2} leave
   * the loop empty-handed and return 3; an empty map returns 1.
   */
  private int setSessionId() {
    Set<Integer> sessionIDSet = mSessionMap.keySet();
    int maxSessionID = 0;
    if (!sessionIDSet.isEmpty()) {
      maxSessionID = Collections.max(sessionIDSet);
    }
    
    for (int i = 1; i < maxSessionID + 1; i++) {
      if (!mSessionMap.containsKey(i)) {
        return i;
      }
    }
    return maxSessionID + 1;
  }
  
  public void addSession(SessionInfo sessionInfo) {
    // An existing entry for the same service and package is kept and the new SessionInfo is
    // dropped, not swapped in; on a new pair, getSessionId still logs its not-found error.
    if ((!mSessionMap.isEmpty()) && (getSessionId(sessionInfo) != SingleSignOnConstants.SESSION_ID_NOT_FOUND)) {
      // If corresponding entry present in session map
      Utility.writeToLog(CLASS_NAME, "addSession", SingleSignOnConstants.INFO,
          mContext.getResources().getString(R.string.session_exists));
    }
    else {
      // New session id will be added in sessionHandler map
      int sessionId = setSessionId();
      // The key was just chosen as unused, so this check only guards the put.
      if (!mSessionMap.containsKey(sessionId)) {
        mSessionMap.put(sessionId, sessionInfo);
      }
      else {
        Utility.writeToLog(CLASS_NAME, "addSession", SingleSignOnConstants.ERROR,
            mContext.getResources().getString(R.string.adding_new_session_fail_error));
      }
    }
  }
  
  public void removeSession(int sessionID) {
    if (hasSessionId(sessionID)) {
      mSessionMap.remove(sessionID);
    }
    else {
      Utility.writeToLog(CLASS_NAME, "removeSession", SingleSignOnConstants.ERROR, mContext.getResources().getString(
          R.string.session_for_id_does_not_exist_error, sessionID));
    }
  }
  
  /**
   * Linear scan over every entry that returns the first key whose service and package both match
   * ignoring case; addSession keeps such pairs unique, so the unspecified HashMap order does not
   * change the result.
   */
  public int getSessionId(String sessionRequestedService, String sessionApplicationPackageName) {
    if (!mSessionMap.isEmpty()) {
      Set<Integer> keySet = mSessionMap.keySet();
      Iterator<Integer> iterator = keySet.iterator();
      
      // Iterate through each values of HashMap
      while (iterator.hasNext()) {
        int key = iterator.next();
        SessionInfo value = mSessionMap.get(key);
        if (value != null) {
          String reqServiceName = value.getRequestedService();
          String callingApplicationPackageName = value.getCallingApplicationPackageName();
          
          if (reqServiceName.equalsIgnoreCase(sessionRequestedService)
              && callingApplicationPackageName.equalsIgnoreCase(sessionApplicationPackageName))
            return key;
        }
      }
    }
    Utility.writeToLog(
        CLASS_NAME,
        "getSessionId",
        SingleSignOnConstants.ERROR,
        mContext.getResources().getString(
            R.string.session_for_service_and_application_does_not_exist_error,
            sessionRequestedService, sessionApplicationPackageName));
    
    return SingleSignOnConstants.SESSION_ID_NOT_FOUND;
  }
  
  public int getSessionId(SessionInfo sessionInfo) {
    String sessionRequestedService = sessionInfo.getRequestedService();
    String sessionApplicationPackageName = sessionInfo.getCallingApplicationPackageName();
    return getSessionId(sessionRequestedService, sessionApplicationPackageName);
  }
  
  public SessionInfo getSessionInfo(int sessionID) {
    // Starts from the not-found constant so an unknown ID returns it after logging.
    SessionInfo sessionInfo = SingleSignOnConstants.SESSION_INFO_NOT_FOUND;
    if (hasSessionId(sessionID)) {
      sessionInfo = mSessionMap.get(sessionID);
    }
    else {
      Utility.writeToLog(CLASS_NAME, "getSessionInfo", SingleSignOnConstants.ERROR, mContext.getResources().getString(
          R.string.session_for_id_does_not_exist_error, sessionID));
    }
    return sessionInfo;
  }
}
