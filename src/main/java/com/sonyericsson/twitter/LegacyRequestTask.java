/*
 * Sends one photo or video as a multipart/form-data POST on a worker thread that the constructor
 * starts, then stores the server's reply for callers waiting on a shared lock. The media comes
 * either from a FileConnection or from an in-memory byte array. run() takes one of two nearly
 * parallel branches. Each branch first computes Content-Length from the same parts it will write,
 * then writes the credentials (a token, or a username and password), an optional media_id, the
 * media part and an optional message part. After reading the reply, run() closes every resource in
 * finally and calls notifyAll on the lock, so a waiter can then read getResponse and
 * getResponseCode. cancel() may be called from another thread to close the live streams and mark
 * the task aborted.
 */
package com.sonyericsson.twitter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

/**
 * Each instance performs exactly one request, because its thread is started only from a
 * constructor.
 */
final class LegacyRequestTask implements RequestTask {
    private String url = null;

    /**
     * Media source when the file constructor is used; run() closes it in finally. When null, run()
     * uploads data instead.
     */
    private FileConnection file = null;

    /**
     * Selects video/mpeg over image/jpeg. For video, run() also omits the closing delimiter and
     * subtracts its bytes from Content-Length.
     */
    private boolean video = false;

    /**
     * Number of leading media bytes to skip. The constructors change it from 0 only for a positive
     * value, and run() subtracts it from Content-Length.
     */
    private int offset = 0;

    /**
     * When non-null, sent as an extra media_id form field before the media part.
     */
    private String mediaId = null;

    private byte[] data = null;

    /**
     * UTF-8 bytes of the message text, or null when no text was given or encoding failed; null
     * drops the message part.
     */
    private byte[] message = null;

    /**
     * Shared monitor, notified once run() finishes, whether the upload succeeded, failed or was
     * cancelled.
     */
    private Object lock;

    /**
     * Set by cancel(). The handlers in run() check it so that a failure after a cancel keeps the
     * "902" response instead of writing "901".
     */
    private boolean aborted = false;

    /**
     * The streams and connection are kept in fields so that cancel(), running on another thread,
     * can close them.
     */
    private InputStream inputStream = null;

    private ByteArrayOutputStream responseBuffer = null;

    private OutputStream outputStream = null;

    private HttpConnection2 connection = null;

    /**
     * HTTP status; it stays 0 when run() fails before the reply is read.
     */
    private int responseCode;

    /**
     * Reply body decoded as UTF-8. It is the status code as text when the body is empty, "901"
     * after a failure and "902" after a cancel.
     */
    private String response = null;

    /**
     * Caller-chosen id, returned unchanged by getState.
     */
    private int id = -1;

    /**
     * Authentication token. When null, run() sends client.username and client.password as two
     * fields instead.
     */
    private String token = null;

    private final TwitterSession client;

    public int getState() {
        // Returns the id given at construction, which never changes while the upload runs.
        return id;
    }

    public LegacyRequestTask(TwitterSession client,String url, int id, FileConnection file,
            String messageText, String token, String mediaId, int offset,
            boolean video, Object lock) {
        // Stores every upload parameter before the worker thread starts, so run() sees all fields
        // already assigned.
        this.client = client;
        this.id = id;
        this.url = url;
        this.lock = lock;
        this.file = file;
        this.video = video;
        this.token = token;
        this.mediaId = mediaId;
        // A zero or negative offset leaves the default 0, so no bytes are skipped.
        if(offset>0) this.offset = offset;
        
        if (messageText != null) {
            try {
                // An encoding failure is swallowed: message stays null and the message part is
                // left out of both the body and Content-Length.
                message = messageText.getBytes("UTF8");
            } catch (Exception ex) {
                this.message = null;
            }
        }

        // Because the thread starts inside the constructor, run() begins at once; callers learn of
        // completion through lock.
        Thread t = new Thread(this);
        t.start();
    }

    public LegacyRequestTask(TwitterSession client, String url, int id, byte[] data,
            String messageText, String token, String mediaId, int offset,
            boolean video, Object lock) {
        // Same as the file constructor, but file stays null, which sends run() into its in-memory
        // branch for data.
        this.client = client;
        this.id = id;
        this.url = url;
        this.lock = lock;
        this.data = data;
        this.video = video;
        this.token = token;
        this.mediaId = mediaId;
        if(offset>0) this.offset = offset;
        
        if (messageText != null) {
            try {
                message = messageText.getBytes("UTF8");
            } catch (Exception ex) {
                this.message = null;
            }
        }

        Thread t = new Thread(this);
        t.start();
    }

    public void run() {
        // Both branches must keep the Content-Length sum in step with the bytes they write, so any
        // part added or changed needs its matching term in the sum.
        try {
            int read;
            int size;
            long contentLength = 0;
            String boundaryEntry = "";
            String mediaEntry = "";

            // File branch: the filename comes from the FileConnection, and client.writeFileData
            // streams the media bytes.
            if (file != null) {
                connection = HttpConnection2.openConnection(url);
                connection.setMethod("POST");
                String disp = "Content-Disposition: form-data; name=\"";
                String type = "Content-Type: "
                        + (video ? "video/mpeg" : "image/jpeg");

                // The boundary is quoted in this header, while the body delimiters write
                // client.boundary without quotes.
                connection.setHeader("Content-Type",
                        "multipart/form-data; boundary=\"" + client.boundary
                                + "\"");

                // The terms mirror the writes below: the opening delimiter (2 + boundary + 2) and
                // the media header line, where 19 is the length of media"; filename=" plus the
                // closing quote around the file name. They also cover the type line with the blank
                // line (type + 4), the file size minus the skipped offset, and the closing
                // delimiter. The other parts are added afterwards.
                contentLength = 2
                        + client.boundary.length() + 2 + disp.length() + 19
                        + file.getName().getBytes().length + 2 + type.length() + 4
                        + file.fileSize() + 2L - offset + 2L
                        + client.boundary.length() + 2L + 2L
                        + client.boundary.length() + 2L;

                if (token != null) {
                    // token" is 6 characters; the 4 covers the two CRLF writes after the header,
                    // and the 2 covers the one after the token.
                    contentLength += disp.length() + 6 + 4 + token.length() + 2;
                } else {
                    // username" and password" are 9 characters each; the middle 2 + boundary + 2
                    // is the delimiter written between the two fields.
                    contentLength += disp.length() + 9 + 4
                            + client.username.getBytes().length + 2 + 2
                            + client.boundary.length() + 2 + disp.length() + 9
                            + 4 + client.password.getBytes().length + 2;
                }

                if (message != null) {
                    // message" is 8 characters. message.length is the UTF-8 byte count, which
                    // matches what is written.
                    contentLength += 2
                            + client.boundary.length() + 2 + disp.length() + 8
                            + 4 + message.length + 2;
                }

                if (mediaId != null) {
                    // media_id" is 9 characters, plus its own leading delimiter line.
                    contentLength = contentLength
                            + 2
                            + client.boundary.length()
                            + 2 + disp.length() + 9 + 4
                            + mediaId.length() + 2;
                }

                // For video, the CRLF, dashes, boundary and dashes that close the body are not
                // written, so their bytes come off the total.
                if (video)
                    contentLength -= 6 + client.boundary.length();

                System.out.println(contentLength);
                // Adds the declared length to the session's sent total before any body byte is
                // written, so a send that fails is still counted.
                client.bytesSent += contentLength;

                connection.setHeader("Content-Length", Long.toString(contentLength));
                outputStream = connection.getOutputStream();

                // Opening delimiter, then either the token field or the username and password
                // fields, with a delimiter between those two.
                outputStream.write(client.dashes);
                outputStream.write(client.boundary.getBytes());
                outputStream.write(client.crlf);
                if (token != null) {
                    boundaryEntry = disp + "token\"";
                    outputStream.write(boundaryEntry.getBytes());
                    outputStream.write(client.crlf);
                    outputStream.write(client.crlf);
                    outputStream.write(token.getBytes());
                    outputStream.write(client.crlf);
                } else {
                    boundaryEntry = disp + "username\"";
                    outputStream.write(boundaryEntry.getBytes());
                    outputStream.write(client.crlf);
                    outputStream.write(client.crlf);
                    outputStream.write(client.username.getBytes());
                    outputStream.write(client.crlf);
                    outputStream.write(client.dashes);
                    outputStream.write(client.boundary.getBytes());
                    outputStream.write(client.crlf);

                    boundaryEntry = disp + "password\"";
                    outputStream.write(boundaryEntry.getBytes());
                    outputStream.write(client.crlf);
                    outputStream.write(client.crlf);
                    outputStream.write(client.password.getBytes());
                    outputStream.write(client.crlf);
                }
                // Optional media_id part, which begins with its own delimiter line like every part
                // after the first.
                if (mediaId != null) {
                    outputStream.write(client.dashes);
                    outputStream.write(client.boundary.getBytes());
                    outputStream.write(client.crlf);
                    boundaryEntry = disp + "media_id\"";
                    outputStream.write(boundaryEntry.getBytes());
                    outputStream.write(client.crlf);
                    outputStream.write(client.crlf);
                    outputStream.write(mediaId.getBytes());
                    outputStream.write(client.crlf);
                }

                outputStream.write(client.dashes);
                outputStream.write(client.boundary.getBytes());
                outputStream.write(client.crlf);
                // The sent filename is the FileConnection's name, whose length is the file-name
                // term in Content-Length.
                mediaEntry = disp + "media\"" + "; filename=\""
                        + file.getName() + "\"";
                outputStream.write(mediaEntry.getBytes());
                outputStream.write(client.crlf);
                outputStream.write(type.getBytes());
                outputStream.write(client.crlf);
                outputStream.write(client.crlf);

                // Writes the file body starting at offset; its byte count is the fileSize minus
                // offset term.
                TwitterSession.writeMediaFile(client, outputStream, file, offset);

                if (message != null) {
                    // The CRLF written before this delimiter ends the media part.
                    outputStream.write(client.crlf);
                    outputStream.write(client.dashes);
                    outputStream.write(client.boundary.getBytes());
                    outputStream.write(client.crlf);
                    boundaryEntry = disp + "message\"";
                    outputStream.write(boundaryEntry.getBytes());
                    outputStream.write(client.crlf);
                    outputStream.write(client.crlf);
                    outputStream.write(message);
                }

                // Closing delimiter with its trailing dashes, written only for images.
                if (!video) {
                    outputStream.write(client.crlf);
                    outputStream.write(client.dashes);
                    outputStream.write(client.boundary.getBytes());
                    outputStream.write(client.dashes);
                }

            } else {
                // In-memory branch. The filename is tmp. completed below with mp4 or jpg, always 7
                // characters, which is the 7 in the length sum.
                String ext="tmp.";

                connection = HttpConnection2.openConnection(url);
                connection.setMethod("POST");

                String disp = "Content-Disposition: form-data; name=\"";
                String type = "Content-Type: "
                        + (video ? "video/mpeg" : "image/jpeg");

                connection.setHeader("Content-Type",
                        "multipart/form-data; boundary=\"" + client.boundary
                                + "\"");

                // Same sum as in the file branch, with 7 for the fixed filename length and
                // data.length minus offset for the media bytes.
                contentLength = 2
                        + client.boundary.length() + 2 + disp.length() + 19
                        + 7 + 2 + type.length() + 4
                        + data.length + 2 - offset + 2
                        + client.boundary.length() + 2 + 2
                        + client.boundary.length() + 2;

                if (token != null) {
                    contentLength += disp.length() + 6 + 4 + token.length() + 2;
                } else {
                    contentLength += disp.length() + 9 + 4
                            + client.username.getBytes().length + 2 + 2
                            + client.boundary.length() + 2 + disp.length() + 9
                            + 4 + client.password.getBytes().length + 2;
                }

                if (mediaId != null) {
                    contentLength = contentLength
                            + 2
                            + client.boundary.length()
                            + 2 + disp.length() + 9 + 4
                            + mediaId.length() + 2;
                }

                if (message != null) {
                    contentLength += 2
                            + client.boundary.length() + 2 + disp.length() + 8
                            + 4 + message.length + 2;
                }

                if (video)
                    contentLength -= 6 + client.boundary.length();

                System.out.println(contentLength);
                client.bytesSent+=contentLength;

                connection.setHeader("Content-Length", Long.toString(contentLength));
                outputStream = connection.getOutputStream();

                outputStream.write(client.dashes);
                outputStream.write(client.boundary.getBytes());
                outputStream.write(client.crlf);
                if (token != null) {
                    boundaryEntry = disp + "token\"";
                    outputStream.write(boundaryEntry.getBytes());
                    outputStream.write(client.crlf);
                    outputStream.write(client.crlf);
                    outputStream.write(token.getBytes());
                    outputStream.write(client.crlf);
                } else {
                    boundaryEntry = disp + "username\"";
                    outputStream.write(boundaryEntry.getBytes());
                    outputStream.write(client.crlf);
                    outputStream.write(client.crlf);
                    outputStream.write(client.username.getBytes());
                    outputStream.write(client.crlf);
                    outputStream.write(client.dashes);
                    outputStream.write(client.boundary.getBytes());
                    outputStream.write(client.crlf);

                    boundaryEntry = disp + "password\"";
                    outputStream.write(boundaryEntry.getBytes());
                    outputStream.write(client.crlf);
                    outputStream.write(client.crlf);
                    outputStream.write(client.password.getBytes());
                    outputStream.write(client.crlf);
                }
                if (mediaId != null) {
                    outputStream.write(client.dashes);
                    outputStream.write(client.boundary.getBytes());
                    outputStream.write(client.crlf);
                    boundaryEntry = disp + "media_id\"";
                    outputStream.write(boundaryEntry.getBytes());
                    outputStream.write(client.crlf);
                    outputStream.write(client.crlf);
                    outputStream.write(mediaId.getBytes());
                    outputStream.write(client.crlf);
                }

                // The extension only changes the filename text; it has no effect on the length
                // sum, since both choices are 3 characters.
                if (video) ext += "mp4";
                else ext += "jpg";

                outputStream.write(client.dashes);
                outputStream.write(client.boundary.getBytes());
                outputStream.write(client.crlf);
                mediaEntry = disp + "media\"" + "; filename=\""
                        + ext + "\"";
                outputStream.write(mediaEntry.getBytes());
                outputStream.write(client.crlf);
                outputStream.write(type.getBytes());
                outputStream.write(client.crlf);
                outputStream.write(client.crlf);

                {
                    int i,len;
                    len = data.length;
                    System.out.println("before");
                    // Write the odd-sized remainder first, then whole 8192-byte chunks
                    i = (len - offset) % 8192;
                    // Example: len 20000 and offset 0 give i = 3616. That many bytes are written
                    // first, then the loop writes chunks at 3616 and 11808 and ends exactly at
                    // 20000. When i is 0, only whole chunks are written.
                    if(i!=0)outputStream.write(data ,offset , i);
                    // Starting past the remainder makes every later write a full 8192 bytes that
                    // ends at or before len.
                    for(i += offset;i<len;i+=8192){ 
                        outputStream.write(data, i, 8192);
                    }
                    System.out.println("after");
                }

                if (message != null) {
                    outputStream.write(client.crlf);
                    outputStream.write(client.dashes);
                    outputStream.write(client.boundary.getBytes());
                    outputStream.write(client.crlf);
                    boundaryEntry = disp + "message\"";
                    outputStream.write(boundaryEntry.getBytes());
                    outputStream.write(client.crlf);
                    outputStream.write(client.crlf);
                    outputStream.write(message);
                }

                if (!video) {
                    outputStream.write(client.crlf);
                    outputStream.write(client.dashes);
                    outputStream.write(client.boundary.getBytes());
                    outputStream.write(client.dashes);
                }
            }

            // The status and the body are read only after the whole request body has been written.
            responseCode = connection.getResponseCode();
            inputStream = connection.getInputStream();
            // A positive Content-Length lets the body be read into an array of exactly that size;
            // otherwise the stream is drained one byte at a time.
            size = (int)connection.getContentLength();
            byte data[] = null;
            if(size>0){
                data = new byte[size];
                int total = 0;
                read = 0;
                do{
                    // A read may return fewer bytes than asked for, so the loop runs until size
                    // bytes have arrived or the stream ends.
                    read = inputStream.read(data, total, size - total);
                    if (read != -1) total += read;
                }while(total != size && read != -1);
                if (total != size) {
                    byte[] received = new byte[total];
                    System.arraycopy(data, 0, received, 0, total);
                    data = received;
                }
            }else{
                // size is counted again here, so an empty body leaves it at 0.
                size = 0;
                responseBuffer = new ByteArrayOutputStream(32768);
                while ((read = inputStream.read()) != -1) {
                    responseBuffer.write(read);
                    size++;
                }
                data = responseBuffer.toByteArray();
            }

            // With an empty body, the status code as text becomes the response, for example "200".
            if (size > 0) {
                client.bytesReceived+=data.length;
                response = new String(data, "UTF8");
            } else {
                response = Integer.toString(responseCode);
            }

        } catch (IOException ioex) {
            // After a cancel, aborted is true and the "902" set by cancel is kept. Otherwise
            // cancel() closes the streams and "901" replaces the "902" it set.
            if (!aborted) {
                ioex.printStackTrace();
                cancel();
                response = "901";
            }
        } catch (NullPointerException npe) {
            if(!aborted){
                npe.printStackTrace();
                cancel();
                response = "901";
            }
        } catch (RuntimeException rte) {
            // Unlike the two handlers above, this one prints the stack trace even when aborted.
            rte.printStackTrace();
            if(!aborted){
                cancel();
                response = "901";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if(!aborted){
                cancel();
                response = "901";
            }
        } finally {
            // Each resource is closed on its own with close failures ignored, and its field is
            // cleared so that cancel() will not close it again.
            if (responseBuffer != null) {
                try {
                    responseBuffer.close();
                } catch (Exception ex) {
                }
                responseBuffer = null;
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ex) {
                }
                outputStream = null;
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                }
                inputStream = null;
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                }
                connection = null;
            }
            // The FileConnection is closed on every path, so an instance can use its file for one
            // upload only.
            if (file != null) {
                try {
                    file.close();
                } catch (Exception ex) {
                }
            }
        }
        // Notification comes after all cleanup, so a thread waiting on lock finds the response set
        // and the resources closed.
        synchronized (lock) {
            try {
                lock.notifyAll();
            } catch (Exception notificationException) {
                notificationException.printStackTrace();
            }
        }
    }

    @Override
    public void cancel() {
        // Marks the task aborted and sets "902" before closing anything, so if run() then fails,
        // its handlers keep this response. The output stream is not closed here; run()'s finally
        // closes it.
        aborted = true;
        response = "902";

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception ex) {
            }
            inputStream = null;
        }
        if (responseBuffer != null) {
            try {
                responseBuffer.close();
            } catch (Exception ex) {
            }
            responseBuffer = null;
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception ex) {
            }
            connection = null;
        }
    }

    @Override
    public int getResponseCode() {
        // HTTP status, which is meaningful once lock has been notified.
        return responseCode;
    }

    @Override
    public String getResponse() {
        // Reply text, a status code string, "901" or "902"; read it after lock has been notified.
        return response;
    }
}
