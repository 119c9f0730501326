/*
 * Checks that SessionHandler keys sessions by service name and calling package regardless of case,
 * and hands a freed id to the next new session.
 */
package com.sec.android.service.singlesignon.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.sec.android.service.singlesignon.ServiceTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One session per requested service and calling app, ignoring case; freed ids are reused. */
@RunWith(RobolectricTestRunner.class)
public class SessionHandlerTest extends ServiceTestBase {

    @Test
    public void sessionsAreKeyedByServiceAndAppAndFreedIdsAreReused() {
        SessionHandler sessions = SessionHandler.getInstance(app);
        SessionInfo mail = new SessionInfo("HTTP@host.sso.test", "com.example.mail", null);
        sessions.addSession(mail);
        sessions.addSession(new SessionInfo("HTTP@host.sso.test", "com.example.chat", null));
        // This differs from the first session only in case, so it gets no id of its own. Session 1
        // still holds the first object, and after id 1 is freed and taken again, the next new
        // session gets 3.
        sessions.addSession(new SessionInfo("http@HOST.sso.test", "com.example.mail", null));
        assertEquals(1, sessions.getSessionId("http@host.SSO.test", "COM.example.mail"));
        assertEquals(2, sessions.getSessionId("HTTP@host.sso.test", "com.example.chat"));
        // An unknown service and package pair gives -1.
        assertEquals(-1, sessions.getSessionId("HTTP@other.sso.test", "com.example.mail"));
        assertSame(mail, sessions.getSessionInfo(1));

        sessions.removeSession(1);
        assertNull(sessions.getSessionInfo(1));
        // The lowest free id, 1, is reused. Id 2 is still held by the chat session, so the session
        // after that gets 3.
        sessions.addSession(new SessionInfo("HTTP@other.sso.test", "com.example.mail", null));
        assertEquals(1, sessions.getSessionId("HTTP@other.sso.test", "com.example.mail"));
        sessions.addSession(new SessionInfo("HTTP@third.sso.test", "com.example.mail", null));
        assertEquals(3, sessions.getSessionId("HTTP@third.sso.test", "com.example.mail"));
    }
}
