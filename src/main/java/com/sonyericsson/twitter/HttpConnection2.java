package com.sonyericsson.twitter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

/**
 * 
 * A minimal HTTP connection over a plain socket.
 * 
 */
public final class HttpConnection2 {
	/** Internal socket connection. */
	private SocketConnection socket = null;
	/** Scheme of this connection. */
	private String scheme = "http://";
	/** Host for this connection. */
	private String host = "";
	/** Port for this connection. */
	private String port = "80";
	/** Path to read or write from (can be whole resource URL). */
	private String path = "";
	/** Method for this connection. GET or POST is presently supported. */
	private String method = "GET";
	/** HTTP request headers. */
	private Hashtable requestHeaders = new Hashtable();
	/** Host for proxy, if proxy is set. */
	private static String proxyHost = null;
	/** Port for proxy, if proxy is set. */
	private static String proxyPort = null;
	/** Response status code. */
	private int statusCode = -1;
	/** Response status message. */
	private String statusMessage = "";
	/** HTTP response headers. */
	private Hashtable responseHeaders = new Hashtable();
	/** Input connection stream. */
	private InputStream inputStream = null;
	/** Output connection stream. */
	private OutputStream outputStream = null;
	
	/**
	 * Intercept normal internet host and port with a
	 * specific one. Applies before connecting.
	 * @param hst host or ip address to proxy
	 * @param prt port on proxy
	 */
	public static void setProxy(String hst, String prt) {
		// The proxy is static, so it applies to every connection opened afterwards; both values
		// must be non-null for it to take effect.
		proxyHost = hst;
		proxyPort = prt;
	}
	
	/**
	 * Open a new connection to the given URL.
	 * @param url to an HTTP resource (_not_ a socket or other url)
	 * @return new connection to the given url
	 * @throws IOException if the url is not http or the socket cannot be opened
	 */
	public static HttpConnection2 openConnection(String url) throws IOException {
		// Parsing happens before the socket is opened, so a non-http URL fails without any network
		// access.
		HttpConnection2 con = new HttpConnection2(url);
		System.out.println("Going to open: socket://" + con.host + ":" + con.port);
		// The socket goes to the proxy host and port when a proxy is set, since the constructor
		// has already replaced them.
		con.socket = (SocketConnection)Connector.open("socket://" + con.host + ":" + con.port);
		System.out.println("socket opened");
		return con;
	}
	
	/**
	 * Constructor assumes well-formed URL with non-SSL http scheme.
	 * Can pre-process URLs with proxy, etc if path set.
	 * @param url Initialization value for internal connection members
	 * @throws IOException if the url does not use the http scheme
	 */
	private HttpConnection2(String url) throws IOException {
		// 1. Check that URL conforms to the http scheme.
		if (!url.startsWith("http://")) {
			// Not a valid HTTP scheme, bail out.
			throw new IOException(
					"Invalid url scheme, could not open connection.");
		}
		// 2. Extract host and path.
		int end = url.indexOf("/", scheme.length());
		if (end < 0) {
			// Not found, handle pure domain.
			host = url.substring(scheme.length());
			path = "/";
		}
		else {
			// Cut at the beginning of slash.
			host = url.substring(scheme.length(), end);
			path = url.substring(end);
		}
		// 3. Split off an explicit port, if any.
		if ((end = host.indexOf(":")) > 0) {
			// "host:8080" splits into host "host" and port "8080"; a leading colon (index 0) is
			// not treated as a port separator.
			port = host.substring(end + 1);
			host = host.substring(0, end);
		}
		// Add request header information. Always required
		// by HTTP/1.1 standard.
		requestHeaders.put("Host", new StringBuffer(host).append(":")
				.append(port).toString());
		// 4. Manipulate host, port for proxy, if any.
		if (proxyHost != null && proxyPort != null) {
			// The Host header was set above from the target, not the proxy, so the proxy still
			// learns the real destination.
			String proxied = null;
			// Process host for scheme, to avoid double-scheme
			// like http://http://twitter.com
			if (proxyHost.indexOf(scheme) != -1) {
				int index = proxyHost.indexOf(scheme);
				proxied = proxyHost.substring(index + scheme.length());
			}
			else {
				proxied = proxyHost;
			}
			// Put proxied values where we usually put non-proxied ones.
			host = proxied;
			port = proxyPort;
			// A proxy expects the absolute URL in the request line instead of just the path.
			path = url; // Path to resource on proxy is full URL.
		}
	}
	
	/**
	 * When the connection is finished with, use this method to ensure
	 * all of its streams are closed.
	 * @throws IOException if closing a stream or the socket fails
	 */
	public final void close() throws IOException {
		// Streams are closed before the socket; each is null until it has been opened, so close
		// works at any stage.
		if(inputStream != null)
			inputStream.close();
		if(outputStream != null)
			outputStream.close();
		if (socket != null) {
			socket.close();
		} 
	}
	
	/**
	 * Open the stream to write a request to over the connection.
	 * @return output stream (socket stream)
	 * @throws IOException if the stream cannot be opened or written
	 */
	public final OutputStream getOutputStream() throws IOException {
		OutputStream os = null;
		StringBuffer buf = new StringBuffer();
		// Must be called before any response accessor, since readStatusLine flushes this stream
		// and fails if it is still null.
		os = ((OutputConnection)this.socket).openOutputStream();
		this.outputStream = os;
		// Request line, e.g. "GET /path HTTP/1.0\r\n"; the method is always GET or POST because of
		// setMethod. HTTP/1.0, so that the server neither chunks the body nor keeps the connection open.
		String ls = new StringBuffer(method).append(" ").append(path)
			.append(" ").append("HTTP/1.0").append("\r\n")
			.toString();
		outputStream.write(ls.getBytes());
		buf.append(ls);
		// Headers go out in Hashtable order, which is unspecified; HTTP does not depend on header
		// order.
		Enumeration e = requestHeaders.keys();
		while (e.hasMoreElements()) {
			String name = (String)e.nextElement();
			String val = (String)requestHeaders.get(name);
			ls = new StringBuffer(name).append(": ").append(val)
				.append("\r\n").toString();
			buf.append(ls);
			outputStream.write(ls.getBytes());
		}
		// End the headers block with an empty line
		// (as defined by the HTTP spec).
		outputStream.write("\r\n".getBytes());
		buf.append("\r\n");
		System.out.println(
			new StringBuffer("Sending: ").append(buf.toString()).toString());
		return outputStream;
	}
	
	/**
	 * Get the stream to read a response from over the connection.
	 * @return input stream (socket stream)
	 * @throws IOException if the response cannot be read
	 */
	public final InputStream getInputStream() throws IOException {
		// A status code of -1 means the response has not been read yet; reading it also consumes
		// the headers, leaving the stream at the body.
		if (statusCode == -1) {
			readStatusLine();
		}
		return inputStream;
	}
	
	/**
	 * Set a request header to be sent by getOutputStream().
	 * @param name of header
	 * @param value of header
	 */
	public final void setHeader(String name, String value) {
		requestHeaders.put(name, value);
	}
	
	/**
	 * Set the request method for this connection.
	 * @param m method; "POST" selects POST, any other string GET
	 */
	public final void setMethod(String m) {
		// Comparison is case-sensitive, so "post" selects GET.
		if (m.equals("POST")) {
			method = "POST";
		}
		else {
			method = "GET";
		}
	}

	/**
	 * Wait for response and return the status code (e.g 200).
	 * @return 200<=n<300 for success, any other for error
	 * @throws IOException if the response cannot be read
	 */
	public final int getResponseCode() throws IOException {
		if (statusCode == -1) {
			readStatusLine();
		}
		return this.statusCode;
	}
	
	/**
	 * Wait for response and return the content length (if any).
	 * @return -1 if there was no valid 'Content-Length' header
	 * @throws IOException if the response cannot be read
	 */
	public final long getContentLength() throws IOException {
		if (statusCode == -1) {
			readStatusLine();
		}
		// A missing header gives parseLong a null, which throws NumberFormatException and leaves
		// -1.
		long value = -1;
		try {
			value = Long.parseLong((String)responseHeaders.get("content-length"));
		}
		catch(NumberFormatException e) {
			/* do nothing; if there was no header, return -1 per the contract. */
		}
		return value;
	}
	
	/**
	 * Read the status line from the first line of the HTTP response.
	 * Expects HTTP/1.1 formats to be used.
	 * @throws IOException 
	 */
	private void readStatusLine() throws IOException {
		System.out.println("Making sure to flush output stream");
		// Flushing ensures the whole request reaches the server before waiting for its reply.
		outputStream.flush();
		System.out.println("Time to read data from server");
		inputStream = ((InputConnection)this.socket).openInputStream();
		InputStream is = this.inputStream;
		StringBuffer line = new StringBuffer();
		// A two-state matcher for CRLF; any byte that breaks the sequence resets it to 0.
		final int[] cr = { '\r', '\n' };
		int key = 0;
		int c;
		while ((c=is.read()) != -1) {
			key = (c == cr[key]) ? key+1 : 0;
			if (key == 2) {
				// The CR was already appended when it matched, so it is removed once LF completes
				// the line.
				line.deleteCharAt(line.length()-1);
				break;
			}
			line.append((char)c);
		}
		System.out.println(new StringBuffer("Server response status line: ").append(line.toString()).toString());
		String status = line.toString();
		int firstSpace = status.indexOf(" ");
		int nextSpace = status.indexOf(" ", firstSpace + 1);
		// A line with no space, such as an empty line at end of stream, is rejected; "HTTP/1.1 200
		// OK" yields 200 and "OK", and "HTTP/1.1 200" yields 200 and "".
		if (firstSpace != -1 && nextSpace == -1) {
			nextSpace = status.length();
		}
		if (firstSpace == -1 || nextSpace == -1) {
			throw new IOException(
				"Invalid format on server response in status line.");
		}
		// A non-numeric code throws NumberFormatException, which is not an IOException.
		statusCode = Integer.parseInt(status.substring(firstSpace + 1, nextSpace));
		statusMessage = nextSpace < status.length() ? status.substring(nextSpace + 1) : "";
		System.out.println("Read status line; response code = " + statusCode +
			"; response message = " + statusMessage);
		
		// Reading status line also means reading the headers
		// from the socket input stream.
		readHeaders(inputStream);
	}
	/**
	 * Read from stream until the empty line ending the headers is reached.
	 * @param is cannot be null. Is not closed (the content must still
	 *        be read).
	 * @throws IOException 
	 */
	private void readHeaders(final InputStream is) throws IOException {
		StringBuffer line = new StringBuffer();
		// The state reaches 2 after each line's CRLF and is not reset, so a CR LF that follows at
		// once takes it to 4, the blank line ending the headers.
		final int[] crlfcrlf = { '\r', '\n', '\r', '\n' };
		int key = 0;
		int c;
		while ((c=is.read()) != -1) {
			key = (c == crlfcrlf[key]) ? key+1 : 0;
			if (key == 2) {
				line.deleteCharAt(line.length()-1);
				String ln = line.toString();
				int k;
				// Lines with no colon, or one at index 0, are dropped; a repeated header name
				// keeps only its last value.
				if ((k = ln.indexOf(":")) > 0) {
					String rn = ln.substring(0, k).toLowerCase();
					String rv = ln.substring(k + 1);
					// Values are trimmed to strip the space after the colon.
					responseHeaders.put(rn, rv.trim());
				}
				// Each header is on an individual line, so we do
				// not add CRLF to the content buffer here.
				line = new StringBuffer();
				continue;
			}
			else if (key == 4) {
				// Empty line ends the headers.
				break;
			}
			line.append((char)c);
		}
		Enumeration e = responseHeaders.keys();
		while(e.hasMoreElements()) {
			String n = (String)e.nextElement();
			String v = (String)responseHeaders.get(n);
			System.out.println(new StringBuffer(n).append(": ").append(v).toString());
		}
	}
}
