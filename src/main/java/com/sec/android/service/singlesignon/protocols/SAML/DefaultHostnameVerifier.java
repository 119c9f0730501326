package com.sec.android.service.singlesignon.protocols.SAML;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

/**
 * Checks that a certificate was issued for a host: its DNS subject alternative names, else the
 * subject's common name. A leading "*." matches exactly one label; case is ignored.
 */
public class DefaultHostnameVerifier {

  private static final int SUBJECT_ALT_NAME_DNS = 2;
  // A CN attribute of an RFC 2253 name, with its escaped characters.
  private static final Pattern COMMON_NAME = Pattern.compile("(?:^|,)\\s*CN=((?:\\\\.|[^,\\\\])*)",
      Pattern.CASE_INSENSITIVE);

  public boolean verify(String host, X509Certificate cert) throws SSLException {
    List<String> names = new ArrayList<String>();
    try {
      Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
      if (altNames != null) {
        for (List<?> altName : altNames) {
          if (((Integer) altName.get(0)) == SUBJECT_ALT_NAME_DNS) {
            names.add((String) altName.get(1));
          }
        }
      }
      if (names.isEmpty()) {
        Matcher cn = COMMON_NAME.matcher(cert.getSubjectX500Principal().getName());
        while (cn.find()) {
          names.add(cn.group(1).replaceAll("\\\\(.)", "$1"));
        }
      }
    }
    catch (CertificateParsingException e) {
      throw new SSLException(e);
    }
    for (String name : names) {
      if (matches(host.toLowerCase(Locale.ROOT), name.toLowerCase(Locale.ROOT))) {
        return true;
      }
    }
    return false;
  }

  private static boolean matches(String host, String name) {
    if (name.startsWith("*.")) {
      int firstDot = host.indexOf('.');
      return firstDot > 0 && host.substring(firstDot).equals(name.substring(1));
    }
    return host.equals(name);
  }
}
