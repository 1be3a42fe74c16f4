/*
 * Runs ServerHelper against a local ContentServer that serves files from stubs/server/data. Every
 * request goes through send(), which pumps the main looper until one of the listener's two
 * callbacks has run, then returns what it recorded in an Answer. setUp starts the server first,
 * because the base URL needs its port. It then points ServerUrlHolder at the server before
 * ServerHelper.instantiate. tearDown stops the server again.
 */
package com.zaltafen.server.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonParser;
import com.zaltafen.server.communication.tools.RequestListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.Reader;
import java.util.function.Consumer;

import stubs.server.ContentServer;

/**
 * S1: ServerHelper's requests reach the server stand-in with body, token, user agent and ETag,
 * and answers and failures reach the listener on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerHelperTest {

    private ContentServer mServer;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for any free port. The actual port is read back with getPort().
        mServer = ContentServer.start(0, new File("stubs/server/data"));
        ServerUrlHolder.setBaseUrl("http://localhost:" + mServer.getPort());
        ServerUrlHolder.setProfileId("1");
        ServerUrlHolder.setProfileToken("test-token");
        ServerHelper.instantiate(RuntimeEnvironment.getApplication());
        // The test resets the token so it starts without one. The account test then sets its own
        // token after creating an account.
        ServerHelper.setAuthToken(null);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void updateAccountPostsBodyWithTokenAndUserAgent() {
        // Creating an account answers 201 with a JSON body holding auth_token. That token is set
        // before the update, and it must then appear in the x-auth-token header.
        Answer created = send(l -> ServerHelper.sendCreateAccountRequest("{}", l));
        assertEquals(201, created.mStatusCode);
        String token = JsonParser.parseString(created.mBody).getAsJsonObject().get("auth_token").getAsString();
        ServerHelper.setAuthToken(token);

        String deviceJson = "{\"device_id\":\"device-1\",\"platform\":\"android\"}";
        Answer updated = send(l -> ServerHelper.sendUpdateAccountRequest(deviceJson, l));

        assertEquals(200, updated.mStatusCode);
        assertEquals("POST", mServer.lastMethod);
        assertEquals(deviceJson, mServer.lastBody);
        // Header names are looked up in lower case, as the server records them.
        assertEquals(token, mServer.lastHeaders.get("x-auth-token"));
        assertEquals(ServerHelper.getUserAgent(), mServer.lastHeaders.get("user-agent"));
        assertTrue(updated.mBody.contains(token));
    }

    @Test
    public void repeatedEditionRequestIsAnsweredNotModified() {
        // sendEditionRequestUrlRequest takes a full URL, so the URL is built here from the server
        // port.
        String url = "http://localhost:" + mServer.getPort() + "/editions/1/download";
        Answer first = send(l -> ServerHelper.sendEditionRequestUrlRequest(url, l));
        assertEquals(200, first.mStatusCode);
        assertTrue(first.mBody.contains("edition_json_url"));

        // The same URL is sent a second time. This request must carry If-None-Match, and the
        // server answers it with 304.
        Answer second = send(l -> ServerHelper.sendEditionRequestUrlRequest(url, l));

        assertEquals(304, second.mStatusCode);
        assertNotNull(mServer.lastHeaders.get("if-none-match"));
    }

    @Test
    public void errorStatusAndClosedPortReachOnResponseFailed() throws Exception {
        String loginUrl = ServerUrlHolder.getLoginUrl();
        // A login without credentials is rejected. The 401 arrives as a failure whose message
        // contains the status code, not through onResponse.
        Answer rejected = send(l -> ServerHelper.sendSimplePostRequest(loginUrl, l));
        assertTrue(rejected.mFailure.getMessage().contains("401"));

        // After stop nothing listens on the port, so the profile request fails to connect.
        mServer.stop();
        Answer refused = send(l -> ServerHelper.sendProfileRequest(l));
        assertNotNull(refused.mFailure);
    }

    /* =============================================================== *
     *                             HELPERS
     * =============================================================== */
    private static class Answer {
        /**
         * Either callback sets this flag, and send() polls it.
         */
        boolean mIsDone;
        int mStatusCode;
        String mBody;
        Exception mFailure;
    }

    /**
     * Sends the request and idles the main looper until the listener was called there.
     */
    private static Answer send(Consumer<RequestListener<Reader>> request) {
        final Answer answer = new Answer();
        request.accept(new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader response, int statusCode) {
                // Fails unless the response is delivered on the main looper thread.
                assertEquals(Looper.getMainLooper().getThread(), Thread.currentThread());
                answer.mStatusCode = statusCode;
                answer.mBody = readAll(response);
                answer.mIsDone = true;
            }

            @Override
            public void onResponseFailed(Exception e) {
                answer.mFailure = e;
                answer.mIsDone = true;
            }
        });
        // At most 1000 rounds of running posted main-thread tasks and sleeping 10 ms, so about ten
        // seconds or more pass before the assertion below fails.
        for (int i = 0; i < 1000 && !answer.mIsDone; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        assertTrue("listener not called", answer.mIsDone);
        return answer;
    }

    private static String readAll(Reader reader) {
        StringBuilder text = new StringBuilder();
        // Lines are joined without separators, so line breaks in the body are lost. The checks on
        // the body therefore use contains.
        try (BufferedReader in = new BufferedReader(reader)) {
            for (String line; (line = in.readLine()) != null; ) {
                text.append(line);
            }
        } catch (Exception e) {
            // A read error fails the test instead of being passed to the caller.
            throw new AssertionError(e);
        }
        return text.toString();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, so the interrupt is not lost.
            Thread.currentThread().interrupt();
        }
    }
}
