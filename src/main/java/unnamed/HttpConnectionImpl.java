/*
 * Adapts an HttpClient to the HttpConnection interface. The setters only buffer the method, the
 * headers and the body. The first call that needs the response (getResponseCode, getHeaderField,
 * getLength or openInputStream) builds an HttpRequest from that buffered state, runs it once
 * through the client and caches the result. After that, any call that would change the request
 * throws IOException. Several metadata getters return fixed values and do not read the response.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * An HttpConnection that collects the method, headers and body of a request and runs it through
 * an HttpClient when the first part of the response is asked for. The response status, headers and
 * body then come from the HttpResponse. Query values are passed on as they stand in the URL, still
 * encoded.
 */
final class HttpConnectionImpl implements HttpConnection {
    private static final Logger log = Logger.getLogger(HttpConnectionImpl.class);

    private final HttpClient client;
    private final String url;
    /**
     * Stays GET unless setRequestMethod is called before the request is sent.
     */
    private String method = GET;
    /** Header names in the order they were set, and their values. */
    private Vector headerNames = new Vector();
    private Hashtable headerValues = new Hashtable();
    private ByteArrayOutputStream body;
    /**
     * Null until execute runs; once set, it marks the request as sent, and the setters check it.
     */
    private HttpResponse response;

    HttpConnectionImpl(HttpClient client, String url) {
        this.client = client;
        this.url = url;
    }

    /**
     * Runs the request once; later calls give back the same response.
     */
    private HttpResponse execute() {
        if (response == null) {
            int schemeEnd = url.indexOf("://");
            String address = url.substring(schemeEnd + 3);
            String query = null;
            int q = address.indexOf('?');
            if (q != -1) {
                query = address.substring(q + 1);
                address = address.substring(0, q);
            }
            HttpRequest request = new HttpRequest(method, url.substring(0, schemeEnd), address);
            if (query != null) {
                QueryString parameters = new QueryString();
                // Each pair is split at its first '=', so "x=1=2" gives ("x", "1=2") and "b" gives
                // ("b", ""). Values are not decoded here.
                String[] pairs = UrlCodec.split(query, '&');
                for (int i = 0; i < pairs.length; i++) {
                    int eq = pairs[i].indexOf('=');
                    if (eq == -1) {
                        parameters.add(pairs[i], "");
                    } else {
                        parameters.add(pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
                    }
                }
                request.setParameters(parameters);
            }
            // Headers are replayed in the order they were first set; each one carries its latest
            // value.
            for (int i = 0; i < headerNames.size(); i++) {
                String name = (String) headerNames.elementAt(i);
                request.setHeader(name, (String) headerValues.get(name));
            }
            // A body that was never opened, or that was opened but left empty, sends no body at
            // all.
            if (body != null && body.size() > 0) {
                request.setBody(body.toByteArray());
            }
            log.logDebug("HttpConnectionImpl: " + method + " " + url);
            // execute is called only while response is null, so the client runs the request at
            // most once per connection.
            response = client.execute(request);
        }
        return response;
    }

    public String getURL() {
        return url;
    }

    public String getProtocol() {
        return url.substring(0, url.indexOf("://"));
    }

    public String getHost() {
        return null;
    }

    public String getFile() {
        return null;
    }

    public String getRef() {
        return null;
    }

    public String getQuery() {
        return null;
    }

    public int getPort() {
        return -1;
    }

    public String getRequestMethod() {
        return method;
    }

    public void setRequestMethod(String method) throws IOException {
        if (response != null) {
            throw new IOException("Request already sent");
        }
        this.method = method;
    }

    public String getRequestProperty(String key) {
        return (String) headerValues.get(key);
    }

    public void setRequestProperty(String key, String value) throws IOException {
        if (response != null) {
            throw new IOException("Request already sent");
        }
        // Setting a key a second time replaces its value but keeps its original position in
        // headerNames.
        if (!headerValues.containsKey(key)) {
            headerNames.addElement(key);
        }
        headerValues.put(key, value);
    }

    public int getResponseCode() throws IOException {
        return execute().getStatus();
    }

    public String getResponseMessage() throws IOException {
        return null;
    }

    public long getExpiration() throws IOException {
        return 0;
    }

    public long getDate() throws IOException {
        return 0;
    }

    public long getLastModified() throws IOException {
        return 0;
    }

    public String getHeaderField(String name) throws IOException {
        NameValuePair2[] entries = execute().getEntries();
        for (int i = 0; i < entries.length; i++) {
            // The match ignores case and returns the first entry found, so a repeated header
            // yields only its first value.
            if (entries[i].name.equalsIgnoreCase(name)) {
                return entries[i].value;
            }
        }
        return null;
    }

    public int getHeaderFieldInt(String name, int def) throws IOException {
        return def;
    }

    public long getHeaderFieldDate(String name, long def) throws IOException {
        return def;
    }

    public String getHeaderField(int n) throws IOException {
        return null;
    }

    public String getHeaderFieldKey(int n) throws IOException {
        return null;
    }

    public String getType() {
        return null;
    }

    public String getEncoding() {
        return null;
    }

    /**
     * The length of the body that came back.
     */
    public long getLength() {
        byte[] payload = execute().getPayload();
        // Gives -1 when the response carries no payload, and the payload's byte count otherwise.
        return payload == null ? -1 : payload.length;
    }

    public InputStream openInputStream() throws IOException {
        byte[] payload = execute().getPayload();
        // A missing payload becomes an empty stream, so readers hit end of stream at once instead
        // of getting null.
        return new ByteArrayInputStream(payload == null ? new byte[0] : payload);
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        if (response != null) {
            throw new IOException("Request already sent");
        }
        // Repeated calls return the same buffer, so bytes written through several streams
        // accumulate into one body.
        if (body == null) {
            body = new ByteArrayOutputStream();
        }
        return body;
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public void close() throws IOException {
        // Only the buffered body is dropped; a response that was already received can still be
        // read.
        body = null;
    }
}
