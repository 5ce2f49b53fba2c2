/*
 * Runs MitatoAPI end to end against an echo server on a free loopback port, one per test, and
 * reads what the server received (method, path, raw query, headers, body) from the JSON it sends
 * back. setUp re-runs init against that port and empties the static headers and params, so globals
 * from one test never reach another. The synchronous onRequest returns either a Response or the
 * Exception, and the echo, header and route helpers unpack the result. Background calls use a
 * Robolectric activity, a Recorder that logs callbacks in arrival order, and an idled main looper
 * that runs the posted delivery. NotesProvider serves a content URI with a display name, a type
 * and a file for multipart uploads.
 */
package com.mitato.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.EchoServer;

@RunWith(RobolectricTestRunner.class)
public class MitatoAPITest {
    private HttpServer server;
    /**
     * Relative request paths resolve against this prefix once init has run with it.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        server = EchoServer.start(0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        MitatoAPI.init(base, 5000, JSONObject.class);
        // Static headers and params outlive a test because they live on MitatoAPI, so they are
        // emptied before each test.
        MitatoAPI.StaticManager.clearHeaders();
        MitatoAPI.StaticManager.clearParams();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Both casts assume success; if onRequest returns an Exception, the test fails with a
     * ClassCastException instead of an assertion message.
     */
    private static JSONObject echo(MitatoAPI.Request request) {
        return (JSONObject) ((MitatoAPI.Response) MitatoAPI.onRequest(request)).getData();
    }

    // The values that the stand-in received under a header, joined by commas; "" when it got none.
    private static String header(JSONObject echo, String name) throws Exception {
        // optJSONArray gives null for a header the server never got, and the loop guard then
        // leaves the result list empty, so the join yields "".
        final JSONArray values = echo.getJSONObject("headers").optJSONArray(name);
        final List<String> result = new ArrayList<>();

        for (int i = 0; values != null && i < values.length(); ++i)
            result.add(values.getString(i));

        return String.join(",", result);
    }

    /**
     * Static entries come first: the query is app=1&page=2 and x-token is global,own. A static
     * param with setConnected(false) (off=0) is never sent.
     */
    @Test
    public void staticHeadersAndParamsGoAheadOfTheRequestsOwn() throws Exception {
        MitatoAPI.StaticManager.addHeader("X-Token", "global");
        final MitatoAPI.Param app = MitatoAPI.StaticManager.addParam("app", 1);
        MitatoAPI.StaticManager.addParam("off", 0).setConnected(false);

        final MitatoAPI.Request request = new MitatoAPI.Request("items");
        request.addHeader("X-Token", "own");
        request.addParam("page", 2);

        JSONObject echo = echo(request);
        assertEquals("app=1&page=2", echo.getString("query"));
        assertEquals("global,own", header(echo, "x-token"));

        // Turning off static headers and params for this request leaves only its own entries,
        // while the static ones stay registered.
        request.setConnectStaticHeaders(false);
        request.setConnectStaticParams(false);
        echo = echo(request);
        assertEquals("page=2", echo.getString("query"));
        assertEquals("own", header(echo, "x-token"));

        assertTrue(MitatoAPI.StaticManager.removeParam(app));
        MitatoAPI.StaticManager.clearHeaders();
        echo = echo(new MitatoAPI.Request("items"));
        // With the last connected static param removed and no own params, the URL has no query,
        // and the echo writes JSON null.
        assertTrue(echo.isNull("query"));
        assertEquals("", header(echo, "x-token"));
    }

    @Test
    public void requestGoesOutAndItsResponseIsRead() throws Exception {
        final MitatoAPI.Request request = new MitatoAPI.Request("PUT", "search");
        // "a b&c" is form-encoded into the URL as a+b%26c: the space becomes + and the ampersand
        // becomes %26.
        request.addParam("q", "a b&c");
        request.addHeader("Accept", "application/json");
        request.setTimeOut(3000);

        final MitatoAPI.Response response = (MitatoAPI.Response) MitatoAPI.onRequest(request);
        final JSONObject echo = (JSONObject) response.getData();

        assertEquals(200, response.getCode());
        assertEquals("application/json", response.getHeader("Content-type"));
        // getHeader matches the exact spelling the server sent, Content-type, so the lower-case
        // lookup gives null.
        assertNull(response.getHeader("content-type"));
        assertEquals(base + "/search?q=a+b%26c", request.getLastURL());
        assertEquals("PUT /search", route(echo));
        assertEquals("q=a+b%26c", echo.getString("query"));
        assertEquals("application/json", header(echo, "accept"));

        assertEquals("GET /orders", route(echo(new MitatoAPI.Request("orders"))));
        // With true as the third argument, the path is used as a full URL, here the base plus
        // /elsewhere. With false, as for carts, the path is joined to the base.
        assertEquals("DELETE /elsewhere", route(echo(new MitatoAPI.Request("DELETE", base + "/elsewhere", true))));
        assertEquals("OPTIONS /carts", route(echo(new MitatoAPI.Request("OPTIONS", "carts", false))));
        // The Class argument picks how the body is decoded; with String.class, the JSON text comes
        // back as a String.
        assertTrue(((MitatoAPI.Response) MitatoAPI.onRequest(new MitatoAPI.Request("GET", "carts", String.class))).getData() instanceof String);
    }

    private static String route(JSONObject echo) throws Exception {
        return echo.getString("method") + " " + echo.getString("path");
    }

    @Test
    public void failuresComeBackAsTheException() throws Exception {
        final int port;

        // Binding port 0 and closing the socket at once yields a port that is most likely free, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }

        final MitatoAPI.Request refused = new MitatoAPI.Request("GET", "http://127.0.0.1:" + port + "/items", true);
        assertTrue(MitatoAPI.onRequest(refused) instanceof ConnectException);
        // The performing flag is cleared even when the call ends in an exception.
        assertFalse(refused.isPerforming());

        // Integer is not a type the response can be decoded into, so the conversion exception is
        // returned in place of a Response.
        final Object unsupported = MitatoAPI.onRequest(new MitatoAPI.Request("GET", "items", Integer.class));
        assertEquals("Can't convert to specific type!", ((Exception) unsupported).getMessage());
    }

    @Test
    public void bodyGoesWithItsDefaultContentType() throws Exception {
        final MitatoAPI.Request request = new MitatoAPI.Request("POST", "users");

        // With true, a JSONObject or JSONArray body is sent with application/json and a String
        // body with text/plain.
        request.setBody(new JSONObject().put("name", "x"), true);
        JSONObject echo = echo(request);
        assertEquals("{\"name\":\"x\"}", echo.getString("body"));
        assertEquals("application/json", header(echo, "content-type"));

        request.setBody(new JSONArray().put(1).put(2), true);
        echo = echo(request);
        assertEquals("[1,2]", echo.getString("body"));
        assertEquals("application/json", header(echo, "content-type"));

        request.setBody("plain words", true);
        echo = echo(request);
        assertEquals("plain words", echo.getString("body"));
        assertEquals("text/plain", header(echo, "content-type"));

        request.setBody(new JSONObject().put("name", "y"), false);
        echo = echo(request);
        assertEquals("{\"name\":\"y\"}", echo.getString("body"));
        // With false, no JSON type is set, but the connection may still add a type of its own, so
        // the test only checks that JSON is absent.
        assertFalse(header(echo, "content-type").contains("application/json"));

        // After removeBody, the same request sends an empty body and no content type.
        request.removeBody();
        echo = echo(request);
        assertEquals("", echo.getString("body"));
        assertEquals("", header(echo, "content-type"));
    }

    @Test
    public void multipartFormArrivesWithOneDelimiterBetweenParts() throws Exception {
        Robolectric.setupContentProvider(NotesProvider.class, "com.mitato.notes");

        final MitatoAPI.Multipart multipart = new MitatoAPI.Multipart(RuntimeEnvironment.getApplication().getContentResolver());
        multipart.appendData("title", "hi");
        // Naming is encoded by default; with encoding turned off, the name "a b" goes out
        // unchanged.
        multipart.appendData("a b", 3).setEncodedName(false);
        // A part that was appended and then removed must leave no trace in the body.
        multipart.removeData(multipart.appendData("gone", 0));
        multipart.appendData("file", Uri.parse("content://com.mitato.notes/7"));

        final MitatoAPI.Request request = new MitatoAPI.Request("POST", "upload");
        request.setBody(multipart, true);

        JSONObject echo = echo(request);
        // The boundary is whatever follows the fixed multipart prefix in the content type; the
        // test expects it to be 32 characters.
        final String boundary = header(echo, "content-type").substring("multipart/form-data; boundary=".length());

        assertEquals(32, boundary.length());
        // Each part opens with --boundary and CRLF, then its headers, a blank line, the value and
        // CRLF. The file part takes the provider's display name "note 7.txt", encoded as
        // note+7.txt, and its type text/plain. The body closes with --boundary--.
        assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nhi\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"a b\"\r\n\r\n3\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"note+7.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nline 1\nline 2\r\n--" + boundary + "--", echo.getString("body"));

        multipart.clearData();
        // After clearData, the multipart set on the request produces an empty body.
        assertEquals("", echo(request).getString("body"));
    }

    @Test
    public void fileWithoutProviderIsNamedByItsLastSegment() throws Exception {
        final File file = File.createTempFile("plain", ".txt");
        Files.write(file.toPath(), "bytes".getBytes(StandardCharsets.UTF_8));

        final MitatoAPI.Multipart multipart = new MitatoAPI.Multipart(RuntimeEnvironment.getApplication().getContentResolver());
        // A file URI has no provider to query, so the filename is the last path segment, which is
        // the temp file's own name.
        multipart.appendData("file", Uri.fromFile(file));

        final MitatoAPI.Request request = new MitatoAPI.Request("POST", "upload");
        request.setBody(multipart, true);

        final String body = echo(request).getString("body");
        assertTrue(body, body.contains("; filename=\"" + file.getName() + "\"\r\n"));
        assertTrue(body, body.contains("\r\n\r\nbytes\r\n--"));
    }

    @Test
    public void responseIsDecodedAsItsType() throws Exception {
        MitatoAPI.Request request = new MitatoAPI.Request("POST", "raw", JSONArray.class);
        request.setBody(new JSONArray().put("a").put(1), false);
        assertEquals("[\"a\",1]", ((MitatoAPI.Response) MitatoAPI.onRequest(request)).getData().toString());

        request = new MitatoAPI.Request("POST", "raw", String.class);
        request.setBody("hello", false);
        assertEquals("hello", ((MitatoAPI.Response) MitatoAPI.onRequest(request)).getData());

        // The same request can switch its decoded type. An InputStream result is handed over open,
        // and try-with-resources closes it.
        request.setResponseBody(InputStream.class);
        try (InputStream inputStream = (InputStream) ((MitatoAPI.Response) MitatoAPI.onRequest(request)).getData()) {
            assertEquals("hello", new String(inputStream.readAllBytes(), StandardCharsets.UTF_8));
        }

        // A code of 400 or more is read from the error stream.
        final MitatoAPI.Response failed = (MitatoAPI.Response) MitatoAPI.onRequest(new MitatoAPI.Request("status/404"));
        assertEquals(404, failed.getCode());
        assertEquals("/status/404", ((JSONObject) failed.getData()).getString("path"));

        // An error status with no body is still a Response.
        server.createContext("/gone", exchange -> {
            // A length of -1 sends the 410 with no body; decoded as String, the data is "" and not
            // null.
            exchange.sendResponseHeaders(410, -1);
            exchange.close();
        });

        final Object gone = MitatoAPI.onRequest(new MitatoAPI.Request("GET", "gone", String.class));
        assertEquals(410, ((MitatoAPI.Response) gone).getCode());
        assertEquals("", ((MitatoAPI.Response) gone).getData());
    }

    @Test
    public void backgroundCallDeliversOnTheUiThreadAndWakesTheWaiter() throws Exception {
        // Exactly one log line is expected under this tag by the end of the background call.
        MitatoAPI.tag("shop");

        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final MitatoAPI.Request request = new MitatoAPI.Request("GET", "watch", String.class);
        final List<Object> seen = new CopyOnWriteArrayList<>();

        server.createContext("/watch", exchange -> {
            seen.add(request.isPerforming());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });

        // The runnable serves as a monitor: the waiter waits on it, and the test expects it to be
        // woken after onSuccess has run.
        final Runnable runnable = () -> { };
        final Thread waiter = new Thread(() -> {
            synchronized (runnable) {
                try {
                    runnable.wait();
                    seen.add("woken");
                } catch (InterruptedException e) {
                }
            }
        });

        waiter.start();

        // Spinning until WAITING makes sure the waiter holds wait() before any notify, so a
        // wake-up cannot be missed.
        while (waiter.getState() != Thread.State.WAITING)
            Thread.sleep(5);

        // onRequest returns the worker unstarted, so the request is not performing until start is
        // called.
        final Thread worker = MitatoAPI.onRequest(runnable, activity, request, new Recorder(seen));
        assertFalse(request.isPerforming());

        worker.start();
        worker.join();
        // After the worker ends, only the server's isPerforming entry is present, because
        // onSuccess is posted to the main looper and has not run yet.
        assertEquals(1, seen.size());

        // Idling the main looper runs the posted onSuccess and then the wake-up, so the entries
        // follow in order: true, success, main thread, response, woken.
        shadowOf(Looper.getMainLooper()).idle();
        waiter.join(5000);

        assertEquals(true, seen.get(0));
        assertEquals("success", seen.get(1));
        assertSame(Looper.getMainLooper().getThread(), seen.get(2));
        assertEquals("", ((MitatoAPI.Response) seen.get(3)).getData());
        assertEquals("woken", seen.get(4));
        assertFalse(request.isPerforming());
        assertEquals(1, ShadowLog.getLogsForTag("shop").size());
    }

    @Test
    public void backgroundFailureReachesOnFailed() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Object> seen = new ArrayList<>();

        // No runnable here; the undecodable Integer type makes the worker post onFailed instead of
        // onSuccess.
        final Thread worker = MitatoAPI.onRequest(activity, new MitatoAPI.Request("GET", "items", Integer.class), new Recorder(seen));

        worker.start();
        worker.join();
        // onFailed is posted to the main looper, so seen stays empty until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Can't convert to specific type!", ((Exception) seen.get(0)).getMessage());
    }

    /**
     * Records each callback, together with the thread that ran onSuccess, into the shared list in
     * arrival order.
     */
    private static final class Recorder extends MitatoAPI.Handler.OUT {
        private final List<Object> seen;

        private Recorder(List<Object> seen) {
            this.seen = seen;
        }

        @Override
        protected void onSuccess(MitatoAPI.Response response) {
            seen.add("success");
            seen.add(Thread.currentThread());
            seen.add(response);
        }

        @Override
        protected void onFailed(Exception exception) {
            seen.add(exception);
        }
    }

    // Serves one text file with a display name and a type, as a document provider does.
    public static final class NotesProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only the display-name column is returned, whatever projection is asked for.
            final MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            // The name comes from the URI's last segment, so /7 gives "note 7.txt".
            cursor.addRow(new Object[] {"note " + uri.getLastPathSegment() + ".txt"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Each openFile call writes a new temp file with the same two lines, so repeated
                // reads see the same content.
                final File file = File.createTempFile("note", ".txt");
                Files.write(file.toPath(), "line 1\nline 2".getBytes(StandardCharsets.UTF_8));
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                // openFile here declares no checked exception, so the I/O failure is wrapped in an
                // unchecked one.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The insert, delete and update methods are never reached in these tests; they return
            // null or 0.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
