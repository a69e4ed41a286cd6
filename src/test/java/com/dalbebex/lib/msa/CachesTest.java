/*
 * Tests of the app's caches against the server from AppTestBase. Many stop the server mid-test so
 * that only a cached answer can succeed, and restart it in finally for the tests that follow.
 * Clients answer through a main-looper handler that stores the last message object and counts
 * answers. await and answered run AppStart.settle until the answer arrives.
 */
package com.dalbebex.lib.msa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dalbebex.lib.msa.io.MsaApiClient;
import com.dalbebex.lib.msa.io.MsaServerResponse;
import com.dalbebex.lib.msa.io.SolrCachingApiClient;
import com.dalbebex.lib.msa.io.SolrServerResponse;
import com.dalbebex.lib.msa.util.FileCacheHelper;
import com.dalbebex.util.CacheHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CachesTest extends AppTestBase {

    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private Object answer;
    private int answers;
    /**
     * Bound to the main looper, so messages are handled only while settle runs it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            answer = msg.obj;
            answers++;
        }
    };

    @Test
    public void memoryCacheServesARepeatedRequestWithoutTheServer() throws Exception {
        SolrServerResponse first = app.getSolrApiClient().facetsNews();
        assertNull(first.getException());
        stopServer();
        try {
            // With the server down, the repeated request returns the very same object from memory,
            // while an uncached one returns a response carrying its exception instead of throwing.
            assertSame(first, app.getSolrApiClient().facetsNews());
            assertNotNull(app.getSolrApiClient().facetsEvents().getException());
        } finally {
            startServer();
        }
    }

    @Test
    public void cachingClientServesTheStoredFileAndRefetchesAnUnreadableOne() throws Exception {
        MsaApiClient client = MsaApiClient.newInstance(app);
        String html = htmlUrl(deals(client));
        File[] files = app.getCacheDir().listFiles((dir, name) -> name.contains("deals"));
        assertEquals(1, files.length);

        stopServer();
        try {
            assertEquals(html, htmlUrl(deals(client)));
        } finally {
            startServer();
        }

        // Text that is not a stored response makes the client fetch again; the server-down call
        // after it shows that this fetch rewrote the file.
        FileOutputStream out = new FileOutputStream(files[0]);
        out.write("not a stored response".getBytes("UTF-8"));
        out.close();
        assertEquals(html, htmlUrl(deals(client)));
        stopServer();
        try {
            assertEquals("rewritten", html, htmlUrl(deals(client)));
        } finally {
            startServer();
        }
    }

    @Test
    public void solrCachingClientFetchesWhenNoFileCanBeRead() throws Exception {
        new SolrCachingApiClient(app.getBaseDomain(), new FileCacheHelper(app)).facetsNews(handler);
        SolrServerResponse response = (SolrServerResponse) await();
        // No file can be read for this request, so the author section shows that the answer came
        // from the server.
        assertNotNull(response.getSection("author"));
    }

    @Test
    public void failedRequestsStillAnswerTheHandler() throws Exception {
        stopServer();
        try {
            app.getMsaApiClient().deals(handler);
            // With the server down, the MSA clients answer with a null object and the Solr caching
            // client with a response holding its exception; answered checks the exact count, so a
            // lost or doubled answer fails.
            assertNull(answered(1));
            MsaApiClient.newInstance(app).dates(handler);
            assertNull(answered(2));
            new SolrCachingApiClient(app.getBaseDomain(), new FileCacheHelper(app)).facetsNews(handler);
            assertNotNull(((SolrServerResponse) answered(3)).getException());
        } finally {
            startServer();
        }
    }

    @Test
    public void cachingClientSavesTheResponseItSentEvenOnceTheMessageIsRecycled() throws Exception {
        HandlerThread thread = new HandlerThread("handler");
        thread.start();
        // The handler's own looper handles and recycles the message while sendMessageAtTime is
        // still spinning, so a cache file appears only if the client saves the response it built
        // rather than reading msg.obj after sending.
        MsaApiClient.newInstance(app).deals(new Handler(thread.getLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                boolean sent = super.sendMessageAtTime(msg, uptimeMillis);
                // Waits, as a busy worker may, until the handler's looper has handled and recycled it.
                for (long end = System.currentTimeMillis() + 2000; msg.obj != null && System.currentTimeMillis() < end; ) {
                    Thread.yield();
                }
                return sent;
            }
        });
        File[] files = {};
        for (int i = 0; i < 200 && files.length == 0; i++) {
            Thread.sleep(10);
            files = app.getCacheDir().listFiles((dir, name) -> name.contains("deals"));
        }
        thread.quit();
        assertEquals(1, files.length);
    }

    @Test
    public void fileCacheKeepsFewerFilesThanItsLimitAndDropsTheLeastRecentlyUsed() throws Exception {
        FileCacheHelper cache = new FileCacheHelper(app);
        cache.clear();
        // With a limit of 3 the cache keeps fewer than three files: saving c drops a, reading b
        // leaves c least recently used, and saving d drops c.
        cache.setCacheLimit(3);
        MsaServerResponse response = new MsaServerResponse(new org.json.JSONArray("[1]"), 1);
        cache.saveFile("a", response);
        cache.saveFile("b", response);
        cache.saveFile("c", response);
        assertFalse(new File(app.getCacheDir(), "a").exists());
        cache.getFile("b");
        cache.saveFile("d", response);
        assertFalse(new File(app.getCacheDir(), "c").exists());
        assertTrue(cache.getFile("b").exists());
        assertTrue(cache.getFile("d").exists());
    }

    @Test
    public void memoryCacheKeepsEveryEntryThatRequestsOnSeveralThreadsPutAtOnce() throws Exception {
        final CacheHelper cache = new CacheHelper();
        Thread[] requests = new Thread[4];
        for (int t = 0; t < requests.length; t++) {
            // Four threads each put 20000 distinct keys, 0 to 19999, 20000 to 39999 and so on, so
            // all 80000 remain only if no put overwrites another's entry.
            final int first = t * 20000;
            requests[t] = new Thread(() -> {
                for (int i = first; i < first + 20000; i++) {
                    String uri = "http://localhost:8089/r" + i;
                    cache.put(uri, uri);  // the key holds the value, so no entry is reclaimed
                }
            });
            requests[t].start();
        }
        for (Thread request : requests) {
            request.join(20000);
        }
        assertEquals(80000, cache.getSize());
    }

    private static String htmlUrl(MsaServerResponse deals) throws Exception {
        return deals.getResults().getJSONObject(0).getJSONArray("data").getJSONObject(0).getString("html_url");
    }

    private MsaServerResponse deals(MsaApiClient client) throws Exception {
        client.deals(handler);
        return (MsaServerResponse) await();
    }

    /**
     * Settles up to ten times until the counter reaches count, then asserts the exact count, so an
     * extra answer also fails.
     */
    private Object answered(int count) {
        for (int i = 0; i < 10 && answers < count; i++) {
            AppStart.settle();
        }
        assertEquals(count, answers);
        return answer;
    }

    private Object await() {
        // Cleared first so that an answer left from an earlier request is not taken for this one.
        answer = null;
        for (int i = 0; i < 10 && answer == null; i++) {
            AppStart.settle();
        }
        assertNotNull("no answer", answer);
        return answer;
    }
}
