package com.sonyericsson.twitter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

/**
 * A class that uploads a photo to Twitter.
 *
 */
final class PhotoUploader implements ResponseSource {

    // The URL to upload to
    private String url = null;
    
    // HTTP connection
    private SocketHttpClient connection  = null;
    
    // Stream holding the server response
    private InputStream responseStream   = null;
    
    // Holds the bytes returned by the server
    private ByteArrayOutputStream responseBuffer = null;
    
    // The stream for sending the HTTP body
    private OutputStream requestStream = null;
    
    // The response body of the upload, or an error code
    private volatile String result = null;
    
    // The lock calling thread is waiting for
    private Object lock = null;
    
    /** The HTTP response code */
    private int responseCode;
    
    /** The file being uploaded */
    private FileConnection file = null;
    
    /** The photo in a byte array */
    private byte[] imageData = null;
    
    /** The message in UTF8 format */
    private byte[] message = null;
    
    /**
     * Cancels this operation
     * 
     */
    public void cancel() {
        synchronized (this) {
            cancelled = true;
            result = "902";
        }
        if (responseStream != null) {
            try {
                responseStream.close();
            }
            catch (Exception e) {}
            responseStream = null;
        }       
        if (responseBuffer != null) {
            try {
                responseBuffer.close();
            }
            catch (Exception e) {}
            responseBuffer = null;
        }
        if (connection != null) {
            try {
                connection.close();
            }
            catch (Exception e) {}
            connection = null;
        }
    }
    
    /**
     * Creates a new photo uploader and runs it in a separate thread.
     * 
     * @param client the client whose byte counters and credentials are used.
     * @param url the url to upload to.
     * @param size the size of the picture.
     * @param file the file being uploaded.
     * @param message the message to be posted.
     * @param lock the lock to be notified once complete.
     */
    public PhotoUploader(ApiClient client, String url, int size, FileConnection file, String message, Object lock) {
        this.client = client;
        this.cancelled = false;
        
        this.connection = null;
        this.responseStream = null;
        this.responseBuffer = null;
        this.requestStream = null;
        this.result = null;
        this.file = null;
        this.imageData = null;
        this.message = null;
        
        this.url = url;
        this.lock = lock;
        this.file = file;
        
        if (message != null) {
            try {
                this.message = message.getBytes("UTF8");
            }
            catch (Exception e) {}
        }
        
        // start new thread
        final Thread actionThread = new Thread(this);
        actionThread.start();
    }
    
    /**
     * Creates a new photo uploader and runs it in a separate thread.
     * 
     * @param client the client whose byte counters and credentials are used.
     * @param url the url to upload to.
     * @param size the size of the picture.
     * @param image the photo being uploaded represented as a byte-array.
     * @param message the message to be posted.
     * @param lock the lock to be notified once complete.
     */
    public PhotoUploader(ApiClient client, String url, int size, byte[] image, String message, Object lock) {
        this.client = client;
        this.cancelled = false;
        
        this.connection = null;
        this.responseStream = null;
        this.responseBuffer = null;
        this.requestStream = null;
        this.result = null;
        this.file = null;
        this.imageData = null;
        this.message = null;
        
        this.url = url;
        this.lock = lock;
        this.imageData = image;
        
        if (message != null) {
            try {
                this.message = message.getBytes("UTF8");
            }
            catch (Exception e) {}
        }
        
        // start new thread
        final Thread actionThread = new Thread(this);
        actionThread.start();
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        try {
            // Upload file
            // Example:
            // --AaB03x
            // Content-Disposition: form-data; name="media"; filename="tmp.jpg"
            // Content-Type: image/jpeg
            // 
            // img data
            // --AaB03x
            // Content-Disposition: form-data; name="username"
            // 
            // username
            // --AaB03x
            // Content-Disposition: form-data; name="password"
            //
            // password
            // --AaB03x
            // Content-Disposition: form-data; name="message"
            //
            // message
            // --AaB03x--

            // If a file was specified
            if (file != null) {
                connection  = SocketHttpClient.open(url);
                connection.setMethod("POST");
                
                // Initialize commonly used body parts
                final String head1 = "Content-Disposition: form-data; name=\"";
                final String mediaType = "Content-Type: image/jpeg";
                
                connection.setHeader("Content-Type",
                        "multipart/form-data; boundary=\"" + ApiClient.getBoundary(client) + "\"");
                
                // Specify content length
                long length = 2 + ApiClient.getBoundary(client).length() + 2 // Initial boundary 
                                + head1.length() + 19 + file.getName().getBytes().length + 2 // Photo field 
                                + mediaType.length() + 4 // Media field
                                + file.fileSize() + 2 + 2 // Image data and line breaks 
                                + ApiClient.getBoundary(client).length() + 2 + head1.length() + 9 + 4 + ApiClient.getUsername(client).getBytes().length + 2 // Username field 
                                + 2 + ApiClient.getBoundary(client).length() + 2 + head1.length() + 9 + 4 + ApiClient.getPassword(client).getBytes().length + 2 // Password field
                                + 2 + ApiClient.getBoundary(client).length() + 2; // Finishing boundary
                
                // Message field
                if (message != null) {
                    length += (long) (2 + ApiClient.getBoundary(client).length() + 2 + head1.length() + 8 + 4 + message.length + 2);
                }
                
                System.out.println(length);
                ApiClient.addDataSent(client, length);
                
                // Set content length
                connection.setHeader("Content-Length", Long.toString(length));
                
                // Init body part generator
                requestStream = connection.sendRequest();
                
                // Write image form data
                requestStream.write(ApiClient.getBoundaryPrefix(client));
                requestStream.write(ApiClient.getBoundary(client).getBytes());
                requestStream.write(ApiClient.getLineBreak(client));
                requestStream.write((head1 + "media\"; filename=\"" + file.getName() + "\"").getBytes());
                requestStream.write(ApiClient.getLineBreak(client));
                requestStream.write(mediaType.getBytes());
                requestStream.write(ApiClient.getLineBreak(client));
                requestStream.write(ApiClient.getLineBreak(client));
                
                // Copy contents from FileConnection
                ApiClient.copyFile(client, requestStream, file);
                
                requestStream.write(ApiClient.getLineBreak(client));
                
                // Write username
                requestStream.write(ApiClient.getBoundaryPrefix(client));
                requestStream.write(ApiClient.getBoundary(client).getBytes());
                requestStream.write(ApiClient.getLineBreak(client));
                requestStream.write((head1 + "username\"").getBytes());
                requestStream.write(ApiClient.getLineBreak(client));
                requestStream.write(ApiClient.getLineBreak(client));
                requestStream.write(ApiClient.getUsername(client).getBytes());
                requestStream.write(ApiClient.getLineBreak(client));
                
                // Write password
                requestStream.write(ApiClient.getBoundaryPrefix(client));
                requestStream.write(ApiClient.getBoundary(client).getBytes());
                requestStream.write(ApiClient.getLineBreak(client));
                requestStream.write((head1 + "password\"").getBytes());
                requestStream.write(ApiClient.getLineBreak(client));
                requestStream.write(ApiClient.getLineBreak(client));
                requestStream.write(ApiClient.getPassword(client).getBytes());
                requestStream.write(ApiClient.getLineBreak(client));
                
                // Write status message, if any
                if (message != null) {
                    requestStream.write(ApiClient.getBoundaryPrefix(client));
                    requestStream.write(ApiClient.getBoundary(client).getBytes());
                    requestStream.write(ApiClient.getLineBreak(client));
                    requestStream.write((head1 + "message\"").getBytes());
                    requestStream.write(ApiClient.getLineBreak(client));
                    requestStream.write(ApiClient.getLineBreak(client));
                    requestStream.write(message);
                    requestStream.write(ApiClient.getLineBreak(client));
                }
                
                // Write finishing boundary
                requestStream.write(ApiClient.getBoundaryPrefix(client));
                requestStream.write(ApiClient.getBoundary(client).getBytes());
                requestStream.write(ApiClient.getBoundaryPrefix(client));
            }
            else {
                connection  = SocketHttpClient.open(url);
                connection.setMethod("POST");
                
                // Initialize commonly used body parts
                final String head1 = "Content-Disposition: form-data; name=\"";
                final String mediaType = "Content-Type: image/jpeg";
                final String mediaName = "tmp.jpg";
                
                connection.setHeader("Content-Type",
                        "multipart/form-data; boundary=\"" + ApiClient.getBoundary(client) + "\"");
                
                // Specify content length
                long length = 2 + ApiClient.getBoundary(client).length() + 2 // Initial boundary 
                                + head1.length() + 19 + mediaName.length() + 2 // Photo field 
                                + mediaType.length() + 4 // Media field
                                + imageData.length + 2 + 2 // Image data and line breaks 
                                + ApiClient.getBoundary(client).length() + 2 + head1.length() + 9 + 4 + ApiClient.getUsername(client).getBytes().length + 2 // Username field 
                                + 2 + ApiClient.getBoundary(client).length() + 2 + head1.length() + 9 + 4 + ApiClient.getPassword(client).getBytes().length + 2 // Password field
                                + 2 + ApiClient.getBoundary(client).length() + 2; // Finishing boundary
                
                // Message field
                if (message != null) {
                    length += (long) (2 + ApiClient.getBoundary(client).length() + 2 + head1.length() + 8 + 4 + message.length + 2);
                }
                
                System.out.println(length);
                ApiClient.addDataSent(client, length);
                
                // Set content length
                connection.setHeader("Content-Length", Long.toString(length));
                
                // Init body part generator
                requestStream = connection.sendRequest();
                
                // Write image form data
                requestStream.write(ApiClient.getBoundaryPrefix(client));
                requestStream.write(ApiClient.getBoundary(client).getBytes());
                requestStream.write(ApiClient.getLineBreak(client));
                requestStream.write((head1 + "media\"; filename=\"" + mediaName + "\"").getBytes());
                requestStream.write(ApiClient.getLineBreak(client));
                requestStream.write(mediaType.getBytes());
                requestStream.write(ApiClient.getLineBreak(client));
                requestStream.write(ApiClient.getLineBreak(client));
                
                // Write image data
                requestStream.write(imageData);
                
                requestStream.write(ApiClient.getLineBreak(client));
                
                // Write username
                requestStream.write(ApiClient.getBoundaryPrefix(client));
                requestStream.write(ApiClient.getBoundary(client).getBytes());
                requestStream.write(ApiClient.getLineBreak(client));
                requestStream.write((head1 + "username\"").getBytes());
                requestStream.write(ApiClient.getLineBreak(client));
                requestStream.write(ApiClient.getLineBreak(client));
                requestStream.write(ApiClient.getUsername(client).getBytes());
                requestStream.write(ApiClient.getLineBreak(client));
                
                // Write password
                requestStream.write(ApiClient.getBoundaryPrefix(client));
                requestStream.write(ApiClient.getBoundary(client).getBytes());
                requestStream.write(ApiClient.getLineBreak(client));
                requestStream.write((head1 + "password\"").getBytes());
                requestStream.write(ApiClient.getLineBreak(client));
                requestStream.write(ApiClient.getLineBreak(client));
                requestStream.write(ApiClient.getPassword(client).getBytes());
                requestStream.write(ApiClient.getLineBreak(client));
                
                // Write status message, if any
                if (message != null) {
                    requestStream.write(ApiClient.getBoundaryPrefix(client));
                    requestStream.write(ApiClient.getBoundary(client).getBytes());
                    requestStream.write(ApiClient.getLineBreak(client));
                    requestStream.write((head1 + "message\"").getBytes());
                    requestStream.write(ApiClient.getLineBreak(client));
                    requestStream.write(ApiClient.getLineBreak(client));
                    requestStream.write(message);
                    requestStream.write(ApiClient.getLineBreak(client));
                }
                
                // Write finishing boundary
                requestStream.write(ApiClient.getBoundaryPrefix(client));
                requestStream.write(ApiClient.getBoundary(client).getBytes());
                requestStream.write(ApiClient.getBoundaryPrefix(client));
            }
            
            responseCode = connection.getStatusCode();
            responseStream = connection.getInputStream();
            
            final byte[] bytes;
            int value;
            int offset = 0;
            // Read the content length, if specified
            int contentLength = (int)connection.getContentLength();
            
            if (contentLength > 0) {
                // Content length was specified, read at most that many bytes
                responseBuffer = new ByteArrayOutputStream(Math.min(contentLength, 32768));
                final byte[] chunk = new byte[Math.min(contentLength, 4096)];
                int read = 0;
                
                while (offset != contentLength && read != -1) {
                    read = responseStream.read(chunk, 0, Math.min(chunk.length, contentLength - offset));
                    if (read > 0) {
                        responseBuffer.write(chunk, 0, read);
                        offset += read;
                    }
                }
                
                bytes = responseBuffer.toByteArray();
            }
            else {
                // Content-Length was not specified, read until we reach EOS
                contentLength = 0;
                responseBuffer = new ByteArrayOutputStream(32768);
                
                while ((value = responseStream.read()) != -1) {
                    responseBuffer.write(value);
                    ++contentLength;
                }
                
                bytes = responseBuffer.toByteArray();
            }
            
            if (contentLength > 0) {
                ApiClient.addDataReceived(client, bytes.length);
                setResult(new String(bytes, "UTF8"));
            }
            else {
                setResult(Integer.toString(responseCode));
            }      
        }
        catch (IOException e) {
            if (!cancelled) {
                e.printStackTrace();
                cancel();
                result = "901";
            }
        }
        catch (NullPointerException e) {
            if (!cancelled) {
                e.printStackTrace();
                cancel();
                result = "901";
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            if (!cancelled) {
                cancel();
                result = "901";
            }
        }
        finally {
            if (responseBuffer != null) {
                try {
                    responseBuffer.close();
                }
                catch (Exception e) {}
                responseBuffer = null;
            }
            if (requestStream != null) {
                try {
                    requestStream.close();
                }
                catch (Exception e) {}
                requestStream = null;
            }
            if (responseStream != null) {
                try {
                    responseStream.close();
                }
                catch (Exception e) {}
                responseStream = null;
            }
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (Exception e) {}
                connection = null;
            }
            // Close file
            if (file != null) {
                try {
                    file.close();
                }
                catch (Exception e) {}
            }
        }
        
        synchronized (lock) {
            try {
                lock.notify();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** The client whose byte counters are updated */
    private final ApiClient client;

    /** Indicates whether the upload has been cancelled */
    private volatile boolean cancelled = false;
    
    /**
     * Stores the result unless the upload has been cancelled.
     */
    private synchronized void setResult(String value) {
        if (!cancelled) {
            result = value;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * {@inheritDoc}
     */
    public String getResponseBody() {
        return result;
    }
}
