package com.sonyericsson.twitter;

/**
 * <p>
 * Interface for classes wanting to service the MonitorThread class with a Response and
 * StatusCode
 * </p>
 */
interface ResponseSource extends Runnable {
	/**
	 * Implementations are expected to notify the lock given to them once the body is set or
	 * cancelled, which ends MonitorThread's wait.
	 */
	void cancel();

	int getResponseCode();

	String getResponseBody();
}
