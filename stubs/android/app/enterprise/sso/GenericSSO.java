/*
 * Stand-in for the enterprise platform's GenericSSO class, which Robolectric does not have. It
 * holds only what the login screen calls: the customer's brand info, which the host's part (a
 * test or the start) hands it, else null.
 */
package android.app.enterprise.sso;

import android.content.Context;

import java.util.Map;

public class GenericSSO {
    private static final GenericSSO sInstance = new GenericSSO();
    private static Map<String, byte[]> sCustomerBrandInfo;

    public static GenericSSO getInstance(Context context) {
        return sInstance;
    }

    /** Called by the host's part, as the platform's configuration would. */
    public static void setCustomerBrandInfo(Map<String, byte[]> customerBrandInfo) {
        sCustomerBrandInfo = customerBrandInfo;
    }

    public Map<String, byte[]> getCustomerBrandInfo() {
        return sCustomerBrandInfo;
    }
}
