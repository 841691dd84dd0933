/*
 * Timer task that calls the session's poll method each time it fires.
 */
package com.sonyericsson.twitter;

import java.util.TimerTask;

final class PeriodicTask extends TimerTask {
	
	private final TwitterSession client;

	PeriodicTask( TwitterSession client ) {
		this.client = client;
	}
	

	public final void run() {
		this.client.poll();
	}
}
