package com.sec.android.service.singlesignon;

import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: plays Android's part on Robolectric. It creates SingleSignOnService as Android
 * does, binds each of its four actions and one unknown action, and prints what each bind gave
 * (to stderr: the service's logger silences System.out).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        ServiceController<SingleSignOnService> controller =
            Robolectric.buildService(SingleSignOnService.class).create();
        String[] actions = {"com.samsung.safe.auth", "com.samsung.krb.auth", "com.samsung.safe.auth.mgmt2",
            "com.sec.android.service.singlesignon.genericssoconnection", "com.example.unknown"};
        for (String action : actions) {
            IBinder binder = controller.get().onBind(new Intent(action));
            System.err.println("bind " + action + " -> "
                + (binder == null ? "null" : binder.getClass().getSimpleName()));
        }
        controller.destroy();
    }
}
