/*
 * Runnable request that can be cancelled and queried for state, status and response.
 */
package com.sonyericsson.twitter;

interface RequestTask extends Runnable
{
    public void cancel();

    public int getState();

    public int getResponseCode();

    public String getResponse();
}
