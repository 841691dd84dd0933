package unnamed;

import java.util.Vector;

/**
 * Used to describe a request to an HTTP web server.
 */
public class HttpRequest {

  /**
   * The logger.
   */
  private static final Logger logger = Logger.getLogger(HttpRequest.class);

  static {
    logger.setLevel(7);
  }

  /**
   * The HTTP method for the request. GET or POST
   */
  public String method;

  /**
   * The protocol for the request. http or https
   */
  private final String protocol;

  /**
   * The rest of the address, including domain and the path after the domain.
   */
  private String address;

  /**
   * List of HTTP header parameters, pairs of "key: value".
   */
  private Vector headers = new Vector();

  /**
   * The body in the http request. If this parameter is not null then this is
   * most probably a POST request.
   */
  private byte[] body;

  /**
   * The query string parameter list for the request. This is appended to the
   * URL of the request.
   */
  private QueryString parameters;

  /**
   * Creates an HTTP request with method, protocol and address. The address is
   * the domain followed by an optional path.
   * 
   * @param method
   *            the method, either GET or POST).
   * @param protocol
   *            the protocol, either "http" or "https".
   * @param address
   *            the address, with or without a path.
   * @throws IllegalArgumentException
   *             if the method or the protocol is not supported.
   */
  public HttpRequest(String method, String protocol, String address) {
    // Method and protocol checks are exact and case-sensitive, so "get" or "HTTPS" are rejected.
    if (!"GET".equals(method) && !"POST".equals(method)) {
      throw new IllegalArgumentException("Http method: " + method
          + " is not supported");
    }
    if (!"http".equals(protocol) && !"https".equals(protocol)) {
      throw new IllegalArgumentException("Protocol: " + protocol
          + " is not supported");
    }
    this.method = method;
    this.protocol = protocol;
    this.address = address;
  }

  /**
   * Sets the query or post parameters of the request
   * 
   * @param parameters
   *            the query or post parameters, {@link QueryString QueryString}
   *            instance, that will be used instead of any existing query or post
   *            parameters in the request.
   */
  public final void setParameters(QueryString parameters) {
    this.parameters = parameters;
  }

  /**
   * Get the request query string parameters of this request.
   * 
   * @return the query string parameters.
   */
  public final QueryString getParameters() {
    return parameters;
  }

  /**
   * Sets the body data for this HTTP message request.
   * 
   * @param body
   *            the request body.
   */
  public final void setBody(byte[] body) {
    this.body = body;
    if (body != null) {
      // Content-Length is the body's byte count; 12 bytes gives "12". A null body adds no header.
      setHeader("Content-Length", "" + body.length);
    }
  }

  /**
   * Get the body data for this HTTP request. If <code>setBody()</code> has not
   * been called <code>null</code> is returned.
   * 
   * @return the request body, or <code>null</code>.
   */
  public final byte[] getBody() {
    return body;
  }

  /**
   * Sets one HTTP header value for the request. If this key is not already in
   * the HTTP header list, the header line is appended as the last line,
   * otherwise it is edited in place.
   * 
   * @param key
   *            the HTTP header key.
   * @param value
   *            the HTTP header value.
   */
  public final void setHeader(String key, String value) {
    // Keys match case-sensitively, and only the first matching entry is changed.
    NameValuePair2 header = findHeader(key);
    if (header != null) {
      // findHeader returns a copy, so update the stored entry itself
      for (int i = 0; i < headers.size(); i++) {
        NameValuePair2 stored = (NameValuePair2) headers.elementAt(i);
        if (stored.name.equals(key)) {
          stored.value = value;
          break;
        }
      }
      return;
    } else {
      headers.addElement(new NameValuePair2(key, value));
    }
  }

  /**
   * Get all header values of the request.
   * 
   * @return an array of type NameValuePair2, <code>[ header key, header value ]</code>.
   */
  public final NameValuePair2[] getHeaders() {
    NameValuePair2[] result = new NameValuePair2[headers.size()];
    // The array is new, so changing it does not affect the request, but it holds the stored pair
    // objects themselves.
    headers.copyInto(result);
    return result;
  }

  /**
   * Returns a copy of the header field with the given name as a NameValuePair2,
   * or <code>null</code> if no such header field exists.
   * 
   * @param key
   *            the name of the header field.
   * @return a NameValuePair2 with the given name, or <code>null</code> if
   *         there is no such NameValuePair2.
   */
  public final NameValuePair2 findHeader(String key) {
    for (int i = 0; i < headers.size(); i++) {
      NameValuePair2 header = (NameValuePair2) headers.elementAt(i);
      if (header.name.equals(key)) {
        return new NameValuePair2(header.name, header.value);
      }
    }
    return null;
  }

  /**
   * Get the full URL for the request, i.e. the protocol, domain plus path.
   * 
   * @return the URL for the request.
   */
  public final String getUrl() {
    logger.logEntry("getUrl");
    String url;
    if (parameters != null) {
      // The parameter text is appended after "?", so address must not already hold a query string.
      url = protocol + "://" + address + "?" + parameters.toString();
    } else {
      url = protocol + "://" + address;
    }

    logger.logExit("getUrl");
    return url;
  }

  /**
   * Get the base URL, i.e. the protocol and address, but NOT the request
   * parameters.
   * 
   * @return the protocol and address.
   */
  public final String getBaseUrl() {
    return protocol + "://" + address;
  }

  /**
   * Creates a detailed description of the HTTP request.
   * 
   * <pre>
   * [method] [url]
   * [headers...]
   * 
   * [body]
   * </pre>
   * 
   * @return a formatted description of the HTTP request.
   */
  public final String describe() {
    StringBuffer description = new StringBuffer();
    // Uses getUrl, so the query string appears in the description.
    description.append(method).append(" ").append(getUrl()).append("\n");

    for (int i = 0; i < headers.size(); i++) {
      NameValuePair2 header = (NameValuePair2) headers.elementAt(i);
      description.append(header.name).append(": ").append(header.value).append("\n");
    }
    description.append("\n");
    if (body != null) {
      // Body bytes are decoded with the platform default encoding, for display only.
      description.append(new String(body));
    }
    return description.toString();
  }
}
