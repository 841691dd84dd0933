/*
 * Sends one HTTP request through the MIDP connection framework and collects the whole reply into
 * an HttpResponse. execute may first add an Authorization header from the optional formatter. It
 * then opens the URL built by the request, copies the method and headers, and writes a body only
 * for POST. Next it reads the status, the standard header values, every header field and the full
 * body. Any failure is rethrown unchanged and unchecked, and the finally block closes the streams
 * and the connection.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Simple interface to a web server.
 */
public class HttpClient {
    private static final Logger logger = Logger.getLogger(HttpClient.class);

    static {
        logger.setLevel(7);
    }

    /**
     * Optional; while null, execute adds no Authorization header, and once set it is used for
     * every later execute call.
     */
    private TextFormatter authorizer;

    public HttpClient() {
    }

    /**
     * Sets the TextFormatter used to generate authorization string.
     * 
     * @param authorizer
     *            the TextFormatter used to generate the value for an
     *            "Authorization" field in an HTTP request.
     */
    public final void setAuthorizer(TextFormatter authorizer) {
        this.authorizer = authorizer;
    }

    /**
     * Executes the call with header and request parameters (both get and post
     * parameters).
     * 
     * @param request
     *            the request to execute.
     * @return HttpResponse with all details of the response.
     */
    public final HttpResponse execute(HttpRequest request) {
        HttpResponse response;
        HttpConnection connection = null;
        OutputStream os = null;
        InputStream is = null;
        try {
            // Runs before describe() and before the headers are copied, so the header is both
            // logged and sent; setHeader replaces any Authorization value already on the request.
            if (authorizer != null) {
                String authField = authorizer.format(request);
                request.setHeader("Authorization", authField);
            }

            logger.logInfo("Pretty print of request: " + request.describe());
            String url = request.getUrl();
            logger.logDebug("Executing url string: " + url);
            // getUrl() includes the query string when the request has parameters, so GET
            // parameters travel in this URL.
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(request.method);
            NameValuePair2[] headerFields = request.getHeaders();
            // Request properties go in before anything reads the response, because HttpConnection
            // accepts them only while still in its setup state.
            for (int i = 0; i < headerFields.length; i++) {
                NameValuePair2 headerField = headerFields[i];
                connection.setRequestProperty(headerField.name, headerField.value);
            }
            // Only the exact string "POST" sends a body; a POST whose body is null still opens and
            // closes an empty output stream.
            if (request.method.equals("POST")) {
                logger.logInfo("Appending post data");
                byte[] data = request.getBody();
                os = connection.openOutputStream();
                if (data != null) {
                    os.write(data);
                }
                // The output stream is closed before the status is read, so the body is complete
                // when the request goes out.
                os.close();
            }

            logger.logInfo("Parsing response header");
            response = new HttpResponse();

            String userAgent = connection.getHeaderField("User-Agent");
            logger.logInfo("User agent: " + userAgent);

            // getResponseCode completes the request if needed and blocks until the status line
            // arrives.
            int statusCode = connection.getResponseCode();
            response.setStatus(statusCode);
            response.setDate(connection.getDate());
            response.setExpiration(connection.getExpiration());
            response.setLastModified(connection.getLastModified());
            response.setLength(connection.getLength());
            response.setEncoding(connection.getEncoding());
            response.setType(connection.getType());

            logger.logDebug("Response code " + statusCode);
            logger.logInfo("Received response header parameters " + statusCode);
            int i = 0;
            // Keys are fetched by index from 0 until the connection returns null, so every
            // response header field is copied; each value is then looked up by its key name.
            for (String key; (key = connection.getHeaderFieldKey(i++)) != null;) {
                response.addEntry(key, connection.getHeaderField(key));
            }

            logger.logInfo("Fetching response body");
            // Return message
            byte[] buffer = new byte[4096];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            is = connection.openInputStream();

            // Each read fills at most 4096 bytes, so a 10000-byte body usually arrives as 4096,
            // 4096 and 1808; the loop ends on -1 at end of stream.
            for (int i2; (i2 = is.read(buffer)) > 0;) {
                bos.write(buffer, 0, i2);
            }
            byte[] msg = bos.toByteArray();
            bos.close();
            is.close();
            response.setPayload(msg);
            return response;
        } catch (Throwable e) {
            // sneakyThrow never returns normally; the throw keyword only satisfies the compiler's
            // check that this path ends.
            throw sneakyThrow(e);
        } finally {
            // Each close is guarded separately so one failing close does not skip the others;
            // closing streams already closed on the normal path is harmless here.
            try { if (os != null) os.close(); } catch (Exception ignored) { }
            try { if (is != null) is.close(); } catch (Exception ignored) { }
            try { if (connection != null) connection.close(); } catch (Exception ignored) { }
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original Throwable, checked or not,
        // propagates as is without appearing in any throws clause.
        throw (T) thrown;
    }
}
