package com.dalbebex.lib.msa;

import com.dalbebex.stubs.ContentServer;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test class under Robolectric with the content server's stand-in on the port the app's
 * settings name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = ContentServer.start(AppStart.CONTENT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
