/*
 * Runs one HTTP request on a background thread that the constructor starts, then reports its
 * outcome through getResponseCode and getResponse. run picks one of five request shapes, in this
 * order: a multipart upload read from a file, a multipart upload from a byte array, a multipart
 * post with no media part, a plain body post, or a bare GET or POST with optional Basic
 * authorization. The reply is either buffered whole into result, or fed in UTF-8-safe pieces to a
 * TweetSource handler whose name becomes the result. Every request adds to the shared context
 * counters bytesSent and bytesReceived. Each exit from run, including a cancelled read, closes the
 * resources and calls notifyAll on lock, so callers can wait on lock and then read the result.
 */
package com.sonyericsson.twitter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

import unnamed.HttpConnector;

/**
 * Each instance serves exactly one request and is never reused. Once constructed, the worker
 * thread owns the streams and the connection, and cancel may close them from another thread.
 */
final class HttpRequestTask implements RequestTask
{
    /**
     * Set only by cancel. The exception handlers in run check it so that an error caused by
     * cancelling keeps the result "902" rather than becoming "901".
     */
    private boolean aborted;
    /**
     * These four resources are closed and nulled both in the finally block of run and in cancel,
     * so either path can safely find them already gone.
     */
    private HttpConnection connection;
    private InputStream inputStream;
    private ByteArrayOutputStream buffer;
    private OutputStream outputStream;
    private String url;
    /**
     * Holds one of five kinds of value: the decoded reply text, the response code as a string when
     * the reply is empty, the handler's name, "901" after a failure, or "902" after a cancel.
     */
    private String result;
    /**
     * The monitor that run notifies at the very end. It must not be null, because the synchronized
     * block in finally would then throw.
     */
    private Object lock;
    /**
     * A caller-chosen id, returned by getState. run compares it with context.loginRequestId to
     * choose the credential header.
     */
    private int serviceId;
    /**
     * usePost and authenticate are read only in the last branch of run, the one that has no media,
     * no isVideo flag and no body.
     */
    private boolean usePost;
    private boolean authenticate;
    private int responseCode;
    /**
     * When set, and when no media or video upload applies, the string is posted raw as the request
     * body, with no Authorization header.
     */
    private String body;
    
    /**
     * mediaFile and mediaBytes are two alternative media sources. If both were set, run would
     * check mediaFile first and ignore mediaBytes.
     */
    private FileConnection mediaFile;
    private byte[] mediaBytes;
    /**
     * Holds the UTF-8 bytes of the message. When null, no message part is written and none is
     * counted in Content-Length.
     */
    private byte[] messageBytes;
    /**
     * When non-null, the reply is streamed to this handler instead of being buffered whole, and
     * result becomes handler.getName().
     */
    private TweetSource handler;
    private boolean isVideo;
    
    /**
     * When non-null, a single token part replaces the username and password parts in every
     * multipart body.
     */
    private String token;
    private String mediaId;
    /**
     * The number of leading media bytes to skip. It is subtracted from the media length in the
     * size sums, and it is where writing starts.
     */
    private int offset;
    
    private final TwitterSession context;
    
    /**
     * Sets up a multipart upload whose media comes from a FileConnection. If mediaFile is null and
     * isVideo is true, run instead takes the no-media multipart branch. usePost and authenticate
     * are set but are never read on the multipart paths.
     */
    public HttpRequestTask( TwitterSession context, String url, int serviceId, FileConnection mediaFile, String message, String token, String mediaId, int offset, boolean isVideo, Object lock )
    {
        this.aborted = false;
        this.connection = null;
        this.inputStream = null;
        this.buffer = null;
        this.outputStream = null;
        this.result = null;
        this.body = null;
        this.mediaFile = null;
        this.mediaBytes = null;
        this.messageBytes = null;
        this.handler = null;
        this.isVideo = false;
        this.token = null;
        this.mediaId = null;
        this.offset = 0;
        
        this.context = context;
        this.serviceId = serviceId;
        this.url = url;
        this.lock = lock;
        this.usePost = true;
        this.authenticate = true;
        this.mediaFile = mediaFile;
        this.isVideo = isVideo;
        this.token = token;
        this.mediaId = mediaId;
        
        // A zero or negative offset leaves the field at 0, so the whole media is sent.
        if ( offset > 0 )
            this.offset = offset;
        
        // A null message, or an encoding failure, leaves messageBytes null, and run then omits the
        // message part entirely.
        if ( message != null ) {
            try {
                messageBytes = message.getBytes( "UTF8" );
            } catch ( Exception e ) {
                messageBytes = null;
            }
        }
        
        // Thread.start must stay the last statement. Every field must be assigned before it,
        // because run begins reading the fields at once on the new thread.
        Thread thread = new Thread( this );
        thread.start();
    }
    
    /**
     * Works like the FileConnection constructor, but the media comes from an in-memory array. If
     * the array is null and isVideo is true, run falls through to the no-media multipart branch.
     */
    public HttpRequestTask( TwitterSession context, String url, int serviceId, byte[] mediaBytes, String message, String token, String mediaId, int offset, boolean isVideo, Object lock )
    {
        this.aborted = false;
        this.connection = null;
        this.inputStream = null;
        this.buffer = null;
        this.outputStream = null;
        this.result = null;
        this.body = null;
        this.mediaFile = null;
        this.mediaBytes = null;
        this.messageBytes = null;
        this.handler = null;
        this.isVideo = false;
        this.token = null;
        this.mediaId = null;
        this.offset = 0;
        
        this.context = context;
        this.serviceId = serviceId;
        this.url = url;
        this.lock = lock;
        this.usePost = true;
        this.authenticate = true;
        this.mediaBytes = mediaBytes;
        this.isVideo = isVideo;
        this.token = token;
        this.mediaId = mediaId;
        
        if ( offset > 0 )
            this.offset = offset;
        
        if ( message != null ) {
            try {
                messageBytes = message.getBytes( "UTF8" );
            } catch ( Exception e ) {
                messageBytes = null;
            }
        }
        
        Thread thread = new Thread( this );
        thread.start();
    }
    

    /**
     * Sets up a raw body POST. isVideo stays false and no media is set, so run reaches the body
     * branch, provided body is not null.
     */
    public HttpRequestTask( TwitterSession context, String url, String body, int serviceId, Object lock )
    {
        this.aborted = false;
        this.connection = null;
        this.inputStream = null;
        this.buffer = null;
        this.outputStream = null;
        this.result = null;
        this.body = null;
        this.mediaFile = null;
        this.mediaBytes = null;
        this.messageBytes = null;
        this.handler = null;
        this.isVideo = false;
        this.token = null;
        this.mediaId = null;
        this.offset = 0;
        
        this.context = context;
        this.serviceId = serviceId;
        this.url = url;
        this.lock = lock;
        this.usePost = true;
        // This value has no effect, because the body branch never adds an Authorization header.
        this.authenticate = false;
        this.body = body;
        
        Thread thread = new Thread( this );
        thread.start();
    }
    
    /**
     * Sets up a bare request with no body and no handler. Its reply is buffered whole into result.
     */
    public HttpRequestTask( TwitterSession context, String url, int serviceId, Object lock, final boolean usePost, final boolean authenticate )
    {
        this.aborted = false;
        this.connection = null;
        this.inputStream = null;
        this.buffer = null;
        this.outputStream = null;
        this.result = null;
        this.body = null;
        this.mediaFile = null;
        this.mediaBytes = null;
        this.messageBytes = null;
        this.handler = null;
        this.isVideo = false;
        this.token = null;
        this.mediaId = null;
        this.offset = 0;
        
        this.context = context;
        this.serviceId = serviceId;
        this.url = url;
        this.lock = lock;
        this.usePost = usePost;
        this.authenticate = authenticate;

        Thread thread = new Thread( this );
        thread.start();
    }
    
    /**
     * Works like the bare-request constructor, but the reply is streamed to handler while it
     * arrives.
     */
    public HttpRequestTask( TwitterSession context, String url, int serviceId, Object lock, final boolean usePost, final boolean authenticate, TweetSource handler )
    {
        this.aborted = false;
        this.connection = null;
        this.inputStream = null;
        this.buffer = null;
        this.outputStream = null;
        this.result = null;
        this.body = null;
        this.mediaFile = null;
        this.mediaBytes = null;
        this.messageBytes = null;
        this.handler = null;
        this.isVideo = false;
        this.token = null;
        this.mediaId = null;
        this.offset = 0;
        
        this.context = context;
        this.serviceId = serviceId;
        this.url = url;
        this.lock = lock;
        this.usePost = usePost;
        this.authenticate = authenticate;
        this.handler = handler;

        Thread thread = new Thread( this );
        thread.start();
    }
    
    /**
     * Returns the serviceId given at construction, not any progress state.
     */
    public final int getState()
    {
        return serviceId;
    }
    
    /**
     * The branches are tried in a fixed order: mediaFile, then mediaBytes, then isVideo, then
     * body, then the bare request. Every branch leaves connection open so the shared response code
     * below can read the reply. Any exception turns into "901" unless cancel ran first.
     */
    public final void run()
    {
        try
        {
            // This upload writes its parts in a fixed order: token or username and password, an
            // optional media_id, the media, an optional message, and then the closing delimiter
            // unless isVideo is set.
            if ( mediaFile != null ) {
                
                connection = HttpConnector.open( url );
                connection.setRequestMethod( HttpConnection.POST );
                
                // disp is 38 characters long, and the size sums below rely on that length through
                // disp.length().
                String disp = new String( "Content-Disposition: form-data; name=\"" );
                // type is 24 characters for image/jpeg and also for video/mpeg. The 4 added in the
                // sum covers the two CRLFs after it.
                String type = new String( "Content-Type: " + (isVideo ? "video/mpeg" : "image/jpeg") );
                // The boundary is quoted in this header but written bare in the body, which is why
                // the size sums use only context.boundary.length().
                connection.setRequestProperty( "Content-Type", "multipart/form-data; boundary=\"" + context.boundary + "\"" );
                
                    // Content-Length is worked out before any byte is written. The 19 counts
                    // media"; filename=" plus the closing quote, and each 2 + boundary + 2 is a
                    // dashes-boundary-CRLF line. With a boundary of 10 characters, each such line
                    // is 14 bytes. These sums use String.length, so they match the bytes written
                    // only while those strings are single-byte.
                    long size = 2 + context.boundary.length() + 2 +                     // --boundary\r\n
                                disp.length() + 19 + mediaFile.getName().getBytes().length + 2 + // Content-Disposition: form-data; name="media"; filename="media"\r\n
                                type.length() + 4 +                                     // Content-Type: image/jpeg\r\n\r\n
                                (mediaFile.fileSize() - offset) + 2 +                   // [bytes]\r\n
                                2 + context.boundary.length() + 2 +                     // --boundary\r\n
                                2 + context.boundary.length() + 2;                      // --boundary--\r\n

                    // The token part is 6 (token") plus 4 (two CRLFs) plus the token plus 2. The
                    // username and password pieces use 9 for username" and password", and they add
                    // the separator line written between those two parts.
                    if ( token != null ) {
                        size += disp.length() + 6 + 4 + token.length() + 2;             // Content-Disposition: form-data; name="token"\r\n\r\ntoken'\r\n
                    } else {
                        size += disp.length() + 9 + 4 + context.username.getBytes().length + 2 + // Content-Disposition: form-data; name="username"\r\n\r\nusername\r\n
                                2 + context.boundary.length() + 2 +                     // --boundary\r\n
                                disp.length() + 9 + 4 + context.password.getBytes().length + 2;  // Content-Disposition: form-data; name="password"\r\n\r\npassword\r\n
                    }
                    if ( messageBytes != null )
                        size +=  2 + context.boundary.length() + 2 +                    // --boundary\r\n
                                 disp.length() + 8 + 4 + messageBytes.length + 2;       // Content-Disposition: form-data; name="message"\r\n\r\nmessage\r\n
                    if ( mediaId != null )
                        size +=  2 + context.boundary.length() + 2 +                    // --boundary\r\n
                                 disp.length() + 9 + 4 + mediaId.length() + 2;          // Content-Disposition: form-data; name="media_id"\r\n\r\nmedia_id\r\n
                    // A video upload writes no CRLF and no closing delimiter after its last part,
                    // so 6 + boundary is taken back. That is the CRLF plus --boundary-- (2 + 2 + b
                    // + 2).
                    if ( isVideo )
                        size = size - 6 - context.boundary.length();                    // remove last --boundary--\r\n
                    
                    System.out.println( size );
                    
                // The body is counted as sent before any of it is written, so a failed upload
                // still adds the full size to bytesSent.
                context.bytesSent += size;

                // The Content-Length property has to be set before openOutputStream, because
                // request headers cannot change once the body stream is open.
                connection.setRequestProperty( "Content-Length", Long.toString( size ) );
                outputStream = connection.openOutputStream();
                
                // common
                outputStream.write( context.dashes );
                // Every part starts with dashes, the boundary and a CRLF. context.dashes stands
                // for the 2 bytes counted before the boundary in the size sums.
                outputStream.write( context.boundary.getBytes() );
                outputStream.write( context.crlf );
                
                // create session?
                if ( token != null ) {
                    String header = disp + "token\"";
                    outputStream.write( header.getBytes() );
                    outputStream.write( context.crlf );
                    outputStream.write( context.crlf );
                    outputStream.write( token.getBytes() ); // token
                    outputStream.write( context.crlf );
                    
                } else {
                    // username
                    String header = disp + "username\"";
                    outputStream.write( header.getBytes() );
                    outputStream.write( context.crlf );
                    outputStream.write( context.crlf );
                    outputStream.write( context.username.getBytes() ); // userName
                    outputStream.write( context.crlf );
                    
                    // common
                    outputStream.write( context.dashes );
                    outputStream.write( context.boundary.getBytes() );
                    outputStream.write( context.crlf );

                    // password
                    header = disp + "password\"";
                    outputStream.write( header.getBytes() );
                    outputStream.write( context.crlf );
                    outputStream.write( context.crlf );
                    outputStream.write( context.password.getBytes() ); // password
                    outputStream.write( context.crlf );
                }

                // media_id?
                if ( mediaId != null ) {
                    // common
                    outputStream.write( context.dashes );
                    outputStream.write( context.boundary.getBytes() );
                    outputStream.write( context.crlf );
                        
                    // media_id
                    String header = disp + "media_id\"";
                    outputStream.write( header.getBytes() );
                    outputStream.write( context.crlf );
                    outputStream.write( context.crlf );
                    outputStream.write( mediaId.getBytes() ); // media id
                    outputStream.write( context.crlf );
                }
                
                // common
                outputStream.write( context.dashes );
                outputStream.write( context.boundary.getBytes() );
                outputStream.write( context.crlf );
                
                // file
                String header = disp + "media\"; filename=\"" + mediaFile.getName() + "\"";
                // The real file name is used here, so its byte length, taken by
                // getName().getBytes(), is part of the size sum above.
                outputStream.write( header.getBytes() );
                outputStream.write( context.crlf );
                outputStream.write( type.getBytes() ); // image/jpeg
                outputStream.write( context.crlf );
                outputStream.write( context.crlf );
                
                // Streams the file's content starting offset bytes in, which matches the (fileSize
                // - offset) term in the size sum.
                TwitterSession.writeMediaFile( context, outputStream, mediaFile, offset );
                
                // message?
                if ( messageBytes != null ) {
                    // This CRLF ends the media part before the message part begins. When there is
                    // no message, the CRLF written with the closing delimiter ends it instead.
                    outputStream.write( context.crlf );
                    
                    // common
                    outputStream.write( context.dashes );
                    outputStream.write( context.boundary.getBytes() );
                    outputStream.write( context.crlf );
                    
                    // message
                    header = disp + "message\"";
                    outputStream.write( header.getBytes() );
                    outputStream.write( context.crlf );
                    outputStream.write( context.crlf );
                    outputStream.write( messageBytes ); // status
                }
                
                // Only non-video uploads end with CRLF, dashes, the boundary and dashes again.
                // That closing line is what the video adjustment to size takes out.
                if ( !isVideo )
                {
                    // end
                    outputStream.write( context.crlf );
                    outputStream.write( context.dashes );
                    outputStream.write( context.boundary.getBytes() );
                    outputStream.write( context.dashes );
                }
                
            } else if ( mediaBytes != null ) {
                
                // Follows the same part order as the file branch, but the media comes from
                // mediaBytes and the file name is fixed.
                connection = HttpConnector.open( url );
                connection.setRequestMethod( HttpConnection.POST );
                
                String disp = new String( "Content-Disposition: form-data; name=\"" );
                String type = new String( "Content-Type: " + (isVideo ? "video/mpeg" : "image/jpeg") );
                connection.setRequestProperty( "Content-Type", "multipart/form-data; boundary=\"" + context.boundary + "\"" );
                
                    // The 7 is the length of the fixed file name, tmp.jpg or tmp.mp4, which takes
                    // the place of the real file name used in the file branch.
                    long size = 2 + context.boundary.length() + 2 +                     // --boundary\r\n
                                disp.length() + 19 + 7 + 2 +                            // Content-Disposition: form-data; name="media"; filename="media"\r\n
                                type.length() + 4 +                                     // Content-Type: image/jpeg\r\n\r\n
                                mediaBytes.length + 2 - offset +                        // [bytes]\r\n
                                2 + context.boundary.length() + 2 +                     // --boundary\r\n
                                2 + context.boundary.length() + 2;                      // --boundary--\r\n

                    if ( token != null ) {
                        size += disp.length() + 6 + 4 + token.length() + 2;             // Content-Disposition: form-data; name="token"\r\n\r\ntoken'\r\n
                    } else {
                        size += disp.length() + 9 + 4 + context.username.getBytes().length + 2 + // Content-Disposition: form-data; name="username"\r\n\r\nusername\r\n
                                2 + context.boundary.length() + 2 +                     // --boundary\r\n
                                disp.length() + 9 + 4 + context.password.getBytes().length + 2;  // Content-Disposition: form-data; name="password"\r\n\r\npassword\r\n
                    }
                    if ( mediaId != null )
                        size +=  2 + context.boundary.length() + 2 +                    // --boundary\r\n
                                 disp.length() + 9 + 4 + mediaId.length() + 2;          // Content-Disposition: form-data; name="media_id"\r\n\r\nmedia_id\r\n
                    if ( messageBytes != null )
                        size +=  2 + context.boundary.length() + 2 +                    // --boundary\r\n
                                 disp.length() + 8 + 4 + messageBytes.length + 2;       // Content-Disposition: form-data; name="message"\r\n\r\nmessage\r\n
                    if ( isVideo )
                        size = size - 6 - context.boundary.length();                   // remove last --boundary--\r\n
                    
                    System.out.println( size );
                    
                context.bytesSent += size;
                
                connection.setRequestProperty( "Content-Length", Long.toString( size ) );
                outputStream = connection.openOutputStream();
                
                // common
                outputStream.write( context.dashes );
                outputStream.write( context.boundary.getBytes() );
                outputStream.write( context.crlf );
                
                // create session?
                if ( token != null ) {
                    String header = disp + "token\"";
                    outputStream.write( header.getBytes() );
                    outputStream.write( context.crlf );
                    outputStream.write( context.crlf );
                    outputStream.write( token.getBytes() ); // token
                    outputStream.write( context.crlf );
                    
                } else {
                    // username
                    String header = disp + "username\"";
                    outputStream.write( header.getBytes() );
                    outputStream.write( context.crlf );
                    outputStream.write( context.crlf );
                    outputStream.write( context.username.getBytes() ); // userName
                    outputStream.write( context.crlf );
                    
                    // common
                    outputStream.write( context.dashes );
                    outputStream.write( context.boundary.getBytes() );
                    outputStream.write( context.crlf );

                    // password
                    header = disp + "password\"";
                    outputStream.write( header.getBytes() );
                    outputStream.write( context.crlf );
                    outputStream.write( context.crlf );
                    outputStream.write( context.password.getBytes() ); // password
                    outputStream.write( context.crlf );
                }
                
                // media_id?
                if ( mediaId != null ) {
                    // common
                    outputStream.write( context.dashes );
                    outputStream.write( context.boundary.getBytes() );
                    outputStream.write( context.crlf );
                        
                    // media_id
                    String header = disp + "media_id\"";
                    outputStream.write( header.getBytes() );
                    outputStream.write( context.crlf );
                    outputStream.write( context.crlf );
                    outputStream.write( mediaId.getBytes() ); // media id
                    outputStream.write( context.crlf );
                }
                
                // common
                outputStream.write( context.dashes );
                outputStream.write( context.boundary.getBytes() );
                outputStream.write( context.crlf );
                
                // file
                String header = disp + "media\"; filename=\"tmp." + (isVideo ? "mp4" : "jpg") + "\"";
                // The file extension follows isVideo, while the Content-Type line above gives
                // video/mpeg for video.
                outputStream.write( header.getBytes() );
                outputStream.write( context.crlf );
                outputStream.write( type.getBytes() ); // image/jpeg
                outputStream.write( context.crlf );
                outputStream.write( context.crlf );
                System.out.println( "before" );
                // write the leftover part first, then whole 8192-byte chunks
                int length = mediaBytes.length;
                // Writes the part that does not fill a whole 8192-byte block first, so the loop
                // below only ever writes full blocks. For 20000 bytes with offset 0, remainder is
                // 3616, and the writes then cover 0 to 3616, 3616 to 11808 and 11808 to 20000.
                // With offset 1000, remainder is 2616, and index again starts at 3616.
                int remainder = ( length - offset ) % 8192;
                if ( remainder != 0 )
                    outputStream.write( mediaBytes, offset, remainder );
                
                // Because (length - index) is always a multiple of 8192 here, each write of 8192
                // bytes stays inside the array.
                int index = remainder + offset;
                while ( index < length ) {
                    outputStream.write( mediaBytes, index, 8192 );
                    index += 8192;
                }
                System.out.println( "after" );

                // message?
                if ( messageBytes != null ) {
                    outputStream.write( context.crlf );
                    
                    // common
                    outputStream.write( context.dashes );
                    outputStream.write( context.boundary.getBytes() );
                    outputStream.write( context.crlf );
                    
                    // message
                    header = disp + "message\"";
                    outputStream.write( header.getBytes() );
                    outputStream.write( context.crlf );
                    outputStream.write( context.crlf );
                    outputStream.write( messageBytes ); // status
                }
                
                if ( !isVideo )
                {
                    // end
                    outputStream.write( context.crlf );
                    outputStream.write( context.dashes );
                    outputStream.write( context.boundary.getBytes() );
                    outputStream.write( context.dashes );
                }
                
            } else if ( isVideo ) {
                
                // No media part is sent. The body holds only the credentials or token, an optional
                // media_id, an optional message, and the closing delimiter.
                connection = (HttpConnection) Connector.open( url );
                // This branch sends no media part. isVideo reaches here only when the chosen
                // constructor received a null media source.
                connection.setRequestMethod( HttpConnection.POST );
                
                String disp = new String( "Content-Disposition: form-data; name=\"" );
                connection.setRequestProperty( "Content-Type", "multipart/form-data; boundary=\"" + context.boundary + "\"" );
                
                // Unlike the media branches, this sum counts the closing line directly as 2 +
                // boundary + 2, without a CRLF before it. That works because every part here, the
                // message part included, ends with its own CRLF.
                long size;
                if ( token != null ) {
                    size = 2 + context.boundary.length() + 2 +                          // --boundary\r\n
                           disp.length() + 6 + 4 + token.length() + 2 +                 // Content-Disposition: form-data; name="token"\r\n\r\ntoken'\r\n
                           
                           2 + context.boundary.length() + 2;                           // --boundary--\r\n
                                                                                    
                } else {
                    size = 2 + context.boundary.length() + 2 +                          // --boundary\r\n
                           disp.length() + 9 + 4 + context.username.getBytes().length + 2 +       // Content-Disposition: form-data; name="username"\r\n\r\nusername\r\n
                           2 + context.boundary.length() + 2 +                           // --boundary\r\n
                           disp.length() + 9 + 4 + context.password.getBytes().length + 2 +       // Content-Disposition: form-data; name="password"\r\n\r\npassword\r\n
                           
                           2 + context.boundary.length() + 2;                           // --boundary--\r\n
                }
                if ( mediaId != null )
                     size +=  2 + context.boundary.length() + 2 +                      // --boundary\r\n
                              disp.length() + 9 + 4 + mediaId.length() + 2;           // Content-Disposition: form-data; name="media_id"\r\n\r\nmedia_id\r\n
                if ( messageBytes != null )
                    size +=  2 + context.boundary.length() + 2 +                       // --boundary\r\n
                             disp.length() + 8 + 4 + messageBytes.length + 2;           // Content-Disposition: form-data; name="message"\r\n\r\nmessage\r\n

                System.out.println( size );
                
                context.bytesSent += size;
                
                connection.setRequestProperty( "Content-Length", Long.toString( size ) );
                outputStream = connection.openOutputStream();
                
                // common
                outputStream.write( context.dashes );
                outputStream.write( context.boundary.getBytes() );
                outputStream.write( context.crlf );
                
                // create session?
                if ( token != null ) {
                    String header = disp + "token\"";
                    outputStream.write( header.getBytes() );
                    outputStream.write( context.crlf );
                    outputStream.write( context.crlf );
                    outputStream.write( token.getBytes() ); // token
                    outputStream.write( context.crlf );
                    
                } else {
                    // username
                    String header = disp + "username\"";
                    outputStream.write( header.getBytes() );
                    outputStream.write( context.crlf );
                    outputStream.write( context.crlf );
                    outputStream.write( context.username.getBytes() ); // userName
                    outputStream.write( context.crlf );

                    // common
                    outputStream.write( context.dashes );
                    outputStream.write( context.boundary.getBytes() );
                    outputStream.write( context.crlf );
                    
                    // password
                    header = disp + "password\"";
                    outputStream.write( header.getBytes() );
                    outputStream.write( context.crlf );
                    outputStream.write( context.crlf );
                    outputStream.write( context.password.getBytes() ); // password
                    outputStream.write( context.crlf );
                }
                
                // media_id?
                if ( mediaId != null ) {
                    // common
                    outputStream.write( context.dashes );
                    outputStream.write( context.boundary.getBytes() );
                    outputStream.write( context.crlf );
                        
                    // media_id
                    String header = disp + "media_id\"";
                    outputStream.write( header.getBytes() );
                    outputStream.write( context.crlf );
                    outputStream.write( context.crlf );
                    outputStream.write( mediaId.getBytes() ); // media id
                    outputStream.write( context.crlf );
                }
                
                // message?
                if ( messageBytes != null ) {
                    // The message part ends with its own CRLF here, which is the final 2 counted
                    // for it, so the closing delimiter follows it directly.
                    outputStream.write( context.dashes );
                    outputStream.write( context.boundary.getBytes() );
                    outputStream.write( context.crlf );
                    String header = disp + "message\"";
                    outputStream.write( header.getBytes() );
                    outputStream.write( context.crlf );
                    outputStream.write( context.crlf );
                    outputStream.write( messageBytes ); // status
                    outputStream.write( context.crlf );
                }
                
                // end
                outputStream.write( context.dashes );
                // The closing delimiter is dashes, boundary, dashes, with no trailing CRLF. That
                // matches the last 2 + boundary + 2 in the size sum.
                outputStream.write( context.boundary.getBytes() );
                outputStream.write( context.dashes );
                
            } else if ( body != null ) {
                // The body is written without a Content-Length header or any Authorization header,
                // and bytesSent grows by the body's byte count in the platform default encoding.
                connection = HttpConnector.open( url );
                connection.setRequestMethod( HttpConnection.POST );
                // The User-Agent value is chosen only by whether the body ends with the shown
                // suffix.
                if ( body.endsWith( "};lacfallback=true" ) ) {
                    connection.setRequestProperty( "User-Agent", "cellbatch" );
                } else {
                    connection.setRequestProperty( "User-Agent", "geonames" );
                }
                outputStream = connection.openOutputStream();
                byte[] b = body.getBytes();
                outputStream.write( b );
                context.bytesSent += b.length;
                
            } else {
                // This is the only branch that honours usePost and authenticate. It writes no
                // body, so only the query string adds to bytesSent.
                connection = HttpConnector.open( url );
                connection.setRequestMethod( usePost ? HttpConnection.POST : HttpConnection.GET );
                if ( authenticate ) {            
                    // Any serviceId other than the login request uses the stored credential.
                    if ( serviceId == context.loginRequestId ) {
                        // The login request uses authToken, while every other authenticated
                        // request uses authHeader. Both are sent as Basic credentials.
                        connection.setRequestProperty( "Authorization", "Basic " + context.authToken );
                    } else  {
                        connection.setRequestProperty( "Authorization", "Basic " + context.authHeader );
                    }
                }
                
                // Counts the query string from the '?' onward. For example, a URL ending in ?a=1
                // adds 4 bytes to bytesSent.
                int pos = url.indexOf( "?" );
                if ( pos != -1 )
                    context.bytesSent += url.substring( pos ).length();
            }
            
            // Asking for the response code completes the request, and the body is then read from
            // openInputStream. All branches share this reply handling.
            responseCode = connection.getResponseCode();
            inputStream = connection.openInputStream();
            // getLength returns -1 when the reply carries no Content-Length, which sends the code
            // into the read-until-end branches below.
            int expected = (int) connection.getLength();
            
            // Without a handler, the whole reply is gathered in memory first and then decoded
            // once, so UTF-8 characters split across reads do no harm here.
            if ( handler == null ) {
                byte[] b = null;
                if ( expected > 0 ) {
                    int total = 0;
                    int bytes = 0;
                    // The buffer starts at no more than 128 KiB and grows as needed, so a large
                    // announced length does not claim all that memory at once.
                    buffer = new ByteArrayOutputStream( Math.min( expected, 128 * 1024 ) );
                    byte[] chunk = new byte[8192];
                    // Each read asks for no more than the bytes still due, so the loop stops at
                    // exactly expected bytes, or earlier at end of stream. A read that returns 0
                    // simply loops again.
                    while ( total != expected && bytes != -1 ) {
                        bytes = inputStream.read( chunk, 0, Math.min( chunk.length, expected - total ) );
                        if ( bytes > 0 ) {
                            buffer.write( chunk, 0, bytes );
                            total += bytes;
                        }
                    }
                    b = buffer.toByteArray();
                    
                } else {
                    // With no usable length, expected is reused to count the bytes actually read
                    // one at a time, so an empty reply leaves it at 0.
                    expected = 0;
                    buffer = new ByteArrayOutputStream( 128 * 1024 );
                    int b2;
                    while ( ( b2 = inputStream.read() ) != -1 ) {
                        buffer.write( b2 );
                        ++expected;
                    }
                    b = buffer.toByteArray();
                }
                
                // An empty reply becomes the response code as text, for example "204", and then
                // adds nothing to bytesReceived.
                if ( expected > 0 ) {
                    context.bytesReceived += b.length;
                    result = new String( b, "UTF8" );
                } else {
                    result = Integer.toString( responseCode );
                }
                
            } else {
                // The handler is refreshed before any reply byte reaches it.
                handler.refresh();
                
                // b is 1024 bytes, and the first kept bytes of it hold the cut tail of the
                // previous read, so each read fills only the space after them.
                if ( expected > 0 ) {
                    int total = 0;
                    int bytes = 0;
                    byte[] b = new byte[1024];
                    int kept = 0;
                    String data = "";
                    System.out.println( "size=" + expected );
                    while ( total != expected && bytes != -1 ) {
                        // The read is bounded by the buffer space rather than by expected - total,
                        // so it could return bytes past expected only if the server sent more than
                        // it announced.
                        bytes = inputStream.read( b, kept, b.length - kept );
                        
                        if ( bytes <= 0 )
                            continue;
                        
                        total += bytes;
                        
                        context.bytesReceived += bytes;
                        
                        // data holds text the handler has not consumed yet. Each read is decoded
                        // and appended to it, but for the bytes of a character that the read cut,
                        // which stay at the front of b for the next read.
                        bytes += kept;
                        kept = cutCharacter( b, bytes );
                        data += new String( b, 0, bytes - kept, "UTF8" );
                        System.arraycopy( b, bytes - kept, b, 0, kept );
                        
                        // A cancel seen by the handler makes run stop at once with "902". The
                        // finally block still closes the streams and notifies lock.
                        if ( handler.isCancelled() ) {
                            // user cancelled request
                            result = "902";
                            return;
                        }
                        
                        // A return of -2 from lookupIndex ends the read loop early, while any
                        // other value keeps it reading.
                        int index = handler.lookupIndex( data );
                        if ( index == -2 )
                            break;
                        
                        // When getCount is positive, that many characters are dropped from the
                        // front of data, so data holds only text the handler has not yet taken.
                        if ( handler.getCount() > 0 )
                            data = data.substring( handler.getCount() );
                    }
                    
                    // For a chunked handler, whatever remains of the reply is read out and passed
                    // to handleChunk in one call, even after an early stop caused by lookupIndex.
                    if ( handler instanceof ChunkedResponseHandler && ((ChunkedResponseHandler) handler).isChunked() ) {
                        // If everything has been read, the leftover text goes straight to
                        // handleChunk.
                        if ( expected == total )
                            ((ChunkedResponseHandler) handler).handleChunk( data );
                        else if ( expected - total < 1024 ) {
                            bytes = inputStream.read( b );
                            if ( bytes > 0 ) {
                                total += bytes;
                                context.bytesReceived += bytes;
                            }
                            data += new String( b, 0, bytes, "UTF8" );
                            ((ChunkedResponseHandler) handler).handleChunk( data );
                        }
                        else {
                            // The odd-sized piece is read first, then full buffers. For example,
                            // with 2400 bytes left, 352 bytes are read first and the remaining
                            // 2048 follow in buffer-sized reads.
                            int size = (expected - total) % 1024;
                            if ( size > 0 ) {
                                bytes = inputStream.read( b, 0, size );
                                if ( bytes > 0 ) {
                                    total += bytes;
                                    context.bytesReceived += bytes;
                                    data += new String( b, 0, bytes, "UTF8" );
                                }
                            }
                            while ( total != expected && bytes != -1 ) {
                                bytes = inputStream.read( b );
                                if ( bytes > 0 ) {
                                    total += bytes;
                                    context.bytesReceived += bytes;
                                    data += new String( b, 0, bytes, "UTF8" );
                                }
                            }
                            
                            ((ChunkedResponseHandler) handler).handleChunk( data );
                        }
                    }
                    
                    System.out.println( "read=" + total );
                    
                } else {
                    // With no known length, bytes are read one at a time into b, and each full
                    // batch of 1024 is decoded, minus any cut character at its end.
                    byte[] b = new byte[1024];
                    int size = 0;
                    
                    String data = "";
                    int b2;
                    while ( ( b2 = inputStream.read() ) != -1 ) {
                        b[size] = (byte) b2;
                        size++;
                        
                        if ( size == 1024 ) {
                            // The bytes of a character that the batch cut go with the next batch.
                            int kept = cutCharacter( b, size );
                            data += new String( b, 0, size - kept, "UTF8" );
                            
                            // Cancellation is checked only once per 1024-byte batch in this path.
                            if ( handler.isCancelled() ) {
                                // user cancelled request
                                result = "902";
                                return;
                            }
                            
                            // Only the decoded bytes are counted here. The kept bytes are counted
                            // in a later batch, or by the flush after the loop.
                            context.bytesReceived += size - kept;
                            
                            System.arraycopy( b, size - kept, b, 0, kept );
                            size = kept;
                        
                            // An early stop here still lets the flush below decode and hand over
                            // the kept bytes.
                            int index = handler.lookupIndex( data );
                            if ( index == -2 )
                                break;
                            
                            if ( handler.getCount() > 0 )
                                data = data.substring( handler.getCount() );
                        }
                    }
                    
                    // The final partial batch goes to the handler once, and its lookupIndex result
                    // is not checked.
                    if ( size != 0 ) {
                        context.bytesReceived += size;
                        data += new String( b, 0, size, "UTF8" );
                        handler.lookupIndex( data );
                    }
                }
                
                // On the handler paths, result comes from the handler and not from the reply text.
                result = handler.getName();
            }
            
        } catch ( IOException e ) {
            // When the error was not caused by a cancel, cancel closes everything, which also sets
            // "902", and result is then overwritten with "901". After a cancel, result keeps the
            // "902" that cancel set.
            if ( !aborted ) {
                e.printStackTrace();
                cancel();
                result = "901";
            }
        } catch ( NullPointerException e ) {
            // NullPointerException has to be caught before RuntimeException, because Java rejects
            // a catch clause for a subclass placed after its superclass. Like the IOException
            // case, it prints nothing once aborted.
            if ( !aborted ) {
                e.printStackTrace();
                cancel();
                result = "901";
            }
        } catch ( RuntimeException e ) {
            // RuntimeException and Exception print their stack traces even after a cancel. Only
            // the result update depends on aborted.
            e.printStackTrace();
            if ( !aborted ) {
                cancel();
                result = "901";
            }
        } catch ( Exception e ) {
            e.printStackTrace();
            if ( !aborted ) {
                cancel();
                result = "901";
            }
        } finally {
            // Each resource is closed separately, and close failures are ignored, so one failing
            // close does not stop the others. Nulling them keeps a later cancel from closing them
            // twice.
            if ( outputStream != null ) {
                try { outputStream.close(); } catch ( Exception e ) {}
                outputStream = null;
            }
            if ( buffer != null ) {
                try { buffer.close(); } catch ( Exception e ) {}
                buffer = null;
            }
            if ( inputStream != null ) {
                try { inputStream.close(); } catch ( Exception e ) {}
                inputStream = null;
            }
            if ( connection != null ) {
                try { connection.close(); } catch ( Exception e ) {}
                connection = null;
            }
            // Every exit wakes the waiters, a cancelled read's early return too. notifyAll needs
            // the lock's monitor, or it throws IllegalMonitorStateException. lock must not be null.
            synchronized( lock ) {
              // Callers that wait on lock are expected to check getResponse after they wake,
              // because the notify carries no value of its own.
              try {
                  lock.notifyAll();
              } catch ( Exception e ) {
                  e.printStackTrace();
              }
            }
        }
    }
    
    /**
     * Can be called from another thread while run is blocked. It also runs on the worker thread
     * itself from the exception handlers.
     */
    public final void cancel()
    {
        // aborted is set before any stream is closed, so any exception that run hits afterwards
        // finds it true and leaves result at "902".
        aborted = true;
        result = "902";
        if ( outputStream != null ) {
            try { outputStream.close(); } catch ( Exception e ) {}
            outputStream = null;
        }
        if ( inputStream != null ) {
            try { inputStream.close(); } catch ( Exception e ) {}
            inputStream = null;
        }
        if ( buffer != null ) {
            try { buffer.close(); } catch ( Exception e ) {}
            buffer = null;
        }
        if ( connection != null ) {
            try { connection.close(); } catch ( Exception e ) {}
            connection = null;
        }
    }
    
    /**
     * The count of bytes at the end of b[0..length) that begin a UTF-8 character the read cut
     * short, 0 when the last character is whole.
     */
    static int cutCharacter( byte[] b, int length )
    {
        // At most the last three bytes are examined, and an empty range returns 0. For a read of
        // 1023 bytes whose last byte starts a 3-byte character, i stops at 1022, need is 3 and
        // length - i is 1, so 1 byte is kept.
        for ( int i = length - 1; i >= 0 && i > length - 4; i-- ) {
            // The first byte that is not 10xxxxxx starts the last character and tells its length.
            if ( ( b[i] & 0xC0 ) != 0x80 ) {
                // A lead byte of the form 110xxxxx needs 2 bytes, 1110xxxx needs 3 and 11110xxx
                // needs 4, while anything else counts as 1. A character is reported as cut only
                // when fewer bytes than it needs follow its lead byte.
                int need = ( b[i] & 0xE0 ) == 0xC0 ? 2 : ( b[i] & 0xF0 ) == 0xE0 ? 3 : ( b[i] & 0xF8 ) == 0xF0 ? 4 : 1;
                return length - i < need ? length - i : 0;
            }
        }
        // Reached when the last three bytes are all continuation bytes. That happens, for example,
        // when a 4-byte character starts at length - 4, which is then treated as whole.
        return 0;
    }
    
    /**
     * Holds 0 until the reply status has been read, and stays 0 if the request failed before that
     * point.
     */
    public final int getResponseCode()
    {
        return responseCode;
    }

    /**
     * Returns null while run is still working and no cancel has happened. Callers should wait on
     * lock before they read it.
     */
    public final String getResponse()
    {
        return result;
    }
    
} // class HttpRequestTask
