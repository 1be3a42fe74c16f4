/*
 * Checks account creation and update against a local content server, and against a bare HTTP
 * server whose answer is not a user. Each createOrUpdateAccount call clears the recorded callbacks
 * and waits for the first one. A stored token must be kept in preferences, match the server
 * helper's token and be sent as the x-auth-token header on the next request.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.TestApp;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.server.communication.ServerHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import stubs.server.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/**
 * K1: the device account is created, migrated from an old token or updated on the server
 * stand-in, and its token is stored and sent.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountHelperTest {

    private PMXApplication mApplication;
    private ContentServer mServer;
    /**
     * The listener appends one word per callback, so a second callback would show up as a second
     * word.
     */
    private final StringBuilder mCalls = new StringBuilder();
    private final AccountCreationListener mListener = new AccountCreationListener() {
        @Override
        public void onAccountCreatedOrUpdated() {
            mCalls.append("created ");
        }

        @Override
        public void onAccountCreationFailed() {
            mCalls.append("failed ");
        }
    };

    @Before
    public void setUp() throws Exception {
        mApplication = TestApp.restart();
        mServer = ContentServer.start(0, new File("stubs/server/data"));
        Branding.setString(Branding.BASE_URL, "http://localhost:" + mServer.getPort() + "/");
        mApplication.onCreate();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void createOrUpdateAccount() throws Exception {
        // Reset so that the wait ends on this call's callback only.
        mCalls.setLength(0);
        AccountHelper.handleCreateAccountRequest(mApplication, mListener);
        TestApp.waitUntil(() -> mCalls.length() > 0);
    }

    @Test
    public void accountIsCreatedAndItsTokenStoredAndSent() throws Exception {
        createOrUpdateAccount();

        String token = PreferencesHelper.getAuthToken();
        assertEquals("created ", mCalls.toString());
        assertFalse(token.isEmpty());
        assertEquals(token, ServerHelper.getAuthToken());
        // The first request carries no token header, since no token was stored yet.
        assertNull(mServer.lastHeaders.get("x-auth-token"));

        // With a token stored, the second call sends it and keeps it unchanged.
        createOrUpdateAccount();

        assertEquals("created ", mCalls.toString());
        assertEquals(token, mServer.lastHeaders.get("x-auth-token"));
        assertEquals(token, PreferencesHelper.getAuthToken());
        // Exactly two requests reach the server, one per call.
        assertEquals(2, mServer.requests.size());
    }

    /** An answer that cannot be parsed as a user is a failure, and only that. */
    @Test
    public void anAnswerThatIsNoUserReachesTheListenerAsAFailureOnly() throws Exception {
        // A JDK HTTP server on a free port answers 201 with a JSON array instead of a user object.
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "[\"no user\"]".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Branding.setString(Branding.BASE_URL, "http://localhost:" + server.getAddress().getPort() + "/");
        // onCreate reruns so the app uses the new base URL.
        mApplication.onCreate();
        try {
            createOrUpdateAccount();
            // After the first callback, the test waits and drains the main looper so that a later
            // second callback would also be recorded; the assertion then requires the failure
            // alone.
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();
        } finally {
            // Stopped in finally so the port is released even if the wait throws.
            server.stop(0);
        }

        assertEquals("failed ", mCalls.toString());
    }

    @Test
    public void oldTokenIsMigrated() throws Exception {
        // A token stored under the old preferences file and key.
        mApplication.getSharedPreferences(PreferencesHelper.OLD_SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(PreferencesHelper.OLD_AUTH_TOKEN_KEY, "old-token").commit();

        createOrUpdateAccount();

        assertEquals("created ", mCalls.toString());
        // One request is sent, carrying the old token. The account then holds a new token, and
        // preferences and the server helper agree on it.
        assertEquals(1, mServer.requests.size());
        assertEquals("old-token", mServer.lastHeaders.get("x-auth-token"));
        assertNotEquals("old-token", PreferencesHelper.getAuthToken());
        assertEquals(PreferencesHelper.getAuthToken(), ServerHelper.getAuthToken());
    }
}
