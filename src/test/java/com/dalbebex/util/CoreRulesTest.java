/*
 * Checks the building blocks that sign-in, caches and lists use: hashing and Triple-DES in Crypt,
 * media URL rewriting, cache expiry and reads from files, parsing of server responses and of MSA
 * bodies, and the keying of ad entries. Each test calls one helper directly with hand-built input.
 * File cache reads reply through a Handler, so the read helper pumps the main looper until an
 * answer arrives.
 */
package com.dalbebex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalbebex.lib.msa.AppStart;
import com.dalbebex.lib.msa.io.MsaApiClient;
import com.dalbebex.lib.msa.io.SolrServerResponse;
import com.dalbebex.lib.msa.model.OasUrl;
import com.dalbebex.lib.msa.util.OasHelper;
import com.dalbebex.models.ServerDataSection;
import com.dalbebex.models.ServerResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that sign-in, caches and lists rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void cryptHashesAndEncryptsAsTheMyVoiceNationApiReadsIt() throws Exception {
        // The expected digest begins with "00", so the check also shows that the hex output keeps
        // leading zeros at full length.
        assertEquals("006f52e9102a8d3be2fe5614f42ba989", Crypt.md5("168"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Crypt.sha1("abc"));
        // This digest begins with one zero, another check on leading zeros.
        assertEquals("0ade7c2cf97f75d009975f4d720d1fa6c19f4897", Crypt.sha1("9"));
        // The key is the 40-character hex SHA-1 of the secret.
        String key = Crypt.sha1("test-secret");
        // Reference: openssl enc -des-ede3-cbc, key = first 24 characters, IV = md5(key)[0..8].
        String expected = "oWMDMYVnigVHrzeKd2SxVDJcYH2SPYDt";
        assertEquals(expected, Base64.encodeBytes(Crypt.encryptTripleDesCBC("{\"format\":\"json\"}", key)));
        // The full key and its first 24 characters give the same ciphertext, so the characters
        // past 24 have no effect.
        assertEquals(expected, Base64.encodeBytes(
                Crypt.encryptTripleDesCBC("{\"format\":\"json\"}", key.substring(0, 24))));
        // Decrypting with the same key must give back the plain text exactly, including & and =.
        assertEquals("login?user=a&password=b", Crypt.decryptTripleDesCBC(
                Crypt.encryptTripleDesCBC("login?user=a&password=b", key), key));
    }

    @Test
    public void mediaServerUrlPutsAFilenameOnThePaperAddressAndKeepsAFullUrl() {
        assertEquals("http://localhost:8089/images/story/news-1.png",
                MediaServerHelper.buildUrlFromFilename("images/original/news-1.png", 176, "localhost:8089"));
        // A value already holding a full URL gets no second host; with 28 its folder becomes big.
        assertEquals("http://localhost:8089/images/big/news-1.png", MediaServerHelper.buildUrlFromFilename(
                "http://localhost:8089/images/original/news-1.png", 28, "localhost:8089"));
    }

    @Test
    public void cachedObjectIsServedUntilItExpires() throws Exception {
        // Zero and one both give an object that is valid right after it is made.
        assertTrue(new CacheObject("x", 0).isValid());
        assertTrue(new CacheObject("x", 1).isValid());
        CacheObject expired = new CacheObject("old", 1);
        Field date = CacheObject.class.getDeclaredField("mExpirationDate");
        date.setAccessible(true);
        // The expiry date is set one second in the past through reflection, with no waiting.
        date.set(expired, new Date(System.currentTimeMillis() - 1000));
        assertFalse(expired.isValid());

        FileCacheHelper cache = new FileCacheHelper(RuntimeEnvironment.getApplication());
        // The save may finish on another thread, so the loop below polls up to 50 times, 20 ms
        // apart, before reading.
        cache.saveObjectToFile("fresh", "new", 1);
        File old = new File(RuntimeEnvironment.getApplication().getFilesDir(), "old");
        // The expired object is written straight into the files folder under the name "old", where
        // the cache helper reads.
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(old));
        out.writeObject(expired);
        out.close();
        for (int i = 0; i < 50 && read(cache, "fresh") == null; i++) {
            Thread.sleep(20);
        }
        assertEquals("new", read(cache, "fresh"));
        // A stored but expired object is read as null, the same answer as a missing file gets.
        assertNull(read(cache, "old"));
        assertNull(read(cache, "missing"));
    }

    @Test
    public void serverResponsesParseStatusParamsAndSections() throws Exception {
        JSONObject json = new JSONObject("{\"status\":200,\"name\":\"search\",\"params\":[{\"name\":\"type\","
                + "\"value\":\"articles\"}],\"sections\":[{\"name\":\"searchResults\",\"total\":25,"
                + "\"offset\":10,\"perPage\":10,\"data\":[{\"objid\":1},{\"objid\":2}]}]}");
        // Both parsers must read the same JSON into the same status, name, params and section
        // fields.
        for (ServerResponse response : new ServerResponse[] { ServerResponse.getServerResponseFromJSON(json),
                SolrServerResponse.getServerResponseFromJSON(json) }) {
            assertEquals(200, response.get_status());
            assertEquals("search", response.getName());
            assertEquals("articles", response.getParams().get("type"));
            ServerDataSection results = response.getSection("searchResults");
            assertEquals(25, results.getTotal());
            assertEquals(10, results.getOffset());
            assertEquals(10, results.getPerPage());
            assertEquals(2, results.getData().length());
            // Asking for a section that is not present gives null.
            assertNull(response.getSection("oas"));
        }

        Parser msa = new Parser();
        // "results" wins over "docs" and "sections", and "total" sets mTotalCount.
        assertEquals("[1]", msa.parse("{\"total\":7,\"results\":[1],\"docs\":[2],\"sections\":[3]}").toString());
        assertEquals(7, msa.total());
        assertEquals("[2]", msa.parse("{\"docs\":[2],\"sections\":[3]}").toString());
        // With no "total" the count is 0 again, so each parse resets it rather than keeping 7.
        assertEquals(0, msa.total());
        assertEquals("[3]", msa.parse("{\"sections\":[3]}").toString());
        // A body that is a bare JSON array is returned as it is.
        assertEquals("[4,5]", msa.parse("[4,5]").toString());
        assertNull(msa.parse("{\"other\":[1]}"));
        // A body with none of the known keys, or one that is not JSON, gives null.
        assertNull(msa.parse("not json"));
    }

    @Test
    public void oasEntriesAreKeyedByPositionOrByInterstitialObjid() throws Exception {
        Map<String, OasUrl> oas = OasHelper.processOasReturn(new JSONArray("["
                + "{\"oas_position\":\"Top\",\"oas_url\":\"u-top\"},"
                + "{\"oas_url\":\"no position\"},"
                + "{\"interstitials\":{\"7\":{\"objid\":\"7\",\"oas_position\":\"Middle\",\"oas_url\":\"u-7\"},"
                + "\"8\":{\"objid\":\"8\",\"oas_url\":\"u-8\"},"
                + "\"9\":{\"objid\":\"9\",\"oas_position\":\"Middle\",\"oas_url\":\"u-9\"}}}]"));
        // Of the five entries only two are kept: the entry without oas_position is dropped, and so
        // are interstitials 8 and 9.
        assertEquals(2, oas.size());
        assertEquals("u-top", oas.get("Top").getOasUrl());
        // An interstitial is keyed by its objid, not by its position, and keeps its position as a
        // field.
        assertEquals("Middle", oas.get("7").getPosition());
        assertEquals("u-7", oas.get("7").getOasUrl());
    }

    private static Object read(FileCacheHelper cache, String name) {
        // The preset "none" tells a reply not yet delivered apart from a delivered null.
        final Object[] data = { "none" };
        cache.getObjectFromFile(name, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                data[0] = msg.obj;
            }
        });
        for (int i = 0; i < 50 && "none".equals(data[0]); i++) {
            // Up to 50 settles let the cache's reply reach the main-looper handler; if none comes,
            // "none" is returned.
            AppStart.settle();
        }
        return data[0];
    }

    /** Reads a body through MsaApiClient.processResponse, as its requests do. */
    private static class Parser extends MsaApiClient {
        Parser() {
            super("localhost");
        }

        JSONArray parse(String body) throws Exception {
            // An in-memory HTTP 200 response carries the body as a UTF-8 entity, so no request is
            // sent.
            BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
            response.setEntity(new StringEntity(body, "UTF-8"));
            return processResponse(response);
        }

        int total() {
            return mTotalCount;
        }
    }
}
