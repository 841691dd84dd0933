/*
 * Checks a URL and wraps it in an HttpConnectionImpl. Each connection opened here shares the same
 * static XAuthClient as its HttpClient.
 */
package unnamed;

import com.sonyericsson.twitter.xauth.XAuthClient;

import javax.microedition.io.HttpConnection;

public class HttpConnector {
    private static final Logger log = Logger.getLogger(HttpConnector.class);
    private static HttpClient connectionFactory = new XAuthClient();

    /**
     * Open connection.
     *
     * @param url URL, protocol part in URL should be lower case.
     * @return connection
     */
    public static HttpConnection open(String url) {
        log.logDebug("HttpConnector.open(" + url + ")");
        if (url == null)
            throw new IllegalArgumentException("url cannot be null");
        if ((!url.startsWith("http://")) && (!url.startsWith("https://")))
            throw new IllegalArgumentException("Unknown protocol");
        return new HttpConnectionImpl(connectionFactory, url);
    }
}
