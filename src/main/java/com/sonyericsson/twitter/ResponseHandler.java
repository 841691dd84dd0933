package com.sonyericsson.twitter;

/**
 * <p>
 * Implementing classes would be able to provide a way for HttpRequestTask to
 * handle server response
 * </p>
 */
public interface ResponseHandler {
	void close();

	int indexOfKey(String key);

	int getResponseCode();

	boolean isFinished();

	String getResponseBody();
}
