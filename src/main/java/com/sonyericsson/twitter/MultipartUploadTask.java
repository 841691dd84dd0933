/*
 * Uploads one image or video as a multipart/form-data POST on its own thread, which either
 * constructor starts as soon as the fields are set. run() first sums the exact body length for the
 * Content-Length header. It then writes the parts in the same order: a token field or username and
 * password fields, an optional media_id field, the media part from a byte array or a
 * FileConnection starting at offset, an optional message field and, for images only, the closing
 * boundary. The response body, or the status code when the body is empty, becomes the result; a
 * failure gives "901" and cancel() gives "902". When run() ends it closes its streams and calls
 * notifyAll on the caller's lock object, so a waiting thread can then read getBody() and
 * getStatusCode().
 */
package com.sonyericsson.twitter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

/**
 * The boundary, boundaryPrefix, crlf, token, screenName and the two byte counters all come from
 * the owning TwitterClient, so the body layout and the counted size depend on that shared state.
 */
final class MultipartUploadTask
  implements HttpRequest
{
  private TwitterClient owner;
  /**
   * Set by cancel(); the catch blocks in run() check it so that a failure caused by cancelling
   * keeps the "902" result.
   */
  private boolean cancelled;
  private SocketHttpConnection connection;
  private InputStream input;
  private ByteArrayOutputStream buffer;
  private OutputStream output;
  private int requestId;
  private String result;
  private String url;
  private FileConnection file;
  private byte[] mediaData;
  private byte[] messageBytes;
  private boolean video;
  private String token;
  private String mediaId;
  private Object lock;
  /**
   * Number of leading media bytes skipped in this upload; it stays 0 unless a positive value is
   * passed in.
   */
  private int offset;
  private int responseCode;

  /**
   * Takes the media from a FileConnection, which run() closes when it finishes; the thread starts
   * only after every field is assigned.
   */
  public MultipartUploadTask(TwitterClient owner, String url, int id, FileConnection f, String message, String token, String mediaId, int offset, boolean video, Object lock)
  {
    this.owner = owner;
    this.cancelled = false;
    this.connection = null;
    this.input = null;
    this.buffer = null;
    this.output = null;
    this.result = null;
    this.file = null;
    this.mediaData = null;
    this.messageBytes = null;
    this.video = false;
    this.token = null;
    this.mediaId = null;
    this.offset = 0;
    this.requestId = id;
    this.url = url;
    this.lock = lock;
    this.file = f;
    this.video = video;
    this.token = token;
    this.mediaId = mediaId;
    // A zero or negative offset leaves the upload starting at byte 0.
    if (offset > 0) {
      this.offset = offset;
    }
    // If UTF-8 encoding fails the message is dropped, and run() then neither counts nor writes a
    // message part.
    if (message != null) {
      try {
        this.messageBytes = message.getBytes("UTF8");
      }
      catch (Exception ue)
      {
        this.messageBytes = null;
      }
    }

    Thread thread = new Thread(this);
    thread.start();
  }

  /**
   * Takes the media from an in-memory array instead; file stays null, which sends run() down the
   * array branch.
   */
  public MultipartUploadTask(TwitterClient owner, String url, int id, byte[] data, String message, String token, String mediaId, int offset, boolean video, Object lock)
  {
    this.owner = owner;
    this.cancelled = false;
    this.connection = null;
    this.input = null;
    this.buffer = null;
    this.output = null;
    this.result = null;
    this.file = null;
    this.mediaData = null;
    this.messageBytes = null;
    this.video = false;
    this.token = null;
    this.mediaId = null;
    this.offset = 0;
    this.requestId = id;
    this.url = url;
    this.lock = lock;
    this.mediaData = data;
    this.video = video;
    this.token = token;
    this.mediaId = mediaId;
    if (offset > 0) {
      this.offset = offset;
    }
    if (message != null) {
      try {
        this.messageBytes = message.getBytes("UTF8");
      }
      catch (Exception ue)
      {
        this.messageBytes = null;
      }
    }

    Thread thread = new Thread(this);
    thread.start();
  }

  public final int getId() {
    return this.requestId;
  }

  public final void run() {
    long request_size = 0L;
    try
    {
      String info;
      String header;
      String contentType;
      // In the array branch mediaData must be non-null, otherwise the NullPointerException handler
      // ends the upload with "901".
      if (this.file == null) {
        this.connection = SocketHttpConnection.open(this.url);
        this.connection.setMethod("POST");

        info = "Content-Disposition: form-data; name=\"";
        contentType = new StringBuffer().append("Content-Type: ").append(this.video ? "video/mpeg" : "image/jpeg").toString();

        this.connection.setHeader("Content-Type", new StringBuffer().append("multipart/form-data; boundary=\"").append(this.owner.boundary).append("\"").toString());

        // Content-Length is computed up front from the parts written below
        request_size += 2 + this.owner.boundary.length() + 2 + info.length() + 19 + 7 + 2 + contentType.length() + 4 + this.mediaData.length + 2 - this.offset + 2 + this.owner.boundary.length() + 2 + 2 + this.owner.boundary.length() + 2;

        // With B as the boundary length, the base sum above holds three boundary lines totalling
        // 14+3B (4+B before the first field, 4+B before the media part, and 6+B for the crlf,
        // prefix, boundary and prefix at the end), plus the media header: info, 19 for media";
        // filename=" with its closing quote, 7 for tmp.jpg or tmp.mp4, a crlf, the Content-Type
        // line and two crlfs. These sums count boundaryPrefix and crlf as two bytes each.
        if (this.token != null)
        {
          request_size += info.length() + 6 + 4 + this.token.length() + 2;
        }
        else
        {
          // Without a token two fields are counted: 9 bytes each for username" and password", two
          // crlfs after each header, each value followed by a crlf, and the 4+B boundary line
          // between them.
          request_size += info.length() + 9 + 4 + this.owner.token.getBytes().length + 2 + 2 + this.owner.boundary.length() + 2 + info.length() + 9 + 4 + this.owner.screenName.getBytes().length + 2;
        }

        // 9 is the length of media_id", and 4+B is its boundary line.
        if (this.mediaId != null) {
          request_size += 2 + this.owner.boundary.length() + 2 + info.length() + 9 + 4 + this.mediaId.length() + 2;
        }

        // 8 is the length of message"; the 10+B constant bytes are the leading crlf, the boundary
        // line and the two crlfs after the header.
        if (this.messageBytes != null) {
          request_size += 2 + this.owner.boundary.length() + 2 + info.length() + 8 + 4 + this.messageBytes.length + 2;
        }

        // Video uploads are sent without the closing boundary
        if (this.video) {
          // With a 16-character boundary this takes off 22 bytes, which matches the crlf, prefix,
          // boundary and prefix that the !video block at the end skips.
          request_size -= 6L;
          request_size -= this.owner.boundary.length();
        }

        System.out.println(request_size);
        // The request size is added to owner.bytesReceived here; the response length is added to
        // owner.bytesSent later.
        this.owner.bytesReceived += request_size;
        // Set before the request stream is opened; everything written below has to add up to
        // exactly this count.
        this.connection.setHeader("Content-Length", Long.toString(request_size));

        this.output = this.connection.openRequestStream();

        this.output.write(this.owner.boundaryPrefix);
        this.output.write(this.owner.boundary.getBytes());
        this.output.write(this.owner.crlf);

        // With an explicit token only the token field is sent; otherwise owner.token goes into the
        // username field and owner.screenName into the password field.
        if (this.token != null) {
          header = new StringBuffer().append(info).append("token\"").toString();
          this.output.write(header.getBytes());
          this.output.write(this.owner.crlf);
          this.output.write(this.owner.crlf);
          this.output.write(this.token.getBytes());
          this.output.write(this.owner.crlf);
        }
        else {
          header = new StringBuffer().append(info).append("username\"").toString();
          this.output.write(header.getBytes());
          this.output.write(this.owner.crlf);
          this.output.write(this.owner.crlf);
          this.output.write(this.owner.token.getBytes());
          this.output.write(this.owner.crlf);
          this.output.write(this.owner.boundaryPrefix);
          this.output.write(this.owner.boundary.getBytes());
          this.output.write(this.owner.crlf);
          header = new StringBuffer().append(info).append("password\"").toString();
          this.output.write(header.getBytes());
          this.output.write(this.owner.crlf);
          this.output.write(this.owner.crlf);
          this.output.write(this.owner.screenName.getBytes());
          this.output.write(this.owner.crlf);
        }

        if (this.mediaId != null) {
          this.output.write(this.owner.boundaryPrefix);
          this.output.write(this.owner.boundary.getBytes());
          this.output.write(this.owner.crlf);
          header = new StringBuffer().append(info).append("media_id\"").toString();
          this.output.write(header.getBytes());
          this.output.write(this.owner.crlf);
          this.output.write(this.owner.crlf);
          this.output.write(this.mediaId.getBytes());
          this.output.write(this.owner.crlf);
        }

        this.output.write(this.owner.boundaryPrefix);
        this.output.write(this.owner.boundary.getBytes());
        this.output.write(this.owner.crlf);

        // The array has no file name, so the part is named tmp.jpg or tmp.mp4, which are the 7
        // bytes counted in the size.
        header = new StringBuffer().append(info).append("media\"; filename=\"tmp.").append(this.video ? "mp4" : "jpg").append("\"").toString();

        this.output.write(header.getBytes());
        this.output.write(this.owner.crlf);
        this.output.write(contentType.getBytes());
        this.output.write(this.owner.crlf);
        this.output.write(this.owner.crlf);

        int i = 0;
        int r = 0;
        int media_size = this.mediaData.length;

        System.out.println("before");
        // The remainder of (size - offset) modulo 8192 is written first, so every later write is a
        // full 8192-byte chunk ending exactly at the end of the array. For example, 20000 bytes
        // from offset 0 write 3616 bytes, then 8192 at 3616 and 8192 at 11808, stopping at i =
        // 20000.
        if (0 != (r = (media_size - this.offset) % 8192)) {
          this.output.write(this.mediaData, this.offset, r);
        }
        // When the remainder is 0 nothing has been written yet, and i starts at offset.
        i = r + this.offset;

        while (i < media_size) {
          this.output.write(this.mediaData, i, 8192);
          i += 8192;
        }

        System.out.println("after");
        if (this.messageBytes != null) {
          this.output.write(this.owner.crlf);
          this.output.write(this.owner.boundaryPrefix);
          this.output.write(this.owner.boundary.getBytes());
          this.output.write(this.owner.crlf);
          header = new StringBuffer().append(info).append("message\"").toString();
          this.output.write(header.getBytes());
          this.output.write(this.owner.crlf);
          this.output.write(this.owner.crlf);
          this.output.write(this.messageBytes);
        }
        // Images end with crlf, prefix, boundary and prefix; video bodies stop right after the
        // media or message bytes.
        if (!this.video) {
          this.output.write(this.owner.crlf);
          this.output.write(this.owner.boundaryPrefix);
          this.output.write(this.owner.boundary.getBytes());
          this.output.write(this.owner.boundaryPrefix);
        }
      }
      else {
        // The file branch uses the same layout, but the part's filename comes from the
        // FileConnection, its byte length replaces the 7 used for tmp.jpg, and the media length is
        // fileSize() minus offset.
        this.connection = SocketHttpConnection.open(this.url);
        this.connection.setMethod("POST");

        info = "Content-Disposition: form-data; name=\"";
        contentType = new StringBuffer().append("Content-Type: ").append(this.video ? "video/mpeg" : "image/jpeg").toString();

        this.connection.setHeader("Content-Type", new StringBuffer().append("multipart/form-data; boundary=\"").append(this.owner.boundary).append("\"").toString());

        // Content-Length is computed up front from the parts written below
        request_size += 2 + this.owner.boundary.length() + 2 + info.length() + 19 + this.file.getName().getBytes().length + 2 + contentType.length() + 4 + this.file.fileSize() + 2 - this.offset + 2 + this.owner.boundary.length() + 2 + 2 + this.owner.boundary.length() + 2;

        if (this.token != null)
        {
          request_size += info.length() + 6 + 4 + this.token.length() + 2;
        }
        else
        {
          request_size += info.length() + 9 + 4 + this.owner.token.getBytes().length + 2 + 2 + this.owner.boundary.length() + 2 + info.length() + 9 + 4 + this.owner.screenName.getBytes().length + 2;
        }

        // The message and media_id terms are summed in the reverse order here; because they are
        // only added, the total is the same.
        if (this.messageBytes != null) {
          request_size += 2 + this.owner.boundary.length() + 2 + info.length() + 8 + 4 + this.messageBytes.length + 2;
        }

        if (this.mediaId != null) {
          request_size += 2 + this.owner.boundary.length() + 2 + info.length() + 9 + 4 + this.mediaId.length() + 2;
        }

        // Video uploads are sent without the closing boundary
        if (this.video) {
          request_size -= 6L;
          request_size -= this.owner.boundary.length();
        }

        System.out.println(request_size);
        this.owner.bytesReceived += request_size;
        this.connection.setHeader("Content-Length", Long.toString(request_size));

        this.output = this.connection.openRequestStream();

        this.output.write(this.owner.boundaryPrefix);
        this.output.write(this.owner.boundary.getBytes());
        this.output.write(this.owner.crlf);

        if (this.token != null) {
          header = new StringBuffer().append(info).append("token\"").toString();
          this.output.write(header.getBytes());
          this.output.write(this.owner.crlf);
          this.output.write(this.owner.crlf);
          this.output.write(this.token.getBytes());
          this.output.write(this.owner.crlf);
        }
        else {
          header = new StringBuffer().append(info).append("username\"").toString();
          this.output.write(header.getBytes());
          this.output.write(this.owner.crlf);
          this.output.write(this.owner.crlf);
          this.output.write(this.owner.token.getBytes());
          this.output.write(this.owner.crlf);
          this.output.write(this.owner.boundaryPrefix);
          this.output.write(this.owner.boundary.getBytes());
          this.output.write(this.owner.crlf);

          header = new StringBuffer().append(info).append("password\"").toString();
          this.output.write(header.getBytes());
          this.output.write(this.owner.crlf);
          this.output.write(this.owner.crlf);
          this.output.write(this.owner.screenName.getBytes());
          this.output.write(this.owner.crlf);
        }

        if (this.mediaId != null) {
          this.output.write(this.owner.boundaryPrefix);
          this.output.write(this.owner.boundary.getBytes());
          this.output.write(this.owner.crlf);
          header = new StringBuffer().append(info).append("media_id\"").toString();
          this.output.write(header.getBytes());
          this.output.write(this.owner.crlf);
          this.output.write(this.owner.crlf);
          this.output.write(this.mediaId.getBytes());
          this.output.write(this.owner.crlf);
        }

        this.output.write(this.owner.boundaryPrefix);
        this.output.write(this.owner.boundary.getBytes());
        this.output.write(this.owner.crlf);

        header = new StringBuffer().append(info).append("media\"; filename=\"").append(this.file.getName()).append("\"").toString();

        this.output.write(header.getBytes());
        this.output.write(this.owner.crlf);
        this.output.write(contentType.getBytes());
        this.output.write(this.owner.crlf);
        this.output.write(this.owner.crlf);

        // Streams the file from offset through the owner's helper in place of the 8192-byte array
        // loop.
        TwitterClient.copyFileToStream(this.owner, this.output, this.file, this.offset);

        if (this.messageBytes != null) {
          this.output.write(this.owner.crlf);
          this.output.write(this.owner.boundaryPrefix);
          this.output.write(this.owner.boundary.getBytes());
          this.output.write(this.owner.crlf);
          header = new StringBuffer().append(info).append("message\"").toString();
          this.output.write(header.getBytes());
          this.output.write(this.owner.crlf);
          this.output.write(this.owner.crlf);
          this.output.write(this.messageBytes);
        }
        if (!this.video) {
          this.output.write(this.owner.crlf);
          this.output.write(this.owner.boundaryPrefix);
          this.output.write(this.owner.boundary.getBytes());
          this.output.write(this.owner.boundaryPrefix);
        }
      }

      // The status code is kept in responseCode even when the result later holds the body text.
      this.responseCode = this.connection.getStatusCode();
      this.input = this.connection.getInputStream();

      byte[] response = null;

      // A content length of zero or less switches to reading single bytes until the end of the
      // stream.
      int len = (int)this.connection.getContentLength();

      if (len <= 0) {
        len = 0;
        // len counts the bytes read, so an empty body leaves len at 0 for the check below.
        this.buffer = new ByteArrayOutputStream(32768);
        int ch;
        while ((ch = this.input.read()) != -1) {
          this.buffer.write(ch);
          len++;
        }
        response = this.buffer.toByteArray();
      }
      else {
        int count = 0;
        response = new byte[len];
        int offset = 0;
        // Reads until len bytes have arrived or the stream ends; a short body is copied into an
        // array of the received size, so 300 of 500 declared bytes gives a 300-byte response.
        while ((offset != len) && (count != -1))
        {
          count = this.input.read(response, offset, len - offset);
          if (count != -1) {
            offset += count;
          }
        }
        if (offset != len) {
          byte[] received = new byte[offset];
          System.arraycopy(response, 0, received, 0, offset);
          response = received;
        }

      }

      // An empty streamed body makes the result the status code as text, for example "204".
      if (len > 0) {
        this.owner.bytesSent += response.length;
        this.result = new String(response, "UTF8");
      }
      else {
        this.result = Integer.toString(this.responseCode);
      }
    }
    catch (IOException e) {
      // Each failure path records "901" only when the task was not cancelled; cancel() first
      // writes "902", and "901" then replaces it.
      if (!this.cancelled) {
        e.printStackTrace();
        cancel();
        this.result = "901";
      }
    }
    catch (NullPointerException e) {
      if (!this.cancelled) {
        e.printStackTrace();
        cancel();
        this.result = "901";
      }
    }
    catch (RuntimeException e) {
      e.printStackTrace();
      if (!this.cancelled) {
        cancel();
        this.result = "901";
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      if (!this.cancelled) {
        cancel();
        this.result = "901";
      }
    }
    finally
    {
      // Releases the buffer, output, input, connection and file in that order, ignoring each close
      // error so the later ones still run.
      if (this.buffer != null) {
        try {
          this.buffer.close();
        }
        catch (Exception ie) {
        }
        this.buffer = null;
      }
      if (this.output != null) {
        try {
          this.output.close();
        }
        catch (Exception ie) {
        }
        this.output = null;
      }
      if (this.input != null) {
        try {
          this.input.close();
        }
        catch (Exception ie) {
        }
        this.input = null;
      }
      if (this.connection != null) {
        try {
          this.connection.close3();
        }
        catch (Exception ie) {
        }
        this.connection = null;
      }
      if (this.file != null) {
        try {
          this.file.close();
        }
        catch (Exception e) {
        }
      }
    }
    // Wakes the threads waiting on the shared lock only after cleanup, so a woken caller finds the
    // final result and status code.
    synchronized (this.lock) {
      try {
        this.lock.notifyAll();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Sets the flag and the "902" result, then closes and nulls the input, buffer and connection;
   * output and file are left for the finally block in run(). A failure in run() after this keeps
   * "902" because of the flag.
   */
  public final void cancel() {
    this.cancelled = true;
    this.result = "902";

    if (this.input != null) {
      try {
        this.input.close();
      }
      catch (Exception ie)
      {
      }
      this.input = null;
    }
    if (this.buffer != null) {
      try {
        this.buffer.close();
      }
      catch (Exception ie)
      {
      }
      this.buffer = null;
    }
    if (this.connection != null) {
      try {
        this.connection.close3();
      }
      catch (Exception ie)
      {
      }
      this.connection = null;
    }
  }

  /**
   * Stays 0 until run() reads the status, so it is still 0 if the request fails before then.
   */
  public final int getStatusCode()
  {
    return this.responseCode;
  }
  public final String getBody() {
    return this.result;
  }
}
