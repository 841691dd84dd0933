package com.sonyericsson.twitter.xauth;

import unnamed.HttpClient;

/**
 * The HttpClient that HttpConnector runs every connection through. No authorizer is set, so the
 * Authorization header a request carries (Basic credentials) is sent as it is.
 */
public class XAuthClient extends HttpClient {
    public XAuthClient() {
        super();
    }
}
