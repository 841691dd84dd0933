/*
 * Reports how much data the session has sent and received to a URL kept as a stored app property,
 * adding device and network details to the query string. It tries a GET up to three times. Only
 * after an HTTP 200 reply are the reported whole kilobytes taken off the session counters and the
 * state saved.
 */
package com.sonyericsson.twitter;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class DataReporter implements Runnable {
	
	private final TwitterSession client;
	
	DataReporter( TwitterSession client ) {
		this.client = client;
	}
	

	public final void run() {
		HttpConnection connection = null;

		try {
			String baseUrl = Twitter2.getInstance().getStoredAppProperty( "dataURL" );
			int responseCode = -1;
			// With no stored URL no request is made, responseCode stays -1 and the counters are
			// left as they are.
			if ( baseUrl != null ) {
				String imei = System.getProperty( "com.sonyericsson.imei" );
				// Keeps the text after the first space; with no space indexOf gives -1, so
				// substring(0) keeps the whole value. A null property throws here, and the outer
				// handlers catch it.
				imei = imei.substring( imei.indexOf( " " ) + 1 );
				// Counters are sent in whole kilobytes: 5000 bytes received is sent as
				// dataReceived=4.
				String url = baseUrl + "?IMEI=" + imei + "&app=Twitter&appversion=" + Twitter2.getInstance().getAppProperty( "MIDlet-Version" ) + "&model=" + System.getProperty( "microedition.platform" ) + "&mcc=" + System.getProperty( "com.sonyericsson.net.mcc" ) + "&mnc=" + System.getProperty( "com.sonyericsson.net.mnc" ) + "&cmcc=" + System.getProperty( "com.sonyericsson.net.cmcc" ) + "&cmnc=" + System.getProperty( "com.sonyericsson.net.cmnc" ) + "&dataReceived=" + Long.toString( client.bytesReceived / 1024 ) + "&dataSent=" + Long.toString( client.bytesSent / 1024 );
				int count = 0;
				int max = 3;
				// Each attempt opens a fresh connection and closes it in the finally block, so a
				// failed attempt leaves no open connection behind; the loop ends on the first 200
				// or after the third attempt.
				while ( responseCode != HttpConnection.HTTP_OK && count < max ) {
					try {
						connection = (HttpConnection) Connector.open( url );
						responseCode = connection.getResponseCode();
						System.out.println( responseCode + " - " + client.bytesReceived + " - " + client.bytesSent );
					}
					catch ( Exception e ) {
						e.printStackTrace();
					}
					finally {
						if ( connection != null ) {
							try {
								connection.close();
							}
							catch ( Exception e ) {
							}
							connection = null;
						}
					}
					count++;
				}
			}

			if ( responseCode == HttpConnection.HTTP_OK ) {
				// 200, no real error
				client.bytesReceived = client.bytesReceived % 1024;
				client.bytesSent = client.bytesSent % 1024;
				client.saveState();
			}
		}
		catch ( RuntimeException rex ) {
			System.out.println( "Data transmission failed" );
		}
		catch ( Exception e ) {
			System.out.println( "Data transmission failed" );
		}
	}
}
