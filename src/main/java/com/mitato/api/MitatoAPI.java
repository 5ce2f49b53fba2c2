/*
 * Sends HTTP requests through HttpURLConnection using a shared base URL, connect timeout and
 * response type that init sets. A Request gathers its own headers, query params and an optional
 * body, and can also pull in the shared lists in StaticManager. onRequest builds the query string
 * from shared params and then per-request params, adds the headers, streams the body (plain text,
 * JSON or multipart), and returns either a Response or the Exception it caught. Handler.IN runs
 * that call on a worker thread and posts Handler.OUT to the activity's UI thread. Call init before
 * building any Request, because each Request copies the defaults when it is constructed.
 */
package com.mitato.api;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public final class MitatoAPI {
    // URL starts as "null", and onRequest rejects any request URL that begins with "null". A
    // Request built before init therefore fails with "Not initialized!", unless it was given a
    // full URL with replaceStatic set.
    @NonNull
    private static String
            tag = MitatoAPI.class.getSimpleName(),
            URL = "null";

    // The default timeout is in milliseconds, 16 * 1000 = 16000. onRequest applies it only as the
    // connect timeout.
    private static int timeOut = 16 * 1000;

    // Response can convert only to String, JSONObject, JSONArray or InputStream; any other class
    // makes the response throw.
    @NonNull
    private static Class responseBody = String.class;

    // The '/' lets endpoints be appended directly: init("base", ...) stores "base/", and new
    // Request("users") then targets "base/users". Requests that already exist keep the values they
    // copied.
    public static void init(@NonNull String URL, int timeOut, @NonNull Class responseBody) {
        MitatoAPI.responseBody = responseBody;
        MitatoAPI.timeOut = timeOut;

        MitatoAPI.URL = URL + '/';
    }

    // OUT.run logs under this tag each time it delivers a result.
    public static void tag(@NonNull String tag) {
        MitatoAPI.tag = tag;
    }

    // These lists are shared by every request that keeps its static flags on. They copy on write,
    // so a request that is being built on a worker thread reads a steady list.
    public static final class StaticManager {
        /**
         * These lists are read by onRequest for every request whose static flags are on. Shared
         * headers and params are sent before the request's own.
         */
        private static List<Header> headers = new CopyOnWriteArrayList<>();
        private static List<Param> params = new CopyOnWriteArrayList<>();

        /**
         * This always creates a new Header, even when the key is already present, so repeated keys
         * are sent as repeated properties. CopyOnWriteArrayList.add returns true, so the new
         * header is what comes back.
         */
        @Nullable
        public static Header addHeader(@NonNull String key, @NonNull Object value) {
            final Header header = new Header(key, String.valueOf(value));

            final boolean success = headers.add(header);
            return success ? header : null;
        }

        @Nullable
        public static Param addParam(@NonNull String key, @NonNull Object value) {
            final Param param = new Param(key, String.valueOf(value));

            final boolean success = params.add(param);
            return success ? param : null;
        }

        /**
         * contains relies on equals, which Header does not override. The check is therefore by
         * identity: the same instance is not added twice, but an equal key and value in another
         * instance is.
         */
        @Nullable
        public static Header addHeader(@Nullable Header header) {
            if (headers.contains(header))
                return header;

            final boolean success = headers.add(header);
            return success ? header : null;
        }

        @Nullable
        public static Param addParam(@Nullable Param param) {
            if (params.contains(param))
                return param;

            final boolean success = params.add(param);
            return success ? param : null;
        }

        /**
         * Removal is by identity, so pass the object that addHeader returned.
         */
        public static boolean removeHeader(@NonNull Header header) {
            return headers.remove(header);
        }

        public static boolean removeParam(@NonNull Param param) {
            return params.remove(param);
        }

        /**
         * Clearing affects every request sent afterwards that still has its static headers
         * connected. System.gc is only a hint to the runtime.
         */
        public static void clearHeaders() {
            headers.clear();
            System.gc();
        }

        public static void clearParams() {
            params.clear();
            System.gc();
        }
    }

    // A header is a key/value pair with a connected flag. A disconnected header stays in its list,
    // but onRequest skips it. The constructor is private, so headers come from the addHeader
    // methods, and values are stored through String.valueOf. Each setter returns the value it
    // assigned.
    public static class Header {
        private String key;
        private String value;

        private boolean connected = true;

        private Header(@NonNull String key, @NonNull Object value) {
            this.value = String.valueOf(value);
            this.key = key;
        }

        public String setKey(@NonNull String key) {
            return this.key = key;
        }

        public String setValue(@NonNull Object value) {
            return this.value = String.valueOf(value);
        }

        public boolean setConnected(boolean connected) {
            return this.connected = connected;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public boolean isConnected() {
            return connected;
        }

        @Override
        @NonNull
        public String toString() {
            String format = "key = %s, value = %s, connected = %b";
            return String.format(format, key, value, connected);
        }
    }

    // A param works the same way as Header. onRequest URL-encodes both key and value as UTF-8 when
    // it puts them in the query string.
    public static class Param {
        private String key;
        private String value;

        private boolean connected = true;

        private Param(@NonNull String key, @NonNull Object value) {
            this.value = String.valueOf(value);
            this.key = key;
        }

        public String setKey(@NonNull String key) {
            return this.key = key;
        }

        public String setValue(@NonNull Object value) {
            return this.value = String.valueOf(value);
        }

        public boolean setConnected(boolean connected) {
            return this.connected = connected;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public boolean isConnected() {
            return connected;
        }

        @Override
        @NonNull
        public String toString() {
            String format = "key = %s, value = %s, connected = %b";
            return String.format(format, key, value, connected);
        }
    }

    // Holds form parts in insertion order: text variables, or files named by a Uri. The resolver
    // supplies each file's display name and MIME type when the part is appended, and opens its
    // content only when the body is written.
    public static class Multipart {
        private ContentResolver contentResolver;

        private ArrayList<Data> data = new ArrayList<>();

        public Multipart(@NonNull ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        @Nullable
        public Data appendData(@NonNull String name, @NonNull Object value) {
            // Overload choice depends on the static type of the argument. A Uri typed as Uri
            // becomes a file part, but a Uri typed as Object becomes its text here.
            return appendData(new Variable(name, String.valueOf(value)));
        }

        @Nullable
        public Data appendData(@NonNull String name, @NonNull Uri value) {
            return appendData(new File(name, value));
        }

        public boolean removeData(@NonNull Data data) {
            return this.data.remove(data);
        }

        @Nullable
        private Data appendData(@NonNull Data data) {
            final boolean success = this.data.add(data);
            return success ? data : null;
        }

        public void clearData() {
            data.clear();
            System.gc();
        }

        @Override
        @NonNull
        public String toString() {
            return String.format(Locale.getDefault(), "dataSize = %d", data.size());
        }

        /**
         * For a "content" Uri, the name is the DISPLAY_NAME column of the first query row.
         * Otherwise, or if that yields null, the name is the text after the last '/' of the path,
         * so "/docs/a.pdf" gives "a.pdf". The result is null when there is no path.
         */
        private String onGetFileNameByUri(@NonNull Uri uri) {
            String result = null;

            if (uri.getScheme() != null && uri.getScheme().equals("content"))
                try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                }

            // Fall back to the last path segment
            if (result == null) {
                result = uri.getPath();

                if (result != null) {
                    final int cut = result.lastIndexOf('/');

                    if (cut != -1)
                        result = result.substring(cut + 1);
                }
            }

            return result;
        }

        /**
         * Each part is written as "--boundary", a Content-Disposition line, a blank line, the
         * content and a CRLF. For two parts the output is "--b CRLF head CRLF CRLF v1 CRLF --b
         * CRLF head CRLF CRLF v2 CRLF --b--". With no parts, nothing is written, not even the
         * closing delimiter.
         */
        private void onWriteBodyParts(@NonNull String boundary, @NonNull OutputStream outputStream) throws Exception {
            for (int i = 0; i < this.data.size(); ++i) {
                final Data data = this.data.get(i);

                outputStream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));

                // Part names are URL-encoded unless the part's encodedName flag was cleared.
                outputStream.write(("Content-Disposition: form-data; name=\"" + (
                    data.isEncodedName()
                        ? URLEncoder.encode(data.getName(), "UTF-8")
                        : data.getName()
                ) + "\"").getBytes(StandardCharsets.UTF_8));

                if (data instanceof File) {
                    // The filename is URL-encoded whatever encodedName says. Its CRLF starts the
                    // Content-Type line that follows.
                    outputStream.write(
                            ("; filename=\"" + URLEncoder.encode(((File) data).getFileName(), "UTF-8") + "\"\r\n")
                                    .getBytes(StandardCharsets.UTF_8)
                    );
                    // The type comes from the resolver when the file part was created; if the
                    // resolver knows none, the text "null" is written.
                    outputStream.write(
                            ("Content-Type: " + ((File) data).getContentType())
                                    .getBytes(StandardCharsets.UTF_8)
                    );
                }

                // This ends the last header line and adds the empty line that separates headers
                // from content. These bytes are plain ASCII, so the default charset gives the same
                // result.
                outputStream.write("\r\n\r\n".getBytes());
                onWritePart(outputStream, data);

                // The last part is followed by the closing delimiter "--boundary--"; every earlier
                // part ends with a line break, and the next part's own "--boundary" line follows.
                final String end = "\r\n" + (i == this.data.size() - 1 ? "--" + boundary + "--" : "");

                outputStream.write(end.getBytes(StandardCharsets.UTF_8));
            }

            outputStream.flush();
        }

        /**
         * File content is copied one byte at a time through read(). The source stream is closed in
         * finally, even when a write fails midway. Text values are written as UTF-8.
         */
        private void onWritePart(@NonNull OutputStream outputStream, @NonNull Data data) throws Exception {
            if (data instanceof File) {
                final InputStream inputStream = contentResolver.openInputStream(((File) data).getUri());

                if (inputStream == null)
                    throw new IOException("Input stream is not available!");

                int chunk;

                try {
                    while ((chunk = inputStream.read()) != -1)
                        outputStream.write(chunk);
                } finally {
                    inputStream.close();
                }
            }

            if (data instanceof Variable)
                outputStream.write(((Variable) data).getValue().getBytes(StandardCharsets.UTF_8));
        }

        /**
         * The boundary is the MD5 of the current time in milliseconds as a decimal string. Each of
         * the 16 digest bytes becomes two hex digits, giving 32 lowercase characters; byte 0x0A,
         * for example, becomes "0A ", then "0A" after trim, then "0a". Bodies created in the same
         * millisecond get the same boundary.
         */
        private static String onCreateBoundary() throws Exception {
            final StringBuilder stringBuilder = new StringBuilder();

            for (byte chunk : MessageDigest.getInstance("MD5").digest(String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8)))
                stringBuilder.append(String.format("%02X ", chunk).trim());

            return stringBuilder.toString().toLowerCase();
        }

        /**
         * Base type for a form part. It is an inner class, so each part belongs to the Multipart
         * that created it; encodedName starts true.
         */
        public class Data {
            private String name;
            private boolean encodedName = true;

            private Data(@NonNull String name) {
                this.name = name;
            }

            public String getName() {
                return name;
            }

            public boolean isEncodedName() {
                return encodedName;
            }

            public String setName(String name) {
                return this.name = name;
            }

            public boolean setEncodedName(boolean encodedName) {
                return this.encodedName = encodedName;
            }
        }

        /**
         * The file name and MIME type are resolved once, here. The bytes are read later, when
         * onWritePart opens the Uri.
         */
        private class File extends Data {
            private Uri uri;

            private String
                fileName,
                contentType;

            private File(@NonNull String name, @NonNull Uri uri) {
                super(name);

                this.uri = uri;
                this.fileName = onGetFileNameByUri(uri);
                this.contentType = contentResolver.getType(this.uri);
            }

            private Uri getUri() {
                return uri;
            }

            private String getFileName() {
                return fileName;
            }

            private String getContentType() {
                return contentType;
            }
        }

        private class Variable extends Data {
            private String value;

            private Variable(@NonNull String name, @NonNull String value) {
                super(name);

                this.value = value;
            }

            private String getValue() {
                return value;
            }
        }
    }

    // The field initializers copy the static URL, timeout and response type at construction. The
    // performing flag is volatile so other threads see its changes; it is set by onRequest and
    // cleared by Response or by the error path.
    public static class Request {
        private volatile boolean performing = false;
        private boolean
            connectStaticHeaders = true,
            connectStaticParams = true;

        private int timeOut = MitatoAPI.timeOut;

        private String lastURL = null;
        private String
            method = "GET",
            URL = MitatoAPI.URL;

        private ArrayList<Param> params = new ArrayList<>();
        private ArrayList<Header> headers = new ArrayList<>();

        private Body body = null;

        private Class responseBody = MitatoAPI.responseBody;

        /**
         * The endpoint is appended to the copied base, so "base/" plus "users" gives "base/users".
         */
        public Request(@NonNull String endpoint) {
            URL = URL.concat(endpoint);
        }

        public Request(@NonNull String method, @NonNull String endpoint) {
            URL = URL.concat(endpoint);
            this.method = method;
        }

        /**
         * With replaceStatic set, the given URL is used as is; otherwise it is appended to the
         * base like an endpoint.
         */
        public Request(@NonNull String method, @NonNull String URL, boolean replaceStatic) {
            this.URL = replaceStatic ? URL : this.URL.concat(URL);
            this.method = method;
        }

        public Request(@NonNull String method, @NonNull String endpoint, @NonNull Class responseBody) {
            URL = URL.concat(endpoint);
            this.responseBody = responseBody;
            this.method = method;
        }

        public boolean setConnectStaticHeaders(boolean connectStaticHeaders) {
            return this.connectStaticHeaders = connectStaticHeaders;
        }

        public boolean setConnectStaticParams(boolean connectStaticParams) {
            return this.connectStaticParams = connectStaticParams;
        }

        public String setMethod(@Nullable String method) {
            return this.method = method;
        }

        /**
         * This replaces the whole URL, base included.
         */
        public String setURL(@Nullable String URL) {
            return this.URL = URL;
        }

        /**
         * This value is passed only to setConnectTimeout.
         */
        public int setTimeOut(int timeOut) {
            return this.timeOut = timeOut;
        }

        public boolean isConnectStaticHeaders() {
            return connectStaticHeaders;
        }

        public boolean isConnectStaticParams() {
            return connectStaticParams;
        }

        public boolean isPerforming() {
            return performing;
        }

        /**
         * Holds the full URL with its query string. onRequest sets it before connecting, and it
         * stays null until the first send.
         */
        @Nullable
        public String getLastURL() {
            return lastURL;
        }

        public int getTimeOut() {
            return timeOut;
        }

        /**
         * Per-request headers are added after the shared ones. ArrayList.add returns true, so the
         * new header is returned.
         */
        @Nullable
        public Header addHeader(@NonNull String key, @NonNull Object value) {
            final Header header = new Header(key, value);

            final boolean success = headers.add(header);
            return success ? header : null;
        }

        @Nullable
        public Param addParam(@NonNull String key, @NonNull Object value) {
            final Param param = new Param(key, value);

            final boolean success = params.add(param);
            return success ? param : null;
        }

        @Nullable
        public Header addHeader(@Nullable Header header) {
            if (headers.contains(header))
                return header;

            final boolean success = headers.add(header);
            return success ? header : null;
        }

        @Nullable
        public Param addParam(@Nullable Param param) {
            if (params.contains(param))
                return param;

            final boolean success = params.add(param);
            return success ? param : null;
        }

        /**
         * The old body is removed first so that only one body Content-Type header is ever in the
         * list. With header true, the new body's Content-Type is added to this request's headers;
         * with false, none is sent for it. Building a multipart body throws if MD5 is unavailable.
         */
        public void setBody(@NonNull Multipart body, boolean header) throws Exception {
            removeBody();

            (this.body = new Body(body)).addDefaultHeader(header);
        }

        public void setBody(@NonNull JSONArray body, boolean header) {
            removeBody();

            (this.body = new Body(body)).addDefaultHeader(header);
        }

        public void setBody(@NonNull JSONObject body, boolean header) {
            removeBody();

            (this.body = new Body(body)).addDefaultHeader(header);
        }

        public void setBody(@NonNull String body, boolean header) {
            removeBody();

            (this.body = new Body(body)).addDefaultHeader(header);
        }

        public Class setResponseBody(@NonNull Class responseBody) {
            return this.responseBody = responseBody;
        }

        public boolean removeHeader(@NonNull Header header) {
            return headers.remove(header);
        }

        public boolean removeParam(@NonNull Param param) {
            return params.remove(param);
        }

        public void clearHeaders() {
            headers.clear();
            System.gc();
        }

        public void clearParams() {
            params.clear();
            System.gc();
        }

        /**
         * The body's own Content-Type header is detached before the body is dropped. Removal is by
         * identity, so a Content-Type the caller added separately stays.
         */
        public void removeBody() {
            if (body != null)
                body.addDefaultHeader(false);

            body = null;
            System.gc();
        }

        @Override
        @NonNull
        public String toString() {
            String result = method + " " + URL + ", is performing = `" + performing + "` with timeOut = " + timeOut + "\r\n";
            result += "Body: connected = " + (body != null) + ", with convert to " + responseBody.toString() + "\r\n";
            result += "Static: headers = " + connectStaticHeaders + ", params = " + connectStaticParams + "\r\n";
            result += "Count: headers = " + headers.size() + ", params = " + params.size() + "\r\n";
            result += "LastURL: " + lastURL;

            return result;
        }

        /**
         * Pairs the payload with its Content-Type header. For multipart, the same boundary goes
         * into the header and into the written body.
         */
        private class Body {
            private Header header;

            private Object body;
            private String boundary = null;

            private Body(@NonNull Multipart body) throws Exception {
                // The assignment inside the expression stores the boundary in the field, so
                // onWriteToOutputStream writes the same value the header announces.
                header = new Header("Content-Type", "multipart/form-data; boundary=" + (
                        boundary = Multipart.onCreateBoundary()
                ));

                this.body = body;
            }

            private Body(@NonNull JSONArray body) {
                header = new Header("Content-Type", "application/json");
                this.body = body;
            }

            private Body(@NonNull JSONObject body) {
                header = new Header("Content-Type", "application/json");
                this.body = body;
            }

            private Body(@NonNull String body) {
                header = new Header("Content-Type", "text/plain");
                this.body = body;
            }

            /**
             * This edits the enclosing Request's headers list.
             */
            private void addDefaultHeader(boolean connected) {
                if (connected)
                    headers.add(header);
                else
                    headers.remove(header);
            }

            /**
             * Non-multipart payloads are sent as their toString() in UTF-8, so JSON objects and
             * arrays go out as JSON text.
             */
            private void onWriteToOutputStream(OutputStream outputStream) throws Exception {
                if (body instanceof Multipart)
                    ((Multipart) body).onWriteBodyParts(boundary, outputStream);
                else
                    outputStream.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    // Runs on the calling thread and blocks until the response is read; Handler.IN calls it from a
    // worker thread. It returns a Response, or the Exception thrown at any step.
    public static Object onRequest(@NonNull Request request) {
        request.performing = true;
        HttpURLConnection connection = null;

        try {
            if (request.URL.startsWith("null"))
                throw new Exception("Not initialized!");

            // A '?' is always appended, and each pair ends with '&'. The last character is then
            // cut: with no params, "base/users?" becomes "base/users"; with a=1, "base/users?a=1&"
            // becomes "base/users?a=1".
            final StringBuilder URL = new StringBuilder(request.URL).append('?');

            if (request.isConnectStaticParams())
                for (Param param : StaticManager.params) {
                    if (!param.isConnected())
                        continue;

                    URL.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                       .append(URLEncoder.encode(param.getValue(), "UTF-8")).append('&');
                }

            for (Param param : request.params) {
                if (!param.isConnected())
                    continue;

                URL.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                   .append(URLEncoder.encode(param.getValue(), "UTF-8")).append('&');
            }

            // Drop the trailing '?' or '&'
            connection = (HttpURLConnection) new URL(request.lastURL = URL.substring(0, URL.length() - 1))
                    .openConnection();

            connection.setRequestMethod(request.method);

            connection.setConnectTimeout(request.timeOut);

            // Shared headers go first. addRequestProperty keeps earlier values under the same key
            // rather than replacing them.
            if (request.isConnectStaticHeaders())
                for (Header header : StaticManager.headers) {
                    if (!header.isConnected())
                        continue;

                    connection.addRequestProperty(header.getKey(), header.getValue());
                }

            for (Header header : request.headers) {
                if (!header.isConnected())
                    continue;

                connection.addRequestProperty(header.getKey(), header.getValue());
            }

            // Output is enabled only when there is a body to write.
            connection.setDoOutput(request.body != null);
            connection.connect();

            // The body is written after connect, and the stream is closed before Response asks for
            // the status code.
            if (request.body != null) {
                final OutputStream outputStream = connection.getOutputStream();

                request.body.onWriteToOutputStream(outputStream);
                outputStream.close();
            }

            // A failure inside Response, such as bad JSON or an unsupported type, is caught below
            // and returned like any other error.
            return new Response(connection, request);
        } catch (Exception error) {
            // Each close has its own try, so a stream that is unavailable or throws does not stop
            // the others from being closed. Their errors are discarded so that the original error
            // is returned.
            if (connection != null) {
                try {
                    connection.getOutputStream().close();
                } catch (Exception e) {
                }

                try {
                    connection.getInputStream().close();
                } catch (Exception e) {
                }

                try {
                    connection.getErrorStream().close();
                } catch (Exception e) {
                }
            }

            request.performing = false;
            return error;
        }
    }

    // The thread is returned unstarted; the caller must call start().
    public static Thread onRequest(@NonNull Activity activity, @NonNull Request request, @NonNull Handler.OUT handler) {
        return new Thread(new Handler.IN(activity, request, handler));
    }

    // After the callbacks run, OUT notifies on this runnable, so a thread waiting on its monitor
    // resumes.
    public static Thread onRequest(@NonNull Runnable runnable, @NonNull Activity activity, @NonNull Request request, @NonNull Handler.OUT handler) {
        return new Thread(new Handler.IN(runnable, activity, request, handler));
    }

    public static class Response {
        private int code;
        private Object data;

        private ArrayList<Header> headers = new ArrayList<>();

        /**
         * Values of one header name are joined with no separator, so "a=1" and "b=2" become
         * "a=1b=2". HttpURLConnection stores the status line under a null key, and that entry is
         * skipped.
         */
        private Response(@NonNull HttpURLConnection connection, @NonNull Request request) throws Exception {
            code = connection.getResponseCode();

            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (entry.getKey() == null)
                    continue;

                final StringBuilder stringBuilder = new StringBuilder();

                for (String value : entry.getValue())
                    stringBuilder.append(value);

                headers.add(new Header(entry.getKey(), stringBuilder.toString()));
            }

            // For status codes 400 and above, the body comes from the error stream rather than the
            // input stream. An error with no body reads as an empty stream.
            final InputStream errorStream = connection.getErrorStream();
            // Codes of 400 and above read the error stream, because HttpURLConnection throws from
            // getInputStream for them.
            final InputStream inputStream =
                    code < HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getInputStream()
                    : errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0]);
            final Class JSON =
                    request.responseBody == JSONObject.class || request.responseBody == JSONArray.class
                    ? request.responseBody
                    : null;

            if (JSON != null || request.responseBody == String.class) {
                onInitTextData(inputStream, JSON);

                request.performing = false;
                return;
            }

            // The stream is handed back open. The caller must read and close it.
            if (request.responseBody == InputStream.class) {
                data = inputStream;

                request.performing = false;
                return;
            }

            // The stream is closed before throwing, since no caller will receive it.
            inputStream.close();
            throw new Exception("Can't convert to specific type!");
        }

        public int getCode() {
            return code;
        }

        public Object getData() {
            return data;
        }

        /**
         * Returns the first header whose key matches exactly, case included; otherwise null.
         */
        @Nullable
        public String getHeader(@NonNull String key) {
            for (Header header : headers)
                if (header.key.equals(key))
                    return header.value;

            return null;
        }

        /**
         * readLine strips line terminators, so a text response comes back without its line breaks.
         * JSON parsing is unaffected. The reader uses the platform default charset.
         */
        private void onInitTextData(InputStream inputStream, Class JSON) throws Exception {
            final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            final StringBuilder stringBuilder = new StringBuilder();

            String
                temporaryLine,
                result;

            while ((temporaryLine = bufferedReader.readLine()) != null)
                stringBuilder.append(temporaryLine);

            bufferedReader.close();
            result = stringBuilder.toString();

            data =
                    JSON != null
                    ? (
                            JSON == JSONObject.class
                            ? new JSONObject(result)
                            : new JSONArray(result)
                    ) : result;
        }
    }

    public static class Handler {
        private static class IN implements Runnable {
            private Activity activity;

            private Request request;
            private OUT handler;

            private Runnable runnable = null;

            private IN(@NonNull Activity activity, @NonNull Request request, @NonNull OUT handler) {
                this.activity = activity;
                this.request = request;
                this.handler = handler;
            }

            private IN(@NonNull Runnable runnable, @NonNull Activity activity, @NonNull Request request, @NonNull OUT handler) {
                this.runnable = runnable;
                this.activity = activity;
                this.request = request;
                this.handler = handler;
            }

            /**
             * The result is stored in the handler's fields on the worker thread before the handler
             * is posted to the UI thread, so OUT.run sees it there. The last step sets the
             * interrupt flag on this thread as it finishes.
             */
            @Override
            public void run() {
                handler.runnable = this.runnable;
                handler.response = onRequest(request);

                activity.runOnUiThread(handler);
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Subclasses implement the two callbacks, which run on the UI thread; run is final so the
         * dispatch order stays fixed.
         */
        public static abstract class OUT implements Runnable {
            private Object response = null;
            private Runnable runnable = null;

            @Override
            public final void run() {
                // Each delivery logs a fresh random UUID under the configured tag.
                Log.d(tag, UUID.randomUUID().toString());

                // onRequest returns only a Response or an Exception. The generic exception covers
                // any other value, including a handler posted with no result.
                if (response instanceof Response)
                    onSuccess((Response) response);
                else
                    onFailed(response instanceof Exception ? (Exception) response : new Exception("Error..."));

                // Wake up whoever is waiting on the runnable
                if (runnable != null)
                    synchronized (runnable) {
                        // notify needs the monitor to be held, hence the synchronized block. It
                        // wakes a single thread waiting on this runnable.
                        runnable.notify();
                    }
            }

            protected abstract void onSuccess(@NonNull Response response);
            protected abstract void onFailed(@NonNull Exception exception);
        }
    }
}
