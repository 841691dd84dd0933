/*
 * Sends one HTTP request on a worker thread that each constructor starts, and when it finishes it
 * notifies the caller's lock object. The fields the constructor sets choose the request. A file
 * connection or byte array gives a multipart media upload with credential, optional media_id and
 * message parts. A video flag without data gives the same form parts without media. A body string
 * gives a raw POST, and otherwise a GET or POST is sent with optional Basic authorization. The
 * response is either buffered as UTF-8 text or streamed to a Request handler, and getStatusCode()
 * and getBody() report the outcome. Outgoing sizes are added to context.bytesReceived and incoming
 * ones to context.bytesSent.
 */
package com.sonyericsson.twitter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

/**
 * run() tests the fields in a fixed order: file, fileData, isVideo, body, then the plain request.
 * So the constructor used decides the request, because each one sets a different subset of them.
 */
final class UploadTask implements HttpRequest
{
    private OutputStream outputStream;
    private InputStream responseStream;
    private HttpConnection connection;
    private ByteArrayOutputStream buffer;
    /**
     * HTTP status from getResponseCode(). It stays 0 when the request fails before a response
     * arrives.
     */
    private int responseCode;
    private String url;
    private int accountId;
    /**
     * Object owned by the caller. run() calls notifyAll on it when it ends, so a caller waiting on
     * it can then read getStatusCode() and getBody().
     */
    private Object lock;
    /**
     * Outcome read by getBody(). It holds the response text, or the status code as text for an
     * empty body, or the handler's label. It is "901" after an error and "902" after cancel() or
     * when the handler reports ready.
     */
    private String result;
    private TwitterClient context;
    /**
     * Set by cancel() so that exceptions raised by the streams it closes do not replace "902" with
     * "901".
     */
    private boolean cancelled;
    private boolean usePost;
    private boolean useAuth;
    private String body;
    /**
     * Media read from a file connection. When set, it takes precedence over fileData.
     */
    private FileConnection file;
    private byte[] fileData;
    /**
     * Message part as UTF-8 bytes. null leaves the message part out of both the body and its
     * length count.
     */
    private byte[] message;
    /**
     * Parser that receives the response text in pieces, instead of the text being buffered into
     * result.
     */
    private Request handler;
    private boolean isVideo;
    private String token;
    /**
     * When set, a media_id form part is added to the multipart request.
     */
    private String mediaId;
    /**
     * Count of leading media bytes to skip. Only positive constructor values are kept, so 0 or
     * less sends the whole media.
     */
    private int offset;

    /**
     * Builds a multipart upload that reads the media from a file connection, with either the given
     * token or the context's credentials. The worker thread is started as the last step, after
     * every field is set, because run() reads them on that thread.
     */
    public UploadTask(TwitterClient context, String url, int aid, FileConnection file, String msg, String token, String mediaId, int offset, boolean isVideo, Object lock)
    {
        this.context = context;
        this.cancelled = false;
        this.connection = null;
        this.responseStream = null;
        this.buffer = null;
        this.outputStream = null;
        this.result = null;
        this.body = null;
        this.file = null;
        this.fileData = null;
        this.message = null;
        this.handler = null;
        this.isVideo = false;
        this.token = null;
        this.mediaId = null;
        this.offset = 0;
        this.accountId = aid;
        this.url = url;
        this.lock = lock;
        this.usePost = true;
        this.useAuth = true;
        this.file = file;
        this.isVideo = isVideo;
        this.token = token;
        this.mediaId = mediaId;
        if (offset > 0)
            this.offset = offset;
        if (msg != null)
        {
            try
            {
                // If the UTF8 encoding is refused, the message part is dropped rather than the
                // upload failing.
                this.message = msg.getBytes("UTF8");
            }
            catch (Exception ex)
            {
                this.message = null;
            }
        }
        (new Thread(this)).start();
    }

    /**
     * Same upload as the file version, but the media comes from a byte array and is named tmp.mp4
     * or tmp.jpg in the part header.
     */
    public UploadTask(TwitterClient context, String url, int aid, byte[] fileData, String msg, String token, String mediaId, int offset, boolean isVideo, Object lock)
    {
        this.context = context;
        this.cancelled = false;
        this.connection = null;
        this.responseStream = null;
        this.buffer = null;
        this.outputStream = null;
        this.result = null;
        this.body = null;
        this.file = null;
        this.fileData = null;
        this.message = null;
        this.handler = null;
        this.isVideo = false;
        this.token = null;
        this.mediaId = null;
        this.offset = 0;
        this.accountId = aid;
        this.url = url;
        this.lock = lock;
        this.usePost = true;
        this.useAuth = true;
        this.fileData = fileData;
        this.isVideo = isVideo;
        this.token = token;
        this.mediaId = mediaId;
        if (offset > 0)
            this.offset = offset;
        if (msg != null)
        {
            try
            {
                this.message = msg.getBytes("UTF8");
            }
            catch (Exception ex)
            {
                this.message = null;
            }
        }
        (new Thread(this)).start();
    }
    /**
     * Sends body as a raw POST with no Authorization header. file, fileData and isVideo stay
     * unset, so run() reaches the body branch.
     */
    public UploadTask(TwitterClient context, String url, String body, int aid, Object lock)
    {
        this.context = context;
        this.cancelled = false;
        this.connection = null;
        this.responseStream = null;
        this.buffer = null;
        this.outputStream = null;
        this.result = null;
        this.body = null;
        this.file = null;
        this.fileData = null;
        this.message = null;
        this.handler = null;
        this.isVideo = false;
        this.token = null;
        this.mediaId = null;
        this.offset = 0;
        this.accountId = aid;
        this.url = url;
        this.lock = lock;
        this.usePost = true;
        this.useAuth = false;
        this.body = body;
        (new Thread(this)).start();
    }
    /**
     * Plain request without a body. usePost chooses POST or GET, useAuthorization adds a Basic
     * Authorization header, and the response is buffered into result.
     */
    public UploadTask(TwitterClient context, String url, int aid, Object lock, boolean postMethod, boolean useAuthorization)
    {
        this.context = context;
        this.cancelled = false;
        this.connection = null;
        this.responseStream = null;
        this.buffer = null;
        this.outputStream = null;
        this.result = null;
        this.body = null;
        this.file = null;
        this.fileData = null;
        this.message = null;
        this.handler = null;
        this.isVideo = false;
        this.token = null;
        this.mediaId = null;
        this.offset = 0;
        this.accountId = aid;
        this.url = url;
        this.lock = lock;
        this.usePost = postMethod;
        this.useAuth = useAuthorization;
        (new Thread(this)).start();
    }
    /**
     * As the plain request, but the response is streamed to handler and result ends as its label.
     */
    public UploadTask(TwitterClient context, String url, int aid, Object lock, boolean postMethod, boolean useAuthorization, Request handler)
    {
        this.context = context;
        this.cancelled = false;
        this.connection = null;
        this.responseStream = null;
        this.buffer = null;
        this.outputStream = null;
        this.result = null;
        this.body = null;
        this.file = null;
        this.fileData = null;
        this.message = null;
        this.handler = null;
        this.isVideo = false;
        this.token = null;
        this.mediaId = null;
        this.offset = 0;
        this.accountId = aid;
        this.url = url;
        this.lock = lock;
        this.usePost = postMethod;
        this.useAuth = useAuthorization;
        this.handler = handler;
        (new Thread(this)).start();
    }

    /**
     * Account id of the request. run() compares it with context.lastRequestId to pick the
     * credential for the Authorization header.
     */
    public final int getId()
    {
        return this.accountId;
    }

    /**
     * Builds and sends the request, reads the response into result or through handler, closes
     * every stream and the connection in finally, then notifies lock. Each multipart branch must
     * set Content-Length before writing, so it counts its body first and then writes exactly the
     * parts it counted.
     */
    public final void run()
    {
    	
        try
        {
        	
        	if (file != null)
        	{
        		// Each multipart branch opens the connection as POST and announces the boundary
        		// held by context.
        		connection = (HttpConnection)Connector.open(url);
        		connection.setRequestMethod(HttpConnection.POST);
        		
        		String contentDisposition = "Content-Disposition: form-data; name=\"";
        		String partHeader;
        		
                String contentTypeValue = "";
            	if (isVideo)
            	{
            		contentTypeValue = "Content-Type: video/mpeg";
            	}
            	else
            	{
            		contentTypeValue = "Content-Type: image/jpeg";
            	}
        		
        		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=\"" + context.boundary + "\""); 
        		
        		// Content-Length of the multipart body written below
        		long length = 2 + context.boundary.length() + 2;
        		// The 19 covers the quote and the "media\"; filename=\"" text around the name,
        		// plus the closing quote. The trailing 2 is the CRLF. The size of the name is
        		// counted in the same encoding that the header is written in.
        		length += contentDisposition.length() + 19 + file.getName().getBytes().length + 2;
        		// Content-Type line plus two CRLFs, the media bytes after offset, and the CRLF
        		// that follows them.
        		length += contentTypeValue.length() + 4 + file.fileSize() + 2 - offset;
        		// Delimiter line before the media part, then the closing prefix, boundary and
        		// prefix. Each counts boundaryPrefix and crlf as two bytes.
        		length += 2 + context.boundary.length() + 2 + 2 + context.boundary.length() + 2;
        		
        		if (this.token != null)
        		{
        			length += contentDisposition.length() + 6 + 4 + this.token.length() + 2;
        		}
        		else
        		{
        			// Without a token, separate username and password parts are counted, each name
        			// 9 characters, with a delimiter line between them.
        			length += contentDisposition.length() + 9 + 4 + context.token.getBytes().length + 2;
        			length += 2 + context.boundary.length() + 2;
        			length += contentDisposition.length() + 9 + 4 + context.screenName.getBytes().length + 2;
        		}
        		
        		if (this.mediaId != null)
        		{
        			length += 2 + context.boundary.length() + 2;
        			// media_id part with its own delimiter line. The name is 9 characters.
        			length += contentDisposition.length() + 9 + 4 + this.mediaId.length() + 2;
        		}
        		
        		if (message != null)
        		{
        			// Message part: CRLF, delimiter, header, two CRLFs and the message. The name
        			// is 8 characters.
        			length += 2 + context.boundary.length() + 2 + contentDisposition.length() + 8 + 4 + message.length + 2;
        		}
        		
        		// A video upload writes no closing CRLF, prefix, boundary and prefix after the
        		// media or message, so those 6 + boundary bytes are taken off.
        		if (isVideo)
        		{
            		length -= 6;
            		length -= context.boundary.length();
        		}
        		
        		System.out.println(length);
        		// The request body size goes to context.bytesReceived. Response bytes go to
        		// bytesSent further down.
        		context.bytesReceived += length;
        		connection.setRequestProperty("Content-Length", Long.toString(length));
        		
        		outputStream = connection.openOutputStream();
        		
        		outputStream.write(context.boundaryPrefix);
        		outputStream.write(context.boundary.getBytes());
        		outputStream.write(context.crlf);
        		       		
        		// Credential part: the token alone, or else context.token under username and
        		// context.screenName under password.
        		if (this.token != null)
        		{
            		partHeader = contentDisposition + "token\"";
            		outputStream.write(partHeader.getBytes());
            		outputStream.write(context.crlf);
            		outputStream.write(context.crlf);
            		outputStream.write(this.token.getBytes());
            		
            		outputStream.write(context.crlf);
        		}
        		else
        		{
	        		partHeader = contentDisposition + "username\"";
	        		outputStream.write(partHeader.getBytes());
	        		outputStream.write(context.crlf);
	        		outputStream.write(context.crlf);
	        		outputStream.write(context.token.getBytes());
	        		
	        		outputStream.write(context.crlf);
	        		outputStream.write(context.boundaryPrefix);
	        		outputStream.write(context.boundary.getBytes());
	        		outputStream.write(context.crlf);
	        		
	        		partHeader = contentDisposition + "password\"";
	        		outputStream.write(partHeader.getBytes());
	        		outputStream.write(context.crlf);
	        		outputStream.write(context.crlf);
	        		outputStream.write(context.screenName.getBytes());
	        		
	        		outputStream.write(context.crlf);
        		}
        		
        		if (this.mediaId != null)
        		{
	        		outputStream.write(context.boundaryPrefix);
	        		outputStream.write(context.boundary.getBytes());
	        		outputStream.write(context.crlf);
	        		
	        		partHeader = contentDisposition + "media_id\"";
	        		outputStream.write(partHeader.getBytes());
	        		outputStream.write(context.crlf);
	        		outputStream.write(context.crlf);
	        		outputStream.write(this.mediaId.getBytes());
	        		
	        		outputStream.write(context.crlf);        			
        		}
        		
        		outputStream.write(context.boundaryPrefix);
        		outputStream.write(context.boundary.getBytes());
        		outputStream.write(context.crlf);
        		
        		// The file name goes into the header as getName() returns it, matching the byte
        		// count taken above.
        		partHeader = contentDisposition + "media\"; filename=\"" + file.getName() + "\"";
        		
        		outputStream.write(partHeader.getBytes());
        		outputStream.write(context.crlf);
        		outputStream.write(contentTypeValue.getBytes());
        		outputStream.write(context.crlf);
        		outputStream.write(context.crlf);
        		
        		// Writes the file contents from offset onward. The Content-Length above counts
        		// fileSize() minus offset for them.
        		TwitterClient.copyFileToStream(context, outputStream, file, offset);
        		
        		// The message part follows the media and opens with the CRLF that ends the media
        		// data.
        		if (message != null)
        		{
            		outputStream.write(context.crlf);
            		outputStream.write(context.boundaryPrefix);
            		outputStream.write(context.boundary.getBytes());
            		outputStream.write(context.crlf);
            		
            		partHeader = contentDisposition + "message\"";
            		
            		outputStream.write(partHeader.getBytes());
            		outputStream.write(context.crlf);
            		outputStream.write(context.crlf);
            		outputStream.write(message);
        		}
        		
        		// Only images end with CRLF, prefix, boundary, prefix. A video body stops after
        		// the media or message, as its length count expects.
        		if (!isVideo)
        		{
            		outputStream.write(context.crlf);
            		outputStream.write(context.boundaryPrefix);
            		outputStream.write(context.boundary.getBytes());
            		outputStream.write(context.boundaryPrefix);
        		}
        	}
        	else if (fileData != null)
        	{
        		connection = (HttpConnection)Connector.open(url);
        		connection.setRequestMethod(HttpConnection.POST);

        		// Fixed file name for the part header. It is 7 characters either way, so the
        		// header line counts as disposition + 19 + 7 + 2.
        		String tmpName    = "tmp." + (isVideo?"mp4":"jpg");
        		String contentDisposition = "Content-Disposition: form-data; name=\"";
        		String partHeader;
        		
                String contentTypeValue = "";
            	if (isVideo)
            	{
            		contentTypeValue = "Content-Type: video/mpeg";
            	}
            	else
            	{
            		contentTypeValue = "Content-Type: image/jpeg";
            	}
        		
        		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=\"" + context.boundary + "\""); 
        		
        		// Content-Length of the multipart body written below
        		long length = 2 + context.boundary.length() + 2;
        		length += contentDisposition.length() + 19 + tmpName.length() + 2;
        		// Media bytes are counted from offset to the end of fileData.
        		length += contentTypeValue.length() + 4 + fileData.length + 2 - offset;
        		length += 2 + context.boundary.length() + 2 + 2 + context.boundary.length() + 2;
        		
        		if (this.token != null)
        		{
        			length += contentDisposition.length() + 6 + 4 + this.token.length() + 2;
        		}
        		else
        		{
        			length += contentDisposition.length() + 9 + 4 + context.token.getBytes().length + 2;
        			length += 2 + context.boundary.length() + 2;
        			length += contentDisposition.length() + 9 + 4 + context.screenName.getBytes().length + 2;
        		}
        		
        		
        		if (this.mediaId != null)
        		{
        			length += 2 + context.boundary.length() + 2;
        			length += contentDisposition.length() + 9 + 4 + this.mediaId.length() + 2;
        		}
        		
        		if (message != null)
        		{
        			length += 2 + context.boundary.length() + 2 + contentDisposition.length() + 8 + 4 + message.length + 2;
        		}
        		
        		if (isVideo)
        		{
            		length -= 6;
            		length -= context.boundary.length();
        		}

        		System.out.println(length);
        		context.bytesReceived += length;
        		connection.setRequestProperty("Content-Length", Long.toString(length));
        		
        		outputStream = connection.openOutputStream();
        		
        		outputStream.write(context.boundaryPrefix);
        		outputStream.write(context.boundary.getBytes());
        		outputStream.write(context.crlf);
        		
        		if (this.token != null)
        		{
            		partHeader = contentDisposition + "token\"";
            		outputStream.write(partHeader.getBytes());
            		outputStream.write(context.crlf);
            		outputStream.write(context.crlf);
            		outputStream.write(this.token.getBytes());
            		
            		outputStream.write(context.crlf);
        		}
        		else
        		{
	        		partHeader = contentDisposition + "username\"";
	        		outputStream.write(partHeader.getBytes());
	        		outputStream.write(context.crlf);
	        		outputStream.write(context.crlf);
	        		outputStream.write(context.token.getBytes());
	        		
	        		outputStream.write(context.crlf);
	        		outputStream.write(context.boundaryPrefix);
	        		outputStream.write(context.boundary.getBytes());
	        		outputStream.write(context.crlf);
	        		
	        		partHeader = contentDisposition + "password\"";
	        		outputStream.write(partHeader.getBytes());
	        		outputStream.write(context.crlf);
	        		outputStream.write(context.crlf);
	        		outputStream.write(context.screenName.getBytes());
	        		
	        		outputStream.write(context.crlf);
        		}
        		
        		if (this.mediaId != null)
        		{
	        		outputStream.write(context.boundaryPrefix);
	        		outputStream.write(context.boundary.getBytes());
	        		outputStream.write(context.crlf);
	        		
	        		partHeader = contentDisposition + "media_id\"";
	        		outputStream.write(partHeader.getBytes());
	        		outputStream.write(context.crlf);
	        		outputStream.write(context.crlf);
	        		outputStream.write(this.mediaId.getBytes());
	        		
	        		outputStream.write(context.crlf); 
        		}
        		
        		outputStream.write(context.boundaryPrefix);
        		outputStream.write(context.boundary.getBytes());
        		outputStream.write(context.crlf);
        		
        		partHeader = contentDisposition + "media\"; filename=\"" + tmpName + "\"";
        		
        		outputStream.write(partHeader.getBytes());
        		outputStream.write(context.crlf);
        		outputStream.write(contentTypeValue.getBytes());
        		outputStream.write(context.crlf);
        		outputStream.write(context.crlf);
        		
        		System.out.println("before");
        		int lengthOfBuffer = fileData.length;
        		int len = 0;
        		
        		// write the odd-sized remainder first, then whole 8192-byte chunks
        		if ((len = (lengthOfBuffer - offset) % 8192) != 0)
        			outputStream.write(fileData, offset, len);
        		
        		// Example: 20000 bytes at offset 0 give a 3616-byte first write, then 8192-byte
        		// writes at 3616 and 11808. These end exactly at 20000, so no write runs past the
        		// array.
        		for (int i = len + offset;i < lengthOfBuffer;i += 8192)
        		{
        			outputStream.write(fileData, i, 8192);
        		}
        		
        		System.out.println("after");
        		
        		if (message != null)
        		{
            		outputStream.write(context.crlf);
            		outputStream.write(context.boundaryPrefix);
            		outputStream.write(context.boundary.getBytes());
            		outputStream.write(context.crlf);
            		
            		partHeader = contentDisposition + "message\"";
            		
            		outputStream.write(partHeader.getBytes());
            		outputStream.write(context.crlf);
            		outputStream.write(context.crlf);
            		outputStream.write(message);        			
        		}
        		
        		if (!isVideo)
        		{
            		outputStream.write(context.crlf);
            		outputStream.write(context.boundaryPrefix);
            		outputStream.write(context.boundary.getBytes());
            		outputStream.write(context.boundaryPrefix);
        		}
        		
        	}
        	else if (isVideo)
        	{
        		connection = (HttpConnection)Connector.open(url);
        		connection.setRequestMethod(HttpConnection.POST);
        		
        		String contentDisposition = "Content-Disposition: form-data; name=\"";
        		String partHeader;
        		long length;
                
        		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=\"" + context.boundary + "\""); 
        		
        		if (this.token != null)
        		{
            		length = 2 + context.boundary.length() + 2;
            		// Opening delimiter, token part, and the closing prefix, boundary, prefix,
            		// counted together.
            		length += contentDisposition.length() + 6 + 4 + this.token.length() + 2 + 2 + context.boundary.length() + 2;
        		}
        		else
        		{
            		length = 2 + context.boundary.length() + 2;
            		length += contentDisposition.length() + 9 + 4 + context.token.getBytes().length + 2;
            		length += 2 + context.boundary.length() + 2;
            		
            		length += contentDisposition.length() + 9 + 4 + context.screenName.getBytes().length + 2;
            		// Closing prefix, boundary, prefix for the username and password form.
            		length += 2 + context.boundary.length() + 2;
        		}
        		
        		if (this.mediaId != null)
        		{
        			length += 2 + context.boundary.length() + 2;
        			length += contentDisposition.length() + 9 + 4 + this.mediaId.length() + 2;
        		}
        		
        		if (message != null)
        		{
        			// Unlike the media branches, the message here ends with its own CRLF, which
        			// the final 2 counts.
        			length += 2 + context.boundary.length() + 2 + contentDisposition.length() + 8 + 4 + message.length + 2;
        		}
        		
        		
        		
        		System.out.println(length);
        		context.bytesReceived += length;
        		connection.setRequestProperty("Content-Length", Long.toString(length));
        		
        		outputStream = connection.openOutputStream();
        		
        		outputStream.write(context.boundaryPrefix);
        		outputStream.write(context.boundary.getBytes());
        		outputStream.write(context.crlf);
        		
        		
        		
        		if (this.token != null)
        		{
            		partHeader = contentDisposition + "token\"";
            		outputStream.write(partHeader.getBytes());
            		outputStream.write(context.crlf);
            		outputStream.write(context.crlf);
            		outputStream.write(this.token.getBytes());
            		
            		outputStream.write(context.crlf);
        		}
        		else
        		{
	        		partHeader = contentDisposition + "username\"";
	        		outputStream.write(partHeader.getBytes());
	        		outputStream.write(context.crlf);
	        		outputStream.write(context.crlf);
	        		outputStream.write(context.token.getBytes());
	        		
	        		outputStream.write(context.crlf);
	        		outputStream.write(context.boundaryPrefix);
	        		outputStream.write(context.boundary.getBytes());
	        		outputStream.write(context.crlf);
	        		
	        		partHeader = contentDisposition + "password\"";
	        		outputStream.write(partHeader.getBytes());
	        		outputStream.write(context.crlf);
	        		outputStream.write(context.crlf);
	        		outputStream.write(context.screenName.getBytes());
	        		
	        		outputStream.write(context.crlf);
        		}
        		
        		if (this.mediaId != null)
        		{
	        		outputStream.write(context.boundaryPrefix);
	        		outputStream.write(context.boundary.getBytes());
	        		outputStream.write(context.crlf);
	        		
	        		partHeader = contentDisposition + "media_id\"";
	        		outputStream.write(partHeader.getBytes());
	        		outputStream.write(context.crlf);
	        		outputStream.write(context.crlf);
	        		outputStream.write(this.mediaId.getBytes());
	        		
	        		outputStream.write(context.crlf); 
        		}
        		
        		if (message != null)
        		{
            		outputStream.write(context.boundaryPrefix);
            		outputStream.write(context.boundary.getBytes());
            		outputStream.write(context.crlf);
            		
            		partHeader = contentDisposition + "message\"";
            		
            		outputStream.write(partHeader.getBytes());
            		outputStream.write(context.crlf);
            		outputStream.write(context.crlf);
            		outputStream.write(message);
            		outputStream.write(context.crlf);
        		}
        		
        		// Closing delimiter: prefix, boundary, prefix, with no trailing CRLF.
        		outputStream.write(context.boundaryPrefix);
        		outputStream.write(context.boundary.getBytes());
        		
        		outputStream.write(context.boundaryPrefix);
        	}
        	else if (body != null)
        	{
        		connection = (HttpConnection)Connector.open(url);
        		connection.setRequestMethod(HttpConnection.POST);
        		
                // The User-Agent value depends on whether body ends with the given suffix.
                if (body.endsWith("};lacfallback=true"))
                	connection.setRequestProperty("User-Agent", "cellbatch");
                else
                	connection.setRequestProperty("User-Agent", "geonames");
        		
        		outputStream = connection.openOutputStream();

                byte[] array = body.getBytes();
        		outputStream.write(array);
        		
        		// Only the raw body is counted, and no Content-Length is set here.
        		context.bytesReceived += array.length;
        	}
        	else
        	{
        		connection = (HttpConnection)Connector.open(url);
                
        		connection.setRequestMethod(this.usePost ? HttpConnection.POST : HttpConnection.GET);
            	if (this.useAuth)
            	{
                    String authorization = "";
                    // The Authorization value is context.basicAuth when this account made the last
                    // request, otherwise context.secret.
                    if (accountId == context.lastRequestId)
                    	authorization = context.basicAuth;
                    else
                    	authorization = context.secret;
            		connection.setRequestProperty("Authorization", "Basic " + authorization);
            	}
            	
            	int index = -1;
            	// Only the query part, from the '?' on, is added to bytesReceived. A URL without
            	// one adds nothing.
            	if ((index = url.indexOf("?")) != -1)
            	{
            		String tmp = url.substring(index);
                    context.bytesReceived += tmp.length();
            	}
        	}

            // Reading the status first makes the connection send the request. The body stream is
            // opened only after that.
            responseCode = connection.getResponseCode();
            responseStream = connection.openInputStream();

            // getLength() gives -1 when the server sends no length, which selects the read-to-end
            // loops.
            int size = (int)connection.getLength();
            if (handler == null)
            {
                byte[] bytes;
	            // Unknown length: bytes are read one at a time until end of stream, and size is
	            // recounted as the number read. An empty body therefore leaves size at 0.
	            if (size <= 0)
	            {
	                int ch;
	                size = 0;
	                buffer = new ByteArrayOutputStream(131072);
	                while ((ch = responseStream.read()) != -1)
	                {
	                    buffer.write(ch);
	                    size++;
	                }
	
	                bytes = buffer.toByteArray();
	            }
	            else
	            {
	                int ch;
	                int bytesRead = 0;
	                byte[] chunk = new byte[8192];
	                // Reads at most size bytes in 8 KB chunks, into a buffer that starts at the
	                // smaller of size and 128 KB. If the stream ends early, the loop stops with
	                // fewer bytes.
	                buffer = new ByteArrayOutputStream(Math.min(size, 131072));
	                while (bytesRead < size && (ch = responseStream.read(chunk, 0, Math.min(chunk.length, size - bytesRead))) != -1)
	                {
	                    buffer.write(chunk, 0, ch);
	                    bytesRead += ch;
	                }
	
	                bytes = buffer.toByteArray();
	            }
	
	            // An empty body makes result the status code as text, such as "204". Otherwise
	            // result is the body decoded as UTF-8.
	            if (size > 0)
	            {
	                context.bytesSent += bytes.length;
	                this.result = new String(bytes, "UTF8");
	            }
	            else
	            {
	                this.result = Integer.toString(responseCode);
	            }
            }
            else
            {
            	handler.close();
            	
            	// Known length: reads into buf after any kept bytes until size bytes have come in
            	// or the stream ends. After each read, all text gathered so far goes to the
            	// handler.
            	if (size > 0)
            	{
	            	int bytesRead = 0;
	            	int bytes = 0;
            		byte[] buf = new byte[1024];
            		int kept = 0;
            		String data = "";
            		
            		System.out.println("size=" + size);
            		
    	            do
    	            {
    	                bytes = responseStream.read(buf, kept, buf.length - kept);
    	                if (bytes > 0)
    	                {
    	                	bytesRead += bytes;
    	                    context.bytesSent += bytes;
    	                    // The bytes of a character that the read cut stay for the next read.
    	                    bytes += kept;
    	                    // cutCharacter gives the count of trailing bytes that do not yet form
    	                    // a whole character. They are copied to the front of buf, and the next
    	                    // read appends after them.
    	                    kept = HttpRequestTask.cutCharacter(buf, bytes);
    	                    data += new String(buf, 0, bytes - kept, "UTF8");
    	                    System.arraycopy(buf, bytes - kept, buf, 0, kept);
    	                    
    	                    // When the handler is already ready, result becomes "902". lock is
    	                    // notified here because the return skips the notify at the end of
    	                    // run(), while finally still closes every resource.
    	                    if (handler.isReady())
    	                    {
    	                    	// the parser was finished from outside
    	                        this.result = "902";
    	                        synchronized (lock)
    	                        {
    	                            lock.notifyAll();
    	                        }
    	                        return;
    	                    }
    	                    
    	                    // A return of -2 stops reading and leaves data as it is. Otherwise the
    	                    // first getCount() characters are removed as used by the handler: a
    	                    // count of 320 on 500 characters leaves 180.
    	                    if (handler.indexOfKey(data) == -2)
    	                    	break;
    	                    
    	                    if (handler.getCount() > 0)
    	                    {
    	                    	data = data.substring(handler.getCount());
    	                    }
    	                }
    	            } while (bytesRead != size && bytes != -1);
    	            
    	            // For a large user list page, the unparsed text plus any unread rest of the
    	            // body goes to parseCursors.
    	            if (handler instanceof UserListParser && ((UserListParser)handler).isLargePage())
    	            {
    	            	if (size == bytesRead)
    	            	{
    	            		((UserListParser)handler).parseCursors(data);
    	            	}
    	            	else if (size - bytesRead < buf.length)
    	            	{
    	            		// A rest shorter than buf is taken with a single read.
    	            		if ((bytes = responseStream.read(buf)) > 0)
    	            		{
    	            			bytesRead += bytes;
    		                    context.bytesSent += bytes;	
    	            		}
    	            		data += new String (buf, 0, bytes, "UTF8");
    	            		((UserListParser)handler).parseCursors(data);
    	            	}
    	            	else
    	            	{
	    	            	// The remainder is read first, so every later read can use the full
	    	            	// buffer. The rest of the body goes to parseCursors after the unparsed tail.
	    	            	int restBytes = (size - bytesRead) % 1024;
	    	            	
	    	            	// Example: with 3000 bytes left, 952 are read first, then reads of up
	    	            	// to 1024.
	    	            	if (restBytes > 0)
	    	            	{
	    	            		bytes = responseStream.read(buf, 0, restBytes);
	    	            		if (bytes > 0)
	    	            		{
	    	            			bytesRead += bytes;
	    	            			context.bytesSent += bytes;
	    	            			data += new String(buf, 0, bytes, "UTF8");
	    	            		}
	    	            	}
	    	            	
		    	            while (bytesRead != size && bytes != -1)
		    	            {
		    	                bytes = responseStream.read(buf);
		    	                if (bytes > 0)
		    	                {
		    	                	bytesRead += bytes;
		    	                    context.bytesSent += bytes;	    	                    
		    	                    data += new String(buf, 0, bytes, "UTF8");
		    	                }
		    	            }
		    	            ((UserListParser)handler).parseCursors(data);
    	            	}
    	            }
    	            
    	            System.out.println("read=" + bytesRead);
            	}
            	else
            	{
    	            // Unknown length: bytes are read one by one into a 1024-byte block. Each full
    	            // block is decoded and passed to the handler together with the text not yet
    	            // used.
    	            int data = 0;
    	            String text = "";
    	            byte[] array = new byte[1024];
    	            int size1 = 0;
    	            while ((data = responseStream.read()) != -1)
    	            {
    	            	array[size1++] = (byte)data;
    	            	if (size1 == 1024)
    	            	{
    	            		// The bytes of a character that the block cut go with the next block.
    	            		int kept = HttpRequestTask.cutCharacter(array, size1);
    	            		text += new String(array, 0, size1 - kept, "UTF8");
    	                    
    	                    // The handler being ready stops the read at once with "902". lock is
    	                    // notified here because the return skips the notify at the end of
    	                    // run().
    	                    if (handler.isReady())
    	                    {
    	                    	// the parser was finished from outside
    	                        this.result = "902";
    	                        synchronized (lock)
    	                        {
    	                            lock.notifyAll();
    	                        }
    	                        return;
    	                    }
    	                    
    	                    // Only the decoded bytes are counted here. The kept ones are counted
    	                    // when they are decoded later.
    	                    context.bytesSent += size1 - kept;
    	                    System.arraycopy(array, size1 - kept, array, 0, kept);
    	                    size1 = kept;
    	                    int type = handler.indexOfKey(text);
    	                    if (type == -2)
    	                    	break;
    	                    if (handler.getCount() > 0)
    	                    	text = text.substring(handler.getCount());
    	            	}
    	            }
    	            // Bytes left after the last full block, including any kept tail, are decoded
    	            // and passed once more. The handler's return value is not checked.
    	            if (size1 != 0)
    	            {
    	                context.bytesSent += size1;
    	                text += new String(array, 0, size1, "UTF8");
    	                
    	                handler.indexOfKey(text);
    	            }
            	}
                // In both handler branches, result is the handler's label, not the response text.
                this.result = handler.getLabel();
            }
        }
        catch (IOException ex)
        {
            // When cancel() already ran, the exception comes from the closed streams and result
            // keeps "902". Otherwise the error is logged and the resources are closed.
            if (!cancelled)
            {
                ex.printStackTrace();
                this.cancel();
                // Set after cancel(), which itself writes "902", so a failure ends as "901".
                this.result = "901";
            }
        }
        catch (NullPointerException ex)
        {
        	// NullPointerException has to be caught before RuntimeException, its superclass, or
        	// the later clause would make this one unreachable.
        	if (!cancelled)
        	{
	            ex.printStackTrace();
	            this.cancel();
	            this.result = "901";
            }
        }
        catch (RuntimeException ex)
        {
        	// Unlike the clauses above, this one prints the trace even after a cancel.
        	ex.printStackTrace();
        	if (!cancelled)
        	{
        		this.cancel();
        		this.result = "901";
        	}
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        	if (!cancelled)
        	{
        		this.cancel();
        		this.result = "901";
        	}
        }
        finally
        {
            // Each resource is closed and nulled once, and close errors are ignored. After
            // cancel() these fields are already null, so nothing is closed twice.
            if (outputStream != null)
            {
                try
                {
                	outputStream.close();
                }
                catch (Exception ex) {}
                outputStream = null;
            }
            if (buffer != null)
            {
                try
                {
                	buffer.close();
                }
                catch (Exception ex) {}
                buffer = null;
            }
            if (responseStream != null)
            {
                try
                {
                	responseStream.close();
                }
                catch (Exception ex) {}
                responseStream = null;
            }
            if (this.connection != null)
            {
                try
                {
                    this.connection.close();
                }
                catch (Exception ex) {}
                this.connection = null;
            }
        }

        // Waiters on lock are woken only after finally has closed every resource.
        synchronized (lock)
        {
            try
            {
                lock.notifyAll();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Can be called from another thread while run() is blocked. Closing the streams and connection
     * makes the pending call fail, and because cancelled is set first, run() keeps "902" instead
     * of "901". run() also calls it to release resources after an error.
     */
    public final void cancel()
    {
        cancelled = true;
        result = "902";
        if (outputStream != null)
        {
            try
            {
            	outputStream.close();
            }
            catch (Exception ex) {}
            outputStream = null;
        }
        if (responseStream != null)
        {
            try
            {
            	responseStream.close();
            }
            catch (Exception ex) {}
            responseStream = null;
        }
        if (buffer != null)
        {
            try
            {
            	buffer.close();
            }
            catch (Exception ex) {}
            buffer = null;
        }
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (Exception ex) {}
            connection = null;
        }
    }

    /**
     * 0 when no response was read.
     */
    public final int getStatusCode()
    {
        return this.responseCode;
    }

    /**
     * null until run() sets a result, so read it after lock is notified.
     */
    public final String getBody()
    {
        return this.result;
    }
}
