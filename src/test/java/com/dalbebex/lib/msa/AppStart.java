package com.dalbebex.lib.msa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalbebex.stubs.ContentServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host's part of a run: starts the manifest's MAIN/LAUNCHER activity as Android would,
 * runs the main looper and its delayed tasks, starts each activity the app asks for and prints
 * what the last screen shows. Run by the README's start command, not by the default test run;
 * tests use its helpers to start the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static final int CONTENT_PORT = 8089;

    @Test
    public void run() throws Exception {
        ContentServer server = ContentServer.start(CONTENT_PORT);
        try {
            print(launch());
        } finally {
            server.stop();
        }
    }

    /** Starts the launcher activity and follows the app's own flow until it stops opening screens. */
    public static Activity launch() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(intent);
        for (Activity next = follow(activity); next != activity; next = follow(next)) {
            activity = next;
        }
        return activity;
    }

    /** Clicks a button of the screen, such as a main menu item, and follows the app to what it opens. */
    public static Activity click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        return follow(activity);
    }

    /**
     * Starts the activity an intent names, as the host does (the intent reaches it through a
     * Parcel, as between two screens on a device), and lets it settle.
     */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Parcel parcel = Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent delivered = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            delivered.setExtrasClassLoader(type.getClassLoader());
            Activity activity = Robolectric.buildActivity(type, delivered).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the next activity the app asked for, if any; otherwise returns the given one. */
    public static Activity follow(Activity current) {
        settle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null || next.getComponent() == null ? current : start(next);
    }

    /**
     * Runs the main looper, its delayed tasks included, while giving background loads time to
     * answer, until nothing more arrives.
     */
    public static void settle() {
        int quiet = 0;
        for (int round = 0; round < 400 && quiet < 20; round++) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The texts shown on the activity's screen, one a line. */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
        System.out.print(screenText(activity));
    }
}
