/*
 * Asks an update server, on a worker thread, whether a newer build exists for this device, while
 * the caller waits up to about 20 seconds. checkForUpdate resets the shared fields, starts run and
 * polls the volatile finished flag every 250 ms. run builds a query from the platform name, app
 * version, a screen-size class and network codes, and takes the location header of an HTTP 302
 * reply as the update link. On timeout the caller sets finished itself and closes the connection
 * through onTimeout. The result is true only when a redirect URL was found before the timeout.
 */
package com.sonyericsson.twitter;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

import unnamed.Logger;

public class UpdateChecker
        implements Runnable {
	
	private String baseUrl;
	private String redirectUrl = null;
	private MIDlet midlet = null;
	/**
	 * Volatile because the worker writes it while the caller's loop reads it.
	 */
	private volatile boolean finished = true;
	private HttpConnection connection = null;
	private boolean timedOut = false;
	
	/**
	 * @return 			true if available
	 */
	public final boolean checkForUpdate( MIDlet midlet, String url ) {
		
		timedOut = false;
		
		this.midlet = midlet;
		this.baseUrl = url;
		this.redirectUrl = null;
		this.connection = null;

		finished = false;
		Thread thread = new Thread( this );
		thread.start();
		
		int count = 0;
		int adjTimeout = 20;

		while ( !finished ) {
			
			try {
				Thread.sleep( 250 );
			}
			catch ( Exception e ) {
				e.printStackTrace();
			}
			count++;
			// Four polls per second for adjTimeout seconds: 20 × 4 = 80 polls, about 20 seconds.
			if ( count == ( adjTimeout * 4 ) && !finished ) {
				finished = true;
				timedOut = true;
				onTimeout();
			}
		}
		
		// A redirect that arrives after the timeout is ignored.
		if ( redirectUrl != null && !timedOut )
			return true;
		return false;
	}
	
	public final String getRedirectUrl() {
		return redirectUrl;
	}
	
	private static final Logger log = Logger.getLogger( UpdateChecker.class );
	
	public void run() {

		try {

			String model = System.getProperty( "microedition.platform" );
			log.logDebug( "microedition.platform: " + model );
			
			// Each space becomes "%20" so the name fits in the query string: "A B" becomes
			// "A%20B".
			int index = model.indexOf( " " );
			while ( index != -1 ) {
				String before = model.substring( 0, index );
				String after = model.substring( index + 1 );
				model = before + "%20" + after;
				index = model.indexOf( " " );
			}

			String cmcc = System.getProperty( "com.sonyericsson.net.cmcc" );
			// A missing network property is sent as "0".
			if ( cmcc == null )
				cmcc = "0";
			String cmnc = System.getProperty( "com.sonyericsson.net.cmnc" );
			if ( cmnc == null )
				cmnc = "0";
			String mcc = System.getProperty( "com.sonyericsson.net.mcc" );
			if ( mcc == null )
				mcc = "0";
			String mnc = System.getProperty( "com.sonyericsson.net.mnc" );
			if ( mnc == null )
				mnc = "0";
			
			// QVGA by default; two model-name patterns select WQVGA, and a name containing "U100"
			// does not count as a "U10" match.
			String resolution = "QVGA";
			if ( model.indexOf( "Aino" ) != -1 )
				resolution = "WQVGA";
			else if ( model.indexOf( "U10" ) != -1 && model.indexOf( "U100" ) == -1 )
				resolution = "WQVGA";

			String url = baseUrl + "?model=" + model + "&revision=" + midlet.getAppProperty( "MIDlet-Version" ) + "&screensize=" + resolution + "&type=" + "TwitterWidget" + "&mcc=" + mcc + "&mnc=" + mnc + "&cmcc=" + cmcc + "&cmnc=" + cmnc;
			
			log.logDebug( "Java update URL: " + url );
			
			try {
				HttpConnection opened = (HttpConnection)Connector.open( url );
				opened.setRequestMethod( HttpConnection.GET );
				connection = opened;
				// If the caller has already timed out, the response code is not read.
				if ( connection != null && !finished ) {
					int responseCode = connection.getResponseCode();
					System.out.println( responseCode );
					if ( responseCode == HttpConnection.HTTP_OK ) {
						// 200, no real error
					}
					else if ( responseCode == HttpConnection.HTTP_MOVED_TEMP ) {
						// victory!
						redirectUrl = connection.getHeaderField( "location" );
						System.out.println( redirectUrl );
					}
					else {
						// some kind of error not expected - ignore it
					}
				}
			}
			catch ( Exception e ) {
				// An exception whose message is "Connection closed" is not printed; other
				// exceptions are.
				if ( !e.getMessage().equalsIgnoreCase( "Connection closed" ) )
					e.printStackTrace();
			}
			finally {
				try {
					if ( connection != null ) {
						connection.close();
						connection = null;
					}
				}
				catch ( Exception e ) {
					e.printStackTrace();
				}
			}
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
		// Set after every outcome, including failure, so the caller's polling loop always ends.
		finished = true;
	}
	
	public final void onTimeout() {
		System.out.println( "Update timed out" );
		try {
		    // Closing from the caller's thread can end a worker thread still blocked on this
		    // connection.
		    if ( connection != null ) {
		        connection.close();
		    }
		}
		catch ( Exception e ) {
		    e.printStackTrace();
		}
	}

	public final boolean isRunning() {
		if ( !finished )
			return true;
		return false;
	}
}
