/*
 * Callback that receives a request id and its raw response text.
 */
package com.sonyericsson.twitter;

public abstract interface ResultListener
{
    public abstract void onResult(int requestId, String response);
}
