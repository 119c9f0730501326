/*
 * Drives the login activity and its settings activity under Robolectric, on top of the base class
 * that starts a fresh service for each test. Small helpers open the login screen, read its prompt
 * text and logo drawable, and rebuild the service under new device qualifiers. Each test then acts
 * through views, menu items, local broadcasts and dialogs, and calls idle() so that work posted to
 * the main looper has run before it asserts. Brand info is held in a static field, so it is
 * cleared after every test to keep it from carrying into the next one.
 */
package com.sec.android.service.singlesignon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.enterprise.sso.GenericSSO;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sec.android.service.singlesignon.SecurityManager.EnterpriseSecurityManagerPrefs;
import com.sec.android.service.singlesignon.activity.KerberosLoginActivity;
import com.sec.android.service.singlesignon.activity.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The login screen and its settings screen, as the user sees and uses them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends ServiceTestBase {

    @After
    public void forgetBrandInfo() {
        // GenericSSO keeps the brand map in a static field, so a map set by one test would still
        // be there when the next test opens the login screen.
        GenericSSO.setCustomerBrandInfo(null);
    }

    private ActivityController<KerberosLoginActivity> openLogin() {
        // setup() takes the activity through create, start, resume and visible, so its views and
        // listeners exist before a test reads them; each call builds a new activity instance.
        return Robolectric.buildActivity(KerberosLoginActivity.class).setup();
    }

    private static String prompt(KerberosLoginActivity screen) {
        return ((TextView) screen.findViewById(R.id.loginRequestTextView)).getText().toString();
    }

    private static Drawable logo(KerberosLoginActivity screen) {
        return ((ImageView) screen.findViewById(R.id.knoxSSOImageView)).getDrawable();
    }

    /** Runs the service on a device of this size and orientation. */
    private void onDevice(String qualifiers) throws Exception {
        // The qualifiers apply to components created after this call, so the service must be
        // rebuilt for the new screen size and density to reach it.
        RuntimeEnvironment.setQualifiers(qualifiers);
        // The old service is destroyed before startNewProcess replaces the controller; the base
        // class's teardown only destroys the newest controller, so the old service would otherwise
        // never get onDestroy.
        controller.destroy();
        startNewProcess();
    }

    private void writeLogo() throws Exception {
        // The 100 by 80 source bitmap is what each device's expected logo size is scaled from.
        Bitmap bitmap = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        // try-with-resources closes the stream, so the whole PNG is on disk before the login
        // screen reads the logo path.
        try (FileOutputStream out = new FileOutputStream(SingleSignOnService.getSSOServiceCustomerLogoPath())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void placeholderLogoFollowsDeviceTypeAndOrientation() throws Exception {
        // Each row pairs device qualifiers with the placeholder logo resource the screen should
        // pick. The small portrait and landscape screens get images for their orientation, while
        // the 800 by 1280 and 1280 by 800 screens share one image, so orientation does not matter
        // at that size.
        Object[][] devices = {{"w320dp-h470dp-port-mdpi", R.drawable.knox_sso_img_port},
            {"w470dp-h320dp-land-mdpi", R.drawable.knox_sso_img_land},
            {"w800dp-h1280dp-port-mdpi", R.drawable.knox_sso_img},
            {"w1280dp-h800dp-land-mdpi", R.drawable.knox_sso_img}};
        for (Object[] device : devices) {
            onDevice((String) device[0]);
            // getCreatedFromResId shows which resource the drawable was loaded from; the qualifier
            // string is the assertion message, so a failure names the device.
            assertEquals((String) device[0], device[1], shadowOf(logo(openLogin().get())).getCreatedFromResId());
        }
    }

    @Test
    public void pushedLogoIsShownScaledForThePhoneAndTablet() throws Exception {
        // Each row gives qualifiers, expected width and expected height of the displayed logo. The
        // expected sizes do not keep the source's 5:4 ratio: 360 by 253 is about 1.42:1. The third
        // row is hdpi, so density also takes part in the result.
        Object[][] devices = {{"w320dp-h470dp-port-mdpi", 360, 253}, {"w470dp-h320dp-land-mdpi", 284, 200},
            {"w800dp-h1280dp-port-hdpi", 729, 629}};
        for (Object[] device : devices) {
            onDevice((String) device[0]);
            // The logo is written after each restart and before the screen opens, because the
            // screen reads the file when it is created.
            writeLogo();
            Bitmap shown = ((BitmapDrawable) logo(openLogin().get())).getBitmap();
            assertEquals((String) device[0], device[1], shown.getWidth());
            assertEquals((String) device[0], device[2], shown.getHeight());
        }
    }

    @Test
    public void promptNamesTheCompanyOrTheBrandFromThePlatform() throws Exception {
        // With no company name and no brand stored, the prompt is the generic string.
        assertEquals(app.getString(R.string.login_request_generic), prompt(openLogin().get()));
        EnterpriseSecurityManagerPrefs.getInstance(app).setCompanyName("Example Corp");
        // Once a company name is stored in the prefs, the prompt formats it into the login_request
        // string.
        assertEquals(app.getString(R.string.login_request, "Example Corp"), prompt(openLogin().get()));

        ByteArrayOutputStream logo = new ByteArrayOutputStream();
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, logo);
        Map<String, byte[]> brand = new HashMap<String, byte[]>();
        // The name and the PNG logo go into the map as bytes, under the keys the login screen
        // reads.
        brand.put("customer_brand_name", "Brand Inc".getBytes());
        brand.put("customer_brand_logo", logo.toByteArray());
        GenericSSO.setCustomerBrandInfo(brand);
        KerberosLoginActivity screen = openLogin().get();
        // Brand info takes precedence over the stored company name.
        assertEquals(app.getString(R.string.login_request, "Brand Inc"), prompt(screen));
        // The brand name is also written back to the prefs, replacing the company name stored
        // earlier in this test.
        assertEquals("Brand Inc", EnterpriseSecurityManagerPrefs.getInstance(app).getCompanyName());
        assertTrue(logo(screen) instanceof BitmapDrawable);
        // The saved logo file is exactly as long as the PNG bytes in the map, so the bytes are
        // stored without being re-encoded.
        assertEquals(logo.size(), new File(SingleSignOnService.getSSOServiceCustomerLogoPath()).length());
    }

    @Test
    public void loginIsEnabledOnlyWithBothFieldsAndSendsThem() throws Exception {
        KerberosLoginActivity screen = openLogin().get();
        EditText user = screen.findViewById(R.id.username);
        EditText password = screen.findViewById(R.id.password);
        Button login = screen.findViewById(R.id.login);
        // Login stays disabled until both fields hold text, and clearing either field disables it
        // again, as the next steps show.
        assertFalse(login.isEnabled());
        user.setText("alice@sso.test");
        assertFalse(login.isEnabled());
        password.setText("secret");
        assertTrue(login.isEnabled());
        user.setText("");
        assertFalse(login.isEnabled());
        // The padded user name is set so that the assertion below can show the spaces are trimmed
        // before sending.
        user.setText(" alice@sso.test ");

        List<Intent> sent = new ArrayList<Intent>();
        // The receiver is registered before the click so it sees the broadcast. The test reads the
        // name and password from this broadcast's extras.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("android.intent.action.USER_DETAILS"));
        login.performClick();
        // LocalBroadcastManager delivers through the main looper, so nothing arrives until the
        // looper is idled.
        idle();
        assertEquals(1, sent.size());
        assertEquals("alice@sso.test", sent.get(0).getStringExtra("USERNAME"));
        assertEquals("secret", sent.get(0).getStringExtra("PASSWORD"));
        // A progress dialog stays up while the screen waits for the service's answer.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private void statusFromService(long statusCode) throws Exception {
        // The service reports a login outcome with this local broadcast, carrying the code as a
        // long extra; idle() lets the login screen's receiver run.
        Intent status = new Intent("android.intent.action.TO_LOGIN_ACTIVITY_FROM_SERVICE");
        status.putExtra("STATUS_CODE", statusCode);
        LocalBroadcastManager.getInstance(app).sendBroadcast(status);
        idle();
    }

    @Test
    public void statusFromTheServiceClosesTheScreenOrShowsTheError() throws Exception {
        KerberosLoginActivity screen = openLogin().get();
        // This code makes the screen show a network error alert instead of closing. The screen
        // stays open until the user confirms with the positive button.
        statusFromService(-1765328228L);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(app.getString(R.string.no_network_connection_error), shadowOf(error).getMessage().toString());
        assertEquals(app.getString(R.string.network_error), shadowOf(error).getTitle().toString());
        assertFalse(screen.isFinishing());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());

        screen = openLogin().get();
        // Status 0 finishes the screen at once.
        statusFromService(0L);
        assertTrue(screen.isFinishing());
    }

    private ActivityController<SettingsActivity> openSettingsFrom(ActivityController<KerberosLoginActivity> login) {
        // Robolectric records the intent instead of launching the activity, so the settings
        // activity is built from that recorded intent.
        shadowOf(login.get()).clickMenuItem(R.id.menu_settings);
        Intent started = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // The login screen is paused, as Android would pause it when another activity comes to the
        // front; it is resumed later when the test returns to it.
        login.pause();
        return Robolectric.buildActivity(SettingsActivity.class, started).setup();
    }

    private static PreferenceFragment preferences(SettingsActivity settings) {
        // The settings activity hosts its PreferenceFragment in the content frame.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void settingsShowTheVersionAndBackReturnsToTheOpenLoginScreen() throws Exception {
        ActivityController<KerberosLoginActivity> login = openLogin();
        ActivityController<SettingsActivity> settings = openSettingsFrom(login);
        assertFalse(login.get().isFinishing());
        assertEquals("V2.3.1-7", preferences(settings.get()).findPreference("pref_version").getSummary());

        // Back finishes only the settings screen; the login screen behind it is resumed and is
        // still not finishing.
        settings.get().onBackPressed();
        settings.pause();
        idle();
        assertTrue(settings.get().isFinishing());
        login.resume();
        assertFalse(login.get().isFinishing());
    }

    @Test
    public void exportLogsChecksTheAddressAndMailsTheZippedLogs() throws Exception {
        ActivityController<SettingsActivity> settings = openSettingsFrom(openLogin());
        PreferenceFragment fragment = preferences(settings.get());
        EditTextPreference export = (EditTextPreference) fragment.findPreference("pref_export_logs");
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // An EditTextPreference opens its dialog only when its list row is clicked, so the loop
        // finds the row whose adapter item is this preference and clicks that row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == export) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        AlertDialog dialog = (AlertDialog) export.getDialog();
        Button send = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Send starts disabled while the field is empty.
        assertFalse(send.isEnabled());
        // These are rejected: no at sign, nothing after it, no dot in the domain, a space inside
        // the address, and a one-letter top-level domain.
        for (String bad : new String[] {"admin", "admin@", "admin@example", "ad min@example.com", "admin@example.c"}) {
            export.getEditText().setText(bad);
            assertFalse(bad, send.isEnabled());
        }
        // An address padded with spaces and holding a plus sign and dots is accepted; the mail
        // intent below carries it trimmed.
        export.getEditText().setText("  sso+it.admin@mail.example.com ");
        assertTrue(send.isEnabled());

        // A lock file placed beside the log files lets the test check that lock files are left out
        // of the zip.
        new File(SingleSignOnService.getSSOServiceLogDirectoryPath(), "KerberosApp0.log.lck").createNewFile();
        send.performClick();
        idle();
        // The send opens a chooser that wraps an ACTION_SEND intent carrying the address and the
        // zip as its stream.
        Intent chooser = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("sso+it.admin@mail.example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        List<String> entries = new ArrayList<String>();
        // The zip is read from the URI's file path, and only the entry names are collected.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip.getPath()))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        assertTrue(entries.toString(), entries.contains("KerberosApp0.log"));
        assertFalse(entries.toString(), entries.toString().contains(".lck"));
        assertNotNull(zip);
    }
}
