/*
 * Shared setup for Robolectric tests that reach the network. Before each test it starts two
 * MockWebServers on one dispatcher: the plain one is the http proxy and a TLS one is the https
 * tunnel. After each test it clears the proxy settings and shuts both down. The dispatcher answers
 * from answers and records each form post in sent and posted, which subclasses fill and inspect.
 * The helpers read preferences, the next started activity, the latest toast and the latest dialog
 * title.
 */
package com.alnorio.cabs9211;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.alnorio.cabs9211.Utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test runs against MockWebServers in the server's place, reached as the README's run
 * reaches the server replacement: through the http and https proxy settings, with Constants.URL as
 * written. AsyncTasks run inline, so a request has its answer before the test's next line.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final MockWebServer server = new MockWebServer();
    /** Constants.URL's host, reached through a tunnel; the app trusts its certificate. */
    protected final MockWebServer secure = new MockWebServer();
    /**
     * Its subject alternative name is Constants.URL's host, so hostname checks on the tunnelled
     * connection pass; it is static so one certificate serves every test.
     */
    private static final HeldCertificate CERTIFICATE = new HeldCertificate.Builder()
            .addSubjectAlternativeName(HttpUrl.get(new Constants().URL).host()).build();
    /** The answer for each processName, and for "geocode" requests; with none the server fails. */
    protected final Map<String, String> answers = new ConcurrentHashMap<>();
    /** The form of the last post of each processName. */
    protected final Map<String, Map<String, String>> sent = new ConcurrentHashMap<>();
    /** The processName of every post, in order. */
    protected final List<String> posted = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startServer() throws Exception {
        Dispatcher dispatcher = new Dispatcher() {
            @Override
            public MockResponse peek() {
                // Every answer carries UPGRADE_TO_SSL_AT_END, so the tunnelling server switches
                // its socket to TLS right after answering the CONNECT.
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getMethod().equals("CONNECT")) {
                    // CONNECT only opens the tunnel and is neither recorded nor looked up in
                    // answers.
                    return new MockResponse();
                }
                String key = "geocode";
                // Geocode requests are matched by their request line and answered under the key
                // "geocode" without reading a body.
                if (!request.getRequestLine().contains(key)) {
                    Map<String, String> form = new HashMap<>();
                    for (String pair : request.getBody().readUtf8().split("&")) {
                        String[] field = pair.split("=", 2);
                        // Each pair splits at its first "=", so
                        // "processName=bookingConfirm&a=b=c&d" gives processName→bookingConfirm,
                        // a→"b=c" and d→"".
                        form.put(decode(field[0]), field.length > 1 ? decode(field[1]) : "");
                    }
                    key = form.get("processName");
                    // String.valueOf turns a missing processName into "null", since
                    // ConcurrentHashMap accepts no null keys, while posted, a synchronized list,
                    // keeps the null itself.
                    sent.put(String.valueOf(key), form);
                    posted.add(key);
                }
                String body = answers.get(String.valueOf(key));
                // A request with no answer set gets a 500.
                return body == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(body);
            }
        };
        server.setDispatcher(dispatcher);
        server.start();
        secure.setDispatcher(dispatcher);
        secure.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build().sslSocketFactory(), true);
        secure.start();
        // The JVM's default trust store is pointed at a PKCS12 file holding only the test
        // certificate.
        File trustStore = File.createTempFile("trust", ".p12");
        trustStore.deleteOnExit();
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("server", CERTIFICATE.certificate());
        try (FileOutputStream out = new FileOutputStream(trustStore)) {
            trusted.store(out, "test".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "test");
        System.setProperty("https.proxyHost", secure.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(secure.getPort()));
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // AsyncTask work runs on the calling thread instead of a background pool.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopServer() throws IOException {
        // Cleared so that later tests in the same JVM don't route through servers that are shut
        // down.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        server.shutdown();
        secure.shutdown();
    }

    private static String decode(String text) {
        try {
            // The UnsupportedEncodingException this declares is an IOException, and UTF-8 is
            // always supported.
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void idle() {
        // Runs every task waiting on the main looper, such as posted results and UI updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected SharedPreferences preferences() {
        return app.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    }

    protected void signedIn() {
        // commit writes synchronously, so an activity started next reads a signed-in session.
        preferences().edit().putString("tokenIdStr", "tok1").putString("userIdStr", "42")
                .putString("userStatus", "true").putString("emailIdStr", "asha@example.com").commit();
    }

    protected String nextStartedActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Each call consumes one started activity, and null means none is left.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }
}
