/*
 * Contract for a runnable HTTP job: it can be cancelled and reports a request id, a status code
 * and a response body.
 */
package com.sonyericsson.twitter;

interface HttpRequest extends Runnable {
   void cancel();

   int getId();

   int getStatusCode();

   String getBody();
}
