/*
 * Checks how Krb5Helper reads ticket and renew lifetimes from krb5.conf, and when it treats a TGT
 * as renewable.
 */
package com.sec.android.service.singlesignon.protocols.Kerberos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sec.android.service.singlesignon.ServiceTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The rules that kinit and the TGT renewal rest on. */
@RunWith(RobolectricTestRunner.class)
public class Krb5HelperTest extends ServiceTestBase {

    /**
     * Writes or deletes krb5.conf at the helper's own path and then parses it again, so each case
     * depends only on that file's content.
     */
    private Krb5Helper lifetimesFrom(String conf) throws Exception {
        Krb5Helper helper = Krb5Helper.getInstance(app);
        File file = new File(helper.getKerberosConfFilePath());
        if (conf == null) {
            file.delete();
        }
        else {
            Files.write(file.toPath(), conf.getBytes(StandardCharsets.UTF_8));
        }
        helper.initializeConfParameters();
        return helper;
    }

    @Test
    public void ticketLifetimesComeFromKrb5ConfWithDefaultsAndZeroMeaningNotRenewable() throws Exception {
        // With no file, the lifetimes fall back to 1d and 30d.
        Krb5Helper helper = lifetimesFrom(null);
        assertEquals("1d", helper.getTicketLifetime());
        assertEquals("30d", helper.getRenewLifetime());

        // The commented-out line is skipped, and tab-indented entries are read.
        helper = lifetimesFrom("[libdefaults]\n# ticket_lifetime = 5h\n\tticket_lifetime = 2h\n\trenew_lifetime = 7d\n");
        assertEquals("2h", helper.getTicketLifetime());
        assertEquals("7d", helper.getRenewLifetime());

        // A renew lifetime of 0d becomes an empty string, while the ticket lifetime keeps its 1d
        // default.
        helper = lifetimesFrom("[libdefaults]\n\trenew_lifetime = 0d\n");
        assertEquals("1d", helper.getTicketLifetime());
        assertEquals("", helper.getRenewLifetime());
    }

    @Test
    public void aTicketIsRenewableOnlyWhileValidAndBeforeItsRenewLimit() {
        Krb5Helper helper = Krb5Helper.getInstance(app);
        long now = System.currentTimeMillis();
        long hour = 3600000L;
        // The three times are issue, expiry and renew limit. Here the ticket was issued an hour
        // ago, expires in an hour and can be renewed for a day, so it is renewable. The other
        // cases fail because the renew limit is 0, the ticket has already expired, or the renew
        // limit is no later than the expiry.
        assertTrue(helper.isTGTRenewable(now - hour, now + hour, now + 24 * hour));
        assertFalse(helper.isTGTRenewable(now - hour, now + hour, 0));
        assertFalse(helper.isTGTRenewable(now - 2 * hour, now - hour, now + 24 * hour));
        assertFalse(helper.isTGTRenewable(now - hour, now + hour, now + hour));
    }
}
