/*
 * Holds the parts of one HTTP request and its response buffer; each new instance starts as a GET
 * with an empty header Vector.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

class HttpRequest2 {
    Vector headers;
    String method;
    String url;
    String body;
    String contentType;
    String charset;
    ByteArrayOutputStream responseBuffer;
    int retries;

    private HttpRequest2(byte b) {
        this.method = "GET";
        this.headers = new Vector();
    }

    HttpRequest2() {
        this((byte) 0);
    }
}
