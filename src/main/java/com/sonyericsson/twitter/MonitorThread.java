/*
 * Runs one request to completion on its own thread and passes the result to a listener. Each
 * constructor builds a request task, adds it to the session's request list and starts a thread.
 * That thread's run method blocks in readResponse on a lock shared with the task until the lock is
 * notified, a timeout cancels the task, or the session shuts down. For video uploads the
 * constructors only store the media, and run drives a multi-step exchange with an upload service:
 * get a token, get a media id, upload, then resume from the server's reported last byte until the
 * whole length is sent. For other requests run updates the session's login and rate-limit fields
 * before it calls the listener.
 */
package com.sonyericsson.twitter;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

import unnamed.LanguageManager;

final class MonitorThread implements Runnable
{
    private final TwitterSession client;
    /**
     * The task being waited on; the video path replaces it at each upload step, and readResponse
     * removes the current one from the session list.
     */
    private RequestTask request;
    private TwitterListener listener;
    /**
     * Passed to every task this instance creates; readResponse waits on it.
     */
    private Object lock;
    private int eventId;
    /**
     * Set true only by the two media constructors; while it is true readResponse waits with no
     * time limit.
     */
    private boolean started;
    /**
     * When set, readResponse waits five times the session timeout instead of one.
     */
    private boolean extendedWait;
    private boolean videoUpload;

    private String caption;
    /**
     * The media constructors set at most one of these two; run uploads from mediaFile when it is
     * non-null and from mediaBytes otherwise.
     */
    private FileConnection mediaFile;
    private byte[] mediaBytes;

    public MonitorThread( TwitterSession client, String postUrl, int id, FileConnection fc, String mediacaption, boolean isVideoUpload, TwitterListener monitorThreadListener )
    {
        this.client = client;
        started = false;
        extendedWait = false;
        videoUpload = false;
        caption = null;
        mediaFile = null;
        mediaBytes = null;

        System.out.println( id + " MonitorThread: " + postUrl );

        // A null listener falls back to the session's default listener.
        if ( monitorThreadListener != null )
            this.listener = monitorThreadListener;
        else
            this.listener = client.defaultListener;
        lock = new Object();
        eventId = id;
        videoUpload = isVideoUpload;
        // For a video upload nothing is sent yet: the file and caption are kept for run, which
        // builds each step's request itself.
        if ( videoUpload )
        {
            mediaFile = fc;
            caption = mediacaption;
        }

        started = true;
        // Picks the task class by platform: HttpRequestTask on the new platform, LegacyRequestTask
        // otherwise.
        if ( !videoUpload )
        {
            if ( LanguageManager.isNewPlatform() )
                request = new HttpRequestTask( client, postUrl, id, fc, mediacaption, null, null, -1, videoUpload, lock );
            else
                request = new LegacyRequestTask( client, postUrl, id, fc, mediacaption, null, null, -1, videoUpload, lock );
            // The task is registered before the thread starts, so the session can see the pending
            // request from the moment the constructor returns.
            client.requests.addElement( request );
        }

        // The thread is started last, so every field run reads is already set.
        Thread thread = new Thread( this );
        thread.start();
    }

    public MonitorThread( TwitterSession client, String postUrl, int id, byte[] mediaContent, String mediacaption, boolean isVideoUpload, TwitterListener monitorThreadListener )
    {
        this.client = client;
        started = false;
        extendedWait = false;
        videoUpload = false;
        caption = null;
        mediaFile = null;
        mediaBytes = null;

        System.out.println( id + " MonitorThread: " + postUrl );

        if ( monitorThreadListener != null )
            this.listener = monitorThreadListener;
        else
            this.listener = client.defaultListener;
        lock = new Object();
        eventId = id;
        videoUpload = isVideoUpload;
        // Same as the file constructor, except the media comes as a byte array and run takes its
        // length from that array.
        if ( videoUpload )
        {
            mediaBytes = mediaContent;
            caption = mediacaption;
        }

        started = true;
        if ( !videoUpload )
        {
            if ( LanguageManager.isNewPlatform() )
                request = new HttpRequestTask( client, postUrl, id, mediaContent, mediacaption, null, null, -1, videoUpload, lock );
            else
                request = new LegacyRequestTask( client, postUrl, id, mediaContent, mediacaption, null, null, -1, videoUpload, lock );
            client.requests.addElement( request );
        }

        Thread thread = new Thread( this );
        thread.start();
    }

    public MonitorThread( TwitterSession client, String url, String file, int id, TwitterListener monitorThreadListener )
    {
        this.client = client;
        started = false;
        extendedWait = false;
        videoUpload = false;
        caption = null;
        mediaFile = null;
        mediaBytes = null;

        System.out.println( id + " MonitorThread: " + url );

        if ( monitorThreadListener != null )
            this.listener = monitorThreadListener;
        else
            this.listener = client.defaultListener;
        lock = new Object();
        eventId = id;
        // Always uses HttpRequestTask whatever the platform, and leaves started false, so
        // readResponse applies the session timeout.
        request = new HttpRequestTask( client, url, file, id, lock );
        client.requests.addElement( request );

        Thread thread = new Thread( this );
        thread.start();
    }

    public MonitorThread( TwitterSession client, String url, int id, boolean setPost, boolean setAuth, TwitterListener monitorThreadListener )
    {
        this.client = client;
        started = false;
        extendedWait = false;
        videoUpload = false;
        caption = null;
        mediaFile = null;
        mediaBytes = null;

        System.out.println( id + " MonitorThread: " + url );

        if ( monitorThreadListener != null )
            this.listener = monitorThreadListener;
        else
            this.listener = client.defaultListener;
        lock = new Object();
        eventId = id;
        // The POST and auth flags go straight to the task; started stays false, so the wait is
        // timed.
        request = new HttpRequestTask( client, url, id, lock, setPost, setAuth );
        client.requests.addElement( request );

        Thread thread = new Thread( this );
        thread.start();
    }

    public MonitorThread( TwitterSession client, String url, int id, boolean setPost, boolean setAuth, TwitterListener monitorThreadListener, TweetSource feed )
    {
        this.client = client;
        started = false;
        extendedWait = false;
        videoUpload = false;
        caption = null;
        mediaFile = null;
        mediaBytes = null;

        System.out.println( id + " MonitorThread: " + url );

        // A feed that is a chunked handler and reports isChunked gets the longer wait, five times
        // the normal timeout.
        if ( feed != null && feed instanceof ChunkedResponseHandler )
        {
            if ( ( (ChunkedResponseHandler) feed ).isChunked() )
                extendedWait = true;
        }
        if ( monitorThreadListener != null )
            this.listener = monitorThreadListener;
        else
            this.listener = client.defaultListener;
        lock = new Object();
        eventId = id;
        // The feed is handed to the task along with the url and auth flag.
        request = new HttpRequestTask( client, url, id, lock, false, setAuth, feed );
        client.requests.addElement( request );

        Thread thread = new Thread( this );
        thread.start();
    }

    public final void run()
    {
        // Video path: each step registers a new task on the same lock and blocks in readResponse
        // before the next step starts.
        if ( videoUpload )
        {
            // Step one sends no body and expects a token in the reply.
            String url = "https://im.twitvid.com/api/authenticate";
            request = new HttpRequestTask( client, url, eventId, (byte[]) null, null, null, null, -1, true, lock );
            client.requests.addElement( request );

            String response = readResponse();
            // A null response means the session shut down; stopped drops the media and saves
            // state.
            if ( stopped( response ) )
                return;

            // A reply beginning with "90" ends the upload and is passed unchanged to the listener.
            if ( response.startsWith( "90" ) )
            {
                listener.twitterEvent( eventId, response );
                mediaFile = null;
                mediaBytes = null;
                caption = null;
                client.saveState();
                return;
            }

            int tokenInd = response.indexOf( "<token>" );
            int tokenEndInd = response.indexOf( "</token>", tokenInd );
            if ( tokenInd != -1 && tokenEndInd != -1 )
            {
                // "<token>" is 7 characters, so for "<token>abc</token>" the substring runs from 7
                // to 10 and gives "abc".
                String token = response.substring( tokenInd + 7, tokenEndInd );
                System.out.println( response );

                // check for exit
                if ( client.shutdown )
                {
                    // Between steps a session shutdown drops the media and saves state without
                    // calling the listener.
                    mediaFile = null;
                    mediaBytes = null;
                    caption = null;
                    client.saveState();
                    return;
                }

                url = "https://im.twitvid.com/api/getId";
                // Step two sends the token and expects a media id.
                request = new HttpRequestTask( client, url, eventId, (byte[]) null, null, token, null, -1, true, lock );
                client.requests.addElement( request );

                response = readResponse();
                if ( stopped( response ) )
                    return;
                if ( response.startsWith( "90" ) )
                {
                    listener.twitterEvent( eventId, response );
                    mediaFile = null;
                    mediaBytes = null;
                    caption = null;
                    client.saveState();
                    return;
                }
                int idInd = response.indexOf( "<media_id>" );
                int idEndInd = response.indexOf( "</media_id>", idInd );
                if ( idInd != -1 && idEndInd != -1 )
                {
                    // "<media_id>" is 10 characters long, so the id starts just past the opening
                    // tag.
                    String id = response.substring( idInd + 10, idEndInd );
                    System.out.println( response );

                    // check for exit
                    if ( client.shutdown )
                    {
                        mediaFile = null;
                        mediaBytes = null;
                        caption = null;
                        client.saveState();
                        return;
                    }

                    url = "https://im.twitvid.com/api/uploadOrResumeAndPost";
                    // The full size is compared with the server's last byte to decide whether more
                    // upload rounds are needed.
                    long totalLength = 0;

                    if ( mediaFile != null )
                    {
                        try
                        {
                            totalLength = mediaFile.fileSize();
                        }
                        catch ( Exception e )
                        {
                            // If the file size can't be read, the listener gets "901" and nothing
                            // is uploaded.
                            listener.twitterEvent( eventId, "901" );
                            mediaFile = null;
                            mediaBytes = null;
                            caption = null;
                            client.saveState();
                            return;
                        }
                        // The first upload passes -1 as the offset, where the resume calls below
                        // pass the server's last byte.
                        if ( LanguageManager.isNewPlatform() )
                            request = new HttpRequestTask( client, url, eventId, mediaFile, caption, token, id, -1, true, lock );
                        else
                            request = new LegacyRequestTask( client, url, eventId, mediaFile, caption, token, id, -1, true, lock );
                    }
                    else
                    {
                        totalLength = mediaBytes.length;
                        if ( LanguageManager.isNewPlatform() )
                            request = new HttpRequestTask( client, url, eventId, mediaBytes, caption, token, id, -1, true, lock );
                        else
                            request = new LegacyRequestTask( client, url, eventId, mediaBytes, caption, token, id, -1, true, lock );
                    }
                    client.requests.addElement( request );

                    // This reply may itself carry last_byte; if it doesn't, the progress is asked
                    // for separately below.
                    String uploadResponse = readResponse();
                    // response that carries the current last byte
                    String progressResponse = uploadResponse;

                    // check for exit
                    if ( client.shutdown )
                    {
                        mediaFile = null;
                        mediaBytes = null;
                        caption = null;
                        client.saveState();
                        return;
                    }

                    // When the upload reply has no complete last_byte element, the getLastByte
                    // step fetches the progress instead.
                    int lastByteInd = uploadResponse.indexOf( "<last_byte>" );
                    int lastByteEndInd = uploadResponse.indexOf( "</last_byte>", lastByteInd );
                    if ( lastByteInd == -1 || lastByteEndInd == -1 )
                    {
                        url = "https://im.twitvid.com/api/getLastByte";
                        request = new HttpRequestTask( client, url, eventId, (byte[]) null, null, token, id, -1, true, lock );
                        client.requests.addElement( request );

                        progressResponse = readResponse();
                        if ( stopped( progressResponse ) )
                            return;
                        if ( progressResponse.startsWith( "90" ) )
                        {
                            listener.twitterEvent( eventId, progressResponse );
                            mediaFile = null;
                            mediaBytes = null;
                            caption = null;
                            client.saveState();
                            return;
                        }
                        lastByteInd = progressResponse.indexOf( "<last_byte>" );
                        lastByteEndInd = progressResponse.indexOf( "</last_byte>", lastByteInd );
                        // Without a readable last byte the outcome can't be known, so the listener
                        // gets "901".
                        if ( lastByteInd == -1 || lastByteEndInd == -1 )
                        {
                            // something's wrong, even if it happened to
                            // actually upload, without proper last byte info,
                            // we can't know what happened, so error
                            listener.twitterEvent( eventId, "901" );
                            mediaFile = null;
                            mediaBytes = null;
                            caption = null;
                            client.saveState();
                            return;
                        }
                    }

                    // "<last_byte>" is 11 characters. The loop goes on while the server holds
                    // fewer bytes than the total: with a total of 500000 and a reply of 327680 it
                    // resumes from 327680, and it stops once the reply shows 500000.
                    for ( long lastByte = Long.parseLong( progressResponse.substring( lastByteInd + 11, lastByteEndInd ) ); lastByte < totalLength; lastByte = Long.parseLong( progressResponse.substring( lastByteInd + 11, lastByteEndInd ) ) )
                    {
                        // resume the upload from the last byte the server has

                        // check for exit
                        if ( client.shutdown )
                        {
                            mediaFile = null;
                            mediaBytes = null;
                            caption = null;
                            client.saveState();
                            return;
                        }

                        url = "https://im.twitvid.com/api/uploadOrResumeAndPost";
                        if ( mediaFile != null )
                        {
                            if ( LanguageManager.isNewPlatform() )
                                request = new HttpRequestTask( client, url, eventId, mediaFile, caption, token, id, (int) lastByte, true, lock );
                            else
                                request = new LegacyRequestTask( client, url, eventId, mediaFile, caption, token, id, (int) lastByte, true, lock );
                        }
                        else
                        {
                            if ( LanguageManager.isNewPlatform() )
                                request = new HttpRequestTask( client, url, eventId, mediaBytes, caption, token, id, (int) lastByte, true, lock );
                            else
                                request = new LegacyRequestTask( client, url, eventId, mediaBytes, caption, token, id, (int) lastByte, true, lock );
                        }
                        client.requests.addElement( request );

                        uploadResponse = readResponse();
                        if ( stopped( uploadResponse ) )
                            return;
                        // The loop's update step parses progressResponse again, so it must point
                        // at the newest reply.
                        progressResponse = uploadResponse;

                        lastByteInd = uploadResponse.indexOf( "<last_byte>" );
                        lastByteEndInd = uploadResponse.indexOf( "</last_byte>", lastByteInd );
                        // As before the loop, a reply without last_byte falls back to getLastByte,
                        // and a second miss reports "901".
                        if ( lastByteInd == -1 || lastByteEndInd == -1 )
                        {
                            url = "https://im.twitvid.com/api/getLastByte";
                            request = new HttpRequestTask( client, url, eventId, (byte[]) null, null, token, id, -1, true, lock );
                            client.requests.addElement( request );

                            progressResponse = readResponse();
                            if ( stopped( progressResponse ) )
                                return;
                            if ( progressResponse.startsWith( "90" ) )
                            {
                                listener.twitterEvent( eventId, progressResponse );
                                mediaFile = null;
                                mediaBytes = null;
                                caption = null;
                                client.saveState();
                                return;
                            }
                            lastByteInd = progressResponse.indexOf( "<last_byte>" );
                            lastByteEndInd = progressResponse.indexOf( "</last_byte>", lastByteInd );
                            if ( lastByteInd == -1 || lastByteEndInd == -1 )
                            {
                                // something's wrong, even if it happened to
                                // actually upload, without proper last byte
                                // info, we can't know what happened, so error
                                listener.twitterEvent( eventId, "901" );
                                mediaFile = null;
                                mediaBytes = null;
                                caption = null;
                                client.saveState();
                                return;
                            }
                        }
                    }
                    // The listener gets the last upload reply, not a getLastByte reply, even when
                    // the progress came from the latter.
                    listener.twitterEvent( eventId, uploadResponse );
                    mediaFile = null;
                    mediaBytes = null;
                    caption = null;
                    client.saveState();
                    return;
                }
                else
                {
                    // A reply with no complete media_id element is reported as "901".
                    listener.twitterEvent( eventId, "901" );
                    mediaFile = null;
                    mediaBytes = null;
                    caption = null;
                    client.saveState();
                    return;
                }
            }
            else
            {
                // A reply with no complete token element is reported as "901".
                listener.twitterEvent( eventId, "901" );
                mediaFile = null;
                mediaBytes = null;
                caption = null;
                client.saveState();
                return;
            }
        }

        // Ordinary request: one wait for the single task built by the constructor.
        String data = readResponse();

        // After a shutdown the listener is not called, but the state is still saved below.
        if ( !client.shutdown )
        {
            if ( listener != null )
            {
                // Login fields change only when the login request itself returns HTTP 200.
                if ( eventId == client.loginRequestId )
                {
                    // successful login
                    if ( request.getResponseCode() == HttpConnection.HTTP_OK )
                    {
                        // A login name containing "@" is not the screen name, so the real name is
                        // read from the reply and the auth header is rebuilt from it.
                        if ( client.loginName.indexOf( "@" ) != -1 )
                        {
                            // "<screen_name>" is 13 characters, and the name runs to the next "<":
                            // "<screen_name>bob</screen_name>" gives "bob".
                            int start = data.indexOf( "<screen_name>" ) + 13;
                            int end = data.indexOf( "<", start );
                            client.username = data.substring( start, end );
                            client.password = client.enteredPassword;
                            // The header is built as "username:password" and then encoded; if
                            // encoding throws, the header stays in plain "user:pass" form.
                            client.authHeader = client.username + ":" + client.password;
                            try
                            {
                                // encode "user:pass" as auth token
                                client.authHeader = TwitterSession.encode( client.authHeader.getBytes( "UTF8" ) );
                            }
                            catch ( Exception ex )
                            {
                                ex.printStackTrace();
                            }

                            System.out.println( "email signin, getting real user: " + client.username );
                        }
                        else
                        {
                            // For a non-email login the entered name is the username and the
                            // header is the session's authToken as it stands.
                            client.username = client.loginName;
                            client.authHeader = client.authToken;
                            client.password = client.enteredPassword;
                        }

                        // Applies the stored remember-me choice again now that the credentials are
                        // final.
                        client.setRememberMe( client.rememberMe );
                        // Marks the session logged in with state 1, then sets an expiry of now
                        // plus 3600000 ms, one hour.
                        TwitterSession.setLoginState( client, 1 );
                        // default to 1 hour session
                        TwitterSession.setExpiry( client, System.currentTimeMillis() + 3600000 );
                    }
                }

                // Rate-limit fields are read only when this request's reply is HTTP 200.
                if ( eventId == client.rateLimitRequestId )
                {
                    if ( request.getResponseCode() == HttpConnection.HTTP_OK )
                    {
                        // 38 is the length of the opening reset-time tag with its attribute, so
                        // start lands on the first digit.
                        int start = data.indexOf( "<reset-time-in-seconds type=\"integer\">" ) + 38;
                        int end = data.indexOf( "</reset-time-in-seconds>" );
                        // The reset time comes in seconds and is turned into milliseconds. It is
                        // used only if it lies in the future and no more than 4000000 ms ahead:
                        // with now at 1000000000000 ms, a reset of 1000003600 s gives
                        // 1000003600000 ms, 3600000 ms ahead, and is accepted.
                        long expiry = Long.parseLong( data.substring( start, end ) ) * 1000;
                        if ( expiry > System.currentTimeMillis() && expiry <= ( System.currentTimeMillis() + 4000000 ) )
                            TwitterSession.setExpiry( client, expiry );
                        // This search text has no leading "<", so its length, 30, reaches exactly
                        // past the closing ">".
                        start = data.indexOf( "remaining-hits type=\"integer\">" ) + 30;
                        end = data.indexOf( "</remaining-hits>" );
                        int hitsleft = Integer.parseInt( data.substring( start, end ) );
                        TwitterSession.setRemainingHits( client, hitsleft );

                        // 29 is the length of the opening hourly-limit tag with its attribute.
                        start = data.indexOf( "<hourly-limit type=\"integer\">" ) + 29;
                        end = data.indexOf( "</hourly-limit>" );
                        int hourlie = Integer.parseInt( data.substring( start, end ) );
                        TwitterSession.setHourlyLimit( client, hourlie );
                    }
                }

                // The listener is called after the session fields are updated, so it sees the new
                // login and limit values.
                listener.twitterEvent( eventId, data );
            }
        }

        // State is saved after every ordinary request, including after a shutdown.
        client.saveState();
    }

    /**
     * True once readResponse has returned null for a session shutdown; the media is then dropped
     * and the state saved, as on the other exits.
     */
    private boolean stopped( String response )
    {
        // Any non-null reply, including an error code, lets the caller go on.
        if ( response != null )
            return false;
        mediaFile = null;
        mediaBytes = null;
        caption = null;
        client.saveState();
        return true;
    }

    private String readResponse()
    {
        boolean timeout = false;
        synchronized ( lock )
        {
            // When the task already has a response the wait is skipped, so a reply that arrived
            // before this call is not waited for again.
            if ( request.getResponse() == null )
            {
                try
                {
                    // For example, a session timeout of 30000 ms gives 150000 ms with extendedWait
                    // set.
                    int timeToWait = extendedWait ? 5 * client.timeoutMillis : client.timeoutMillis;
                    // A timed wait is used only when the session timeout is positive and started
                    // is false; otherwise the thread waits until notified.
                    if ( client.timeoutMillis > 0 && !started )
                    {
                        // server may be down, or not respond for some reason
                        long startTime = System.currentTimeMillis();
                        lock.wait( timeToWait );
                        long delay = System.currentTimeMillis() - startTime;
                        // wait(ms) returns the same way on notify and on expiry, so the elapsed
                        // time tells them apart: after a 30000 ms limit, 30000 ms or more counts
                        // as a timeout.
                        if ( delay >= timeToWait )
                        {
                            // timed out
                            timeout = true;
                            // The task is cancelled on timeout, so it stops after this thread has
                            // given up on it.
                            request.cancel();
                        }
                    }
                    else
                    {
                        lock.wait();
                    }
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
        }

        // On shutdown null is returned and the request is left in the session list.
        if ( client.shutdown )
            return null;

        // The finished or timed-out request is removed from the session list before its result is
        // returned.
        client.requests.removeElement( request );
        if ( timeout )
            return "903";
        return request.getResponse();
    }
}
