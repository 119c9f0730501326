/*
 * Holds the data for one session: the requested service name, the calling application's package
 * name and a GSS name object for the service, all set once in the constructor and only read
 * afterwards.
 */
package com.sec.android.service.singlesignon.session;

import com.sec.android.service.singlesignon.gss.swig.gss_name_t_desc;

/**
 * This is session information class with three members
 */
public class SessionInfo {
  private String mRequestedService;
  private String mCallingApplicationPackageName;
  /**
   * SessionHandler matches sessions only on the two strings, so this field plays no part in
   * finding duplicates.
   */
  private gss_name_t_desc mRequestedServiceGSSName;
  
  public SessionInfo(String requestedService, String callingApplicationPackageName,
      gss_name_t_desc requestedServiceGSSName) {
    mRequestedService = requestedService;
    mCallingApplicationPackageName = callingApplicationPackageName;
    mRequestedServiceGSSName = requestedServiceGSSName;
  }
  
  public String getRequestedService() {
    return mRequestedService;
  }
  
  public gss_name_t_desc getRequestedServiceGSSName() {
    return mRequestedServiceGSSName;
  }
  
  public String getCallingApplicationPackageName() {
    return mCallingApplicationPackageName;
  }
}
