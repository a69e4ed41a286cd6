/*
 * Robolectric tests of the core library against the content server that AppTestBase starts. They
 * cover the launcher's splash and hand-off, loading an image into a view, sharing a subject and
 * body, and whether downloads that find no image leave connections free for later ones.
 */
package com.dalbebex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalbebex.lib.msa.AppStart;
import com.dalbebex.lib.msa.AppTestBase;
import com.dalbebex.lib.msa.ui.NewsListActivity;
import com.dalbebex.util.ActionHelper;
import com.dalbebex.util.ImageHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The core library's calls as an embedding app makes them. */
public class CoreLibraryTest extends AppTestBase {

    public static class Launcher extends VvmLauncher {
        @Override
        public void launchMainActivity() {
            startActivity(new Intent(this, NewsListActivity.class));
        }
    }

    @Test
    public void launcherShowsTheSplashThenOpensTheMainActivity() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();

        // One child in the content frame is the splash, and the news list is already requested
        // once setup ends.
        assertEquals(1, ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildCount());
        assertEquals(NewsListActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void imageHelperShowsTheDownloadedImageAndActionHelperSharesSubjectAndBody() {
        Activity activity = AppStart.launch();
        ImageView image = new ImageView(activity);

        ImageHelper.loadAsyncImage(image, "http://localhost:8089/images/original/news-1.png", activity);
        // settle runs the main looper until the background download has posted its bitmap to the
        // view.
        AppStart.settle();
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());

        new ActionHelper(activity).share("Pizza", "http://localhost:8089/items/1");
        // share starts a chooser, so the sent intent is the one carried in the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Pizza", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://localhost:8089/items/1", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void imageDownloadsThatFindNoImageGiveTheirConnectionBack() throws Exception {
        // Three downloads of a missing image run on a worker thread; if a failed download kept its
        // connection, the third would wait for one and the thread would still be alive after the
        // 20-second join.
        Thread downloads = new Thread(() -> {
            for (int i = 0; i < 3; i++) {
                ImageHelper.downloadBitmap("http://localhost:8089/images/no/such/dir/news-1.png");
            }
        });
        downloads.start();
        downloads.join(20000);
        assertFalse("the third download waits for a connection", downloads.isAlive());
    }
}
