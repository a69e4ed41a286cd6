/*
 * Tests the MyVoiceNation sign-in flow against an MvnServer started once for the class. An action
 * such as checkin, like or login opens a login dialog when there is no token. A good login runs
 * the pending action, closes the dialog and saves a token in the activity's preferences. Later
 * instances read that token, and logout removes it.
 */
package com.dalbebex.myvoicenation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.dalbebex.core.R;
import com.dalbebex.lib.msa.AppStart;
import com.dalbebex.stubs.MvnServer;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Signs in as an app that embeds the library would, against the MyVoiceNation stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyVoiceNationTest {

    private static final String APP_ID = "city-guide";
    private static final String SECRET = "test-secret";
    /**
     * Shared by every test in the class; it is started before the first test and stopped after the
     * last.
     */
    private static MvnServer server;

    /**
     * JUnit builds a new test instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @BeforeClass
    public static void startServer() throws IOException {
        server = MvnServer.start(80, APP_ID, SECRET);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void loginRunsThePendingCheckinKeepsTheTokenAndLogoutForgetsIt() {
        MyVoiceNation mvn = new MyVoiceNation(activity, SECRET, APP_ID, "1.0");
        // No token is saved yet, so checkin opens the login dialog and waits.
        mvn.checkin();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Without setupFacebook the dialog hides its facebook button.
        assertEquals(View.GONE, dialog.findViewById(R.id.mvn_facebook_button).getVisibility());

        logIn(dialog, MvnServer.USER_READER, "wrong");
        assertEquals("Invalid e-mail or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(mvn.isAuthenticated());
        // A rejected login shows the server's message, saves no token and leaves the dialog open
        // for another try.
        assertTrue(dialog.isShowing());

        logIn(dialog, MvnServer.USER_READER, MvnServer.PASSWORD_READER);
        // The pending checkin runs once the login succeeds, and its toast replaces the login
        // toast.
        assertEquals("MVN Checkin", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        // The saved token must map on the server to the user who signed in.
        assertEquals(MvnServer.USER_READER, server.userOfToken(savedToken()));

        MyVoiceNation later = new MyVoiceNation(activity, SECRET, APP_ID, "1.0");
        later.like();
        assertEquals("MVN Like", ShadowToast.getTextOfLatestToast());
        // The new instance reads the saved token, so like runs straight away and no new dialog is
        // opened.
        assertSame("no login asked", dialog, ShadowDialog.getLatestDialog());

        later.logout();
        assertFalse(later.isAuthenticated());
        // A fresh instance is also unauthenticated, so logout removed the token from preferences,
        // not only from memory.
        assertFalse(new MyVoiceNation(activity, SECRET, APP_ID, "1.0").isAuthenticated());
    }

    @Test
    public void facebookButtonSignsInThroughFblogin() {
        MyVoiceNation mvn = new MyVoiceNation(activity, SECRET, APP_ID, "1.0");
        // setupFacebook makes the button visible; the sign-in then goes through the fblogin
        // request.
        mvn.setupFacebook("fb-app");
        mvn.like();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.mvn_facebook_button).performClick();
        AppStart.settle();
        assertEquals("MVN Like", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        // Users who sign in by facebook are recorded on the server with a "facebook:" prefix.
        assertTrue(server.userOfToken(savedToken()).startsWith("facebook:"));
    }

    @Test
    public void passwordWithAmpersandPlusAndEqualsSignsSignsIn() {
        MyVoiceNation mvn = new MyVoiceNation(activity, SECRET, APP_ID, "1.0");
        mvn.login();
        // The test name says this password holds &, + and =, which would split or change a query
        // string unless they are encoded.
        logIn(ShadowDialog.getLatestDialog(), MvnServer.USER_CRITIC, MvnServer.PASSWORD_CRITIC);
        assertTrue(mvn.isAuthenticated());
        assertEquals(MvnServer.USER_CRITIC, server.userOfToken(savedToken()));
    }

    private static void logIn(Dialog dialog, String user, String password) {
        ((EditText) dialog.findViewById(R.id.mvn_user_email)).setText(user);
        ((EditText) dialog.findViewById(R.id.mvn_user_password)).setText(password);
        dialog.findViewById(R.id.mvn_login_button).performClick();
        // The login request and its reply run as posted work, so settle lets them finish before
        // the caller checks anything.
        AppStart.settle();
    }

    private String savedToken() {
        // The token is read from the activity's own preferences under this key; null means none is
        // saved.
        return activity.getPreferences(Context.MODE_PRIVATE).getString("mvn_auth_token", null);
    }
}
