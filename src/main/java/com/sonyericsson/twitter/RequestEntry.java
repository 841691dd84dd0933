/*
 * Bundles a request's type code, page number, account, listener and response handler into one
 * mutable object whose public fields the constructor sets.
 */
package com.sonyericsson.twitter;

final class RequestEntry {
	public int requestType;
	public int pageNumber;
	public TaskListener listener;
	public TextSpan account;
	public ResponseHandler handler = null;

	public RequestEntry(int requestType, int pageNumber,
	        TextSpan account, TaskListener listener,
	        ResponseHandler handler) {
		this.requestType = requestType;
		this.pageNumber = pageNumber;
		this.listener = listener;
		this.account = account;
		this.handler = handler;
	}
}
