/*
 * Watches one HTTP request, or a multi-step TwitVid video upload, on its own thread and passes the
 * final text to a ResultListener. Each constructor builds an UploadTask or MultipartUploadTask
 * worker that shares a private lock, adds it to the client's pendingResponses, and starts run; for
 * uploads the workers are created inside run instead. waitForResponse blocks on that lock until
 * the worker has a body or a time limit runs out, then removes the worker from pendingResponses.
 * Replies that start with "90" are treated as error codes: "901" for a malformed reply and "903"
 * for a timeout. Each return path ends with saveDataAmounts on the client.
 */
package com.sonyericsson.twitter;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

import unnamed.LanguageResources;

final class TwitVidUploader implements Runnable {
   
   private int requestId;
   private Object lock;
   private ResultListener listener;
   private TwitterClient session;
   /**
    * The current worker, replaced before each upload step; waitForResponse always reads this
    * field.
    */
   private HttpRequest worker;
   /**
    * Set to true only by the two data constructors, which makes waitForResponse wait with no time
    * limit.
    */
   private boolean ready;
   /**
    * Multiplies the wait limit by five; it is set only for a large UserListParser page.
    */
   private boolean extendedTimeout;
   /**
    * When true, run carries out the TwitVid authenticate, getId and upload sequence instead of
    * waiting on a single worker.
    */
   private boolean upload;
   /**
    * Upload source: the byte constructor fills fileData and the file constructor fills
    * fileConnection; all three fields are cleared when an upload ends.
    */
   private String fileName;
   private FileConnection fileConnection;
   private byte[] fileData;
   
   /**
    * Plain request: usePost and useAuth are passed to the worker, and a null listener falls back
    * to client.listener.
    */
   public TwitVidUploader(TwitterClient client, String url, int requestId, boolean usePost, boolean useAuth, ResultListener listener) {
      this.session = client;
      this.ready = false;
      this.extendedTimeout = false;
      this.upload = false;
      this.fileName = null;
      this.fileConnection = null;
      this.fileData = null;
      System.out.println(requestId + " MonitorThread: " + url);
      if(listener != null) {
         this.listener = listener;
      } else {
         this.listener = client.listener;
      }

      this.lock = new Object();
      this.requestId = requestId;
      this.worker = new UploadTask(client, url, requestId, this.lock, usePost, useAuth);
      client.pendingResponses.addElement(this.worker);
      Thread thread = new Thread(this);
      thread.start();
   }

   /**
    * Parser-backed request, always sent without POST; a large UserListParser page gets five times
    * the usual wait limit.
    */
   public TwitVidUploader(TwitterClient client, String url, int requestId, boolean usePost, boolean useAuth, ResultListener listener, Request request) {
      this.session = client;
      this.ready = false;
      this.extendedTimeout = false;
      this.upload = false;
      this.fileName = null;
      this.fileConnection = null;
      this.fileData = null;
      System.out.println(requestId + " MonitorThread: " + url);
      if(request != null && request instanceof UserListParser && ((UserListParser)request).isLargePage()) {
         this.extendedTimeout = true;
      }
      
      if(listener != null) {
         this.listener = listener;
      } else {
         this.listener = client.listener;
      }

      this.lock = new Object();
      this.requestId = requestId;
      this.worker = new UploadTask(client, url, requestId, this.lock, false, useAuth, request);
      client.pendingResponses.addElement(this.worker);
      Thread thread = new Thread(this);
      thread.start();
   }

   /**
    * Request that carries a body string; otherwise it is set up like the first constructor.
    */
   public TwitVidUploader(TwitterClient client, String url, String body, int requestId, ResultListener listener) {
      this.session = client;
      this.ready = false;
      this.extendedTimeout = false;
      this.upload = false;
      this.fileName = null;
      this.fileConnection = null;
      this.fileData = null;
      System.out.println(requestId + " MonitorThread: " + url);
      if(listener != null) {
         this.listener = listener;
      } else {
         this.listener = client.listener;
      }

      this.lock = new Object();
      this.requestId = requestId;
      this.worker = new UploadTask(client, url, body, requestId, this.lock);
      client.pendingResponses.addElement(this.worker);
      Thread thread = new Thread(this);
      thread.start();
   }

   /**
    * Sends a byte array. With upload false the data goes out through one worker, chosen by
    * LanguageResources.isNewPlatform; with upload true nothing is queued yet and run drives the
    * TwitVid sequence.
    */
   public TwitVidUploader(TwitterClient client, String url, int requestId, byte[] data, String name, boolean upload, ResultListener listener) {
      this.session = client;
      this.ready = false;
      this.extendedTimeout = false;
      this.upload = false;
      this.fileName = null;
      this.fileConnection = null;
      this.fileData = null;
      System.out.println(requestId + " MonitorThread: " + url);
      if(listener != null) {
         this.listener = listener;
      } else {
         this.listener = client.listener;
      }

      this.lock = new Object();
      this.requestId = requestId;
      this.upload = upload;
      if(this.upload) {
         this.fileData = data;
         this.fileName = name;
      }

      this.ready = true;
      if(!this.upload) {
         if(LanguageResources.isNewPlatform())
            this.worker = new UploadTask(client, url, requestId, data, name, (String)null, (String)null, -1, this.upload, this.lock);
         else
            this.worker = new MultipartUploadTask(client, url, requestId, data, name, (String)null, (String)null, -1, this.upload, this.lock);
         
         client.pendingResponses.addElement(this.worker);
      }

      Thread thread = new Thread(this);
      thread.start();
   }

   /**
    * Same as the byte-array constructor, but the content comes from a FileConnection.
    */
   public TwitVidUploader(TwitterClient client, String url, int requestId, FileConnection file, String name, boolean upload, ResultListener listener) {
      this.session = client;
      this.ready = false;
      this.extendedTimeout = false;
      this.upload = false;
      this.fileName = null;
      this.fileConnection = null;
      this.fileData = null;
      System.out.println(requestId + " MonitorThread: " + url);
      if(listener != null) {
         this.listener = listener;
      } else {
         this.listener = client.listener;
      }

      this.lock = new Object();
      this.requestId = requestId;
      this.upload = upload;
      if(this.upload) {
         this.fileConnection = file;
         this.fileName = name;
      }

      this.ready = true;
      if(!this.upload) {
         if(LanguageResources.isNewPlatform())
            this.worker = new UploadTask(client, url, requestId, file, name, (String)null, (String)null, -1, this.upload, this.lock);
         else
            this.worker = new MultipartUploadTask(client, url, requestId, file, name, (String)null, (String)null, -1, this.upload, this.lock);
         
         client.pendingResponses.addElement(this.worker);
      }

      Thread thread = new Thread(this);
      thread.start();
   }

   public final void run() {
      if(this.upload) {
         // The authenticate call carries no data, token or media id.
         this.worker = new UploadTask(this.session, "http://im.twitvid.com/api/authenticate", this.requestId, (byte[])null, (String)null, (String)null, (String)null, -1, true, this.lock);
         this.session.pendingResponses.addElement(this.worker);
         String authResponse = this.waitForResponse();
         // A null reply (the session closed, or no body arrived) ends the upload without notifying
         // the listener.
         if(authResponse == null) {
            this.clearUpload();
            return;
         }
         // A reply starting with "90" is passed to the listener unchanged and ends the upload.
         if(authResponse.startsWith("90")) {
            this.listener.onResult(this.requestId, authResponse);
            this.fileName = null;
            this.fileData = null;
            this.fileConnection = null;
            this.session.saveDataAmounts();
         } else {
            int tokenStart = authResponse.indexOf("<token>");
            int tokenEnd = authResponse.indexOf("</token>", tokenStart);
            // Without both token tags the reply cannot be used, so "901" is reported; searching
            // from tokenStart keeps the closing tag after the opening one.
            if(tokenStart == -1 || tokenEnd == -1) {
               this.listener.onResult(this.requestId, "901");
               this.fileName = null;
               this.fileData = null;
               this.fileConnection = null;
               this.session.saveDataAmounts();
               return;
            }

            // Skips the 7 characters of <token>, so "<token>abc</token>" yields "abc".
            String token = authResponse.substring(tokenStart + 7, tokenEnd);
            System.out.println(authResponse);
            // If the session closed during authentication, the upload stops without notifying the
            // listener.
            if(this.session.closed) {
               this.fileName = null;
               this.fileData = null;
               this.fileConnection = null;
               this.session.saveDataAmounts();
               return;
            }
            
            // getId is sent with the token to obtain a media id for this upload.
            this.worker = new UploadTask(this.session, "http://im.twitvid.com/api/getId", this.requestId, (byte[])null, (String)null, token, (String)null, -1, true, this.lock);
            this.session.pendingResponses.addElement(this.worker);
            String idResponse = this.waitForResponse();
            if(idResponse == null) {
               this.clearUpload();
               return;
            }
            if(idResponse.startsWith("90")) {
               this.listener.onResult(this.requestId, idResponse);
               this.fileConnection = null;
               this.fileData = null;
               this.fileName = null;
               this.session.saveDataAmounts();
            } else {
               int idStart = idResponse.indexOf("<media_id>");
               int idEnd = idResponse.indexOf("</media_id>", idStart);
               if(idStart == -1 || idEnd == -1) {
                  this.listener.onResult(this.requestId, "901");
                  this.fileConnection = null;
                  this.fileData = null;
                  this.fileName = null;
                  this.session.saveDataAmounts();
                  return;
               }

               // 10 is the length of <media_id>.
               String mediaId = idResponse.substring(idStart + 10, idEnd);
               System.out.println(idResponse);
               if(this.session.closed) {
                  this.fileName = null;
                  this.fileData = null;
                  this.fileConnection = null;
                  this.session.saveDataAmounts();
                  return;
               }

               long fileSize;
               // The file size comes from the FileConnection when there is one, otherwise from the
               // byte array; the resume loop compares last_byte against it.
               if(this.fileConnection != null) {
                  try {
                     fileSize = this.fileConnection.fileSize();
                  } catch (Exception e) {
                     // Any failure while reading the size is reported as "901".
                     this.listener.onResult(this.requestId, "901");
                     this.fileConnection = null;
                     this.fileData = null;
                     this.fileName = null;
                     this.session.saveDataAmounts();
                     return;
                  }
                  // The first upload is sent with offset -1; isNewPlatform selects UploadTask,
                  // otherwise MultipartUploadTask is used.
                  if(LanguageResources.isNewPlatform())
                     this.worker = new UploadTask(this.session, "http://im.twitvid.com/api/uploadOrResumeAndPost", this.requestId, this.fileConnection, this.fileName, token, mediaId, -1, true, this.lock);
                  else
                     this.worker = new MultipartUploadTask(this.session, "http://im.twitvid.com/api/uploadOrResumeAndPost", this.requestId, this.fileConnection, this.fileName, token, mediaId, -1, true, this.lock);
                  
               } else {
                  fileSize = this.fileData.length;
                  if(LanguageResources.isNewPlatform())
                     this.worker = new UploadTask(this.session, "http://im.twitvid.com/api/uploadOrResumeAndPost", this.requestId, this.fileData, this.fileName, token, mediaId, -1, true, this.lock);
                  else
                     this.worker = new MultipartUploadTask(this.session, "http://im.twitvid.com/api/uploadOrResumeAndPost", this.requestId, this.fileData, this.fileName, token, mediaId, -1, true, this.lock);
                  
               }

               this.session.pendingResponses.addElement(this.worker);
               String lastByteResponse;
               String uploadResponse = lastByteResponse = this.waitForResponse();
               // If the session closed during the first upload, stop without notifying the
               // listener.
               if(this.session.closed) {
                  this.fileName = null;
                  this.fileData = null;
                  this.fileConnection = null;
                  this.session.saveDataAmounts();
                  return;
               }

               int start = uploadResponse.indexOf("<last_byte>");
               int end = uploadResponse.indexOf("</last_byte>", start);
               // If the upload reply has no last_byte tag, getLastByte is asked for the server's
               // offset before resuming.
               if(start == -1 || end == -1) {
                  this.worker = new UploadTask(this.session, "http://im.twitvid.com/api/getLastByte", this.requestId, (byte[])null, (String)null, token, mediaId, -1, true, this.lock);
                  this.session.pendingResponses.addElement(this.worker);
                  lastByteResponse = this.waitForResponse();
                  if(lastByteResponse == null) {
                     this.clearUpload();
                     return;
                  }
                  // Here too a reply starting with "90" is passed on and ends the upload.
                  if(lastByteResponse.startsWith("90")) {
                     this.listener.onResult(this.requestId, lastByteResponse);
                     this.fileConnection = null;
                     this.fileData = null;
                     this.fileName = null;
                     this.session.saveDataAmounts();
                     return;
                  }

                  start = lastByteResponse.indexOf("<last_byte>");
                  end = lastByteResponse.indexOf("</last_byte>", start);
                  if(start == -1 || end == -1) {
                     this.listener.onResult(this.requestId, "901");
                     this.fileConnection = null;
                     this.fileData = null;
                     this.fileName = null;
                     this.session.saveDataAmounts();
                     return;
                  }
               }

               // 11 is the length of <last_byte>, so "<last_byte>4096</last_byte>" gives 4096;
               // whichever reply held the tag, upload or getLastByte, is the one parsed.
               long lastByte = Long.parseLong(lastByteResponse.substring(start + 11, end));

               // resume the upload until the server reports the whole file
               while(lastByte < fileSize) {
                  if(this.session.closed) {
                     this.fileConnection = null;
                     this.fileData = null;
                     this.fileName = null;
                     this.session.saveDataAmounts();
                     return;
                  }

                  // Each pass resends from lastByte, cast to int, with the same source and worker
                  // choice as the first upload.
                  if(this.fileConnection != null) {
                     if(LanguageResources.isNewPlatform())
                        this.worker = new UploadTask(this.session, "http://im.twitvid.com/api/uploadOrResumeAndPost", this.requestId, this.fileConnection, this.fileName, token, mediaId, (int)lastByte, true, this.lock);
                     else
                        this.worker = new MultipartUploadTask(this.session, "http://im.twitvid.com/api/uploadOrResumeAndPost", this.requestId, this.fileConnection, this.fileName, token, mediaId, (int)lastByte, true, this.lock);
                     
                  } else if(LanguageResources.isNewPlatform())
                     this.worker = new UploadTask(this.session, "http://im.twitvid.com/api/uploadOrResumeAndPost", this.requestId, this.fileData, this.fileName, token, mediaId, (int)lastByte, true, this.lock);
                  else
                     this.worker = new MultipartUploadTask(this.session, "http://im.twitvid.com/api/uploadOrResumeAndPost", this.requestId, this.fileData, this.fileName, token, mediaId, (int)lastByte, true, this.lock);
                  

                  this.session.pendingResponses.addElement(this.worker);
                  String nextResponse;
                  // uploadResponse keeps the latest upload reply, and that is what the listener
                  // receives after the loop.
                  uploadResponse = nextResponse = this.waitForResponse();
                  if(nextResponse == null) {
                     this.clearUpload();
                     return;
                  }
                  start = nextResponse.indexOf("<last_byte>");
                  end = uploadResponse.indexOf("</last_byte>", start);
                  if(start == -1 || end == -1) {
                     // Same getLastByte fallback as before the loop, with the same handling of
                     // "90" replies and "901".
                     this.worker = new UploadTask(this.session, "http://im.twitvid.com/api/getLastByte", this.requestId, (byte[])null, (String)null, token, mediaId, -1, true, this.lock);
                     this.session.pendingResponses.addElement(this.worker);
                     nextResponse = this.waitForResponse();
                     if(nextResponse == null) {
                        this.clearUpload();
                        return;
                     }
                     if(nextResponse.startsWith("90")) {
                        this.listener.onResult(this.requestId, nextResponse);
                        this.fileConnection = null;
                        this.fileData = null;
                        this.fileName = null;
                        this.session.saveDataAmounts();
                        return;
                     }

                     start = nextResponse.indexOf("<last_byte>");
                     end = nextResponse.indexOf("</last_byte>", start);
                     if(start == -1 || end == -1) {
                        this.listener.onResult(this.requestId, "901");
                        this.fileConnection = null;
                        this.fileData = null;
                        this.fileName = null;
                        this.session.saveDataAmounts();
                        return;
                     }
                  }

                  // For example, with fileSize 10000, a first reply of 4096 and a next reply of
                  // 10000, the loop stops after one resume.
                  lastByte = Long.parseLong(nextResponse.substring(start + 11, end));
               }

               // Reports the last upload reply, never a getLastByte reply, even when the loop did
               // not run.
               this.listener.onResult(this.requestId, uploadResponse);
               this.fileName = null;
               this.fileData = null;
               this.fileConnection = null;
               this.session.saveDataAmounts();
            }
         }
      } else {
         // Non-upload path: nothing is delivered if the session has closed or there is no
         // listener.
         String response = this.waitForResponse();
         if(!this.session.closed && this.listener != null) {
            // The login request succeeded when its id equals lastRequestId and the status is 200;
            // the account is then saved and the session marked as logged in.
            if(this.requestId == this.session.lastRequestId && this.worker.getStatusCode() == HttpConnection.HTTP_OK) {
               // Email sign-in: the real screen name is read from the reply, and 13 is the length
               // of <screen_name>.
               if(this.session.username.indexOf("@") != -1) {
                  int nameStart = response.indexOf("<screen_name>") + 13;
                  int nameEnd = response.indexOf("<", nameStart);
                  this.session.token = response.substring(nameStart, nameEnd);
                  this.session.screenName = this.session.password;
                  // The credential is built as token:screenName and Base64-encoded from its UTF-8
                  // bytes; if encoding fails, it stays unencoded.
                  this.session.secret = this.session.token + ":" + this.session.screenName;

                  try {
                     this.session.secret = TwitterClient.encodeBase64(this.session.secret.getBytes("UTF8"));
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  System.out.println("email signin, getting real user: " + this.session.token);
               } else {
                  // Plain username: the stored basicAuth is reused as the secret.
                  this.session.token = this.session.username;
                  this.session.secret = this.session.basicAuth;
                  this.session.screenName = this.session.password;
               }

               this.session.saveAccount(this.session.rememberLogin);
               // Starts a new call count and sets the rate-limit reset one hour ahead (3,600,000
               // ms).
               TwitterClient.setCallCountReset(this.session, 1);
               TwitterClient.setRateLimitReset(this.session, System.currentTimeMillis() + 3600000L);
               this.session.onLoggedIn(this.session);
            }

            // Rate-limit status reply: the offsets 38, 30 and 29 are the lengths of the opening
            // tags for reset time, remaining hits and hourly limit.
            if(this.requestId == this.session.rateLimitRequestId && this.worker.getStatusCode() == HttpConnection.HTTP_OK) {
               int start = response.indexOf("<reset-time-in-seconds type=\"integer\">") + 38;
               int end = response.indexOf("</reset-time-in-seconds>");
               // The reset time arrives in seconds; it is kept only if it lies in the future and
               // at most 4,000,000 ms (about 67 minutes) ahead, otherwise the earlier reset stays.
               long resetTime = Long.parseLong(response.substring(start, end)) * 1000L;
               if(resetTime > System.currentTimeMillis() && resetTime <= System.currentTimeMillis() + 4000000L) {
                  TwitterClient.setRateLimitReset(this.session, resetTime);
               }

               start = response.indexOf("remaining-hits type=\"integer\">") + 30;
               end = response.indexOf("</remaining-hits>");
               TwitterClient.setRemainingCalls(this.session, Integer.parseInt(response.substring(start, end)));
               start = response.indexOf("<hourly-limit type=\"integer\">") + 29;
               end = response.indexOf("</hourly-limit>");
               TwitterClient.setRateLimitMax(this.session, Integer.parseInt(response.substring(start, end)));
            }

            // Every non-upload reply reaches the listener after any login or rate-limit handling.
            this.listener.onResult(this.requestId, response);
         }

         this.session.saveDataAmounts();
      }
   }

   /**
    * Returns the worker's body, "903" on timeout, or null once the session has closed.
    */
   private String waitForResponse() {
      boolean timedOut = false;
      synchronized(this.lock) {
         // Because the body is checked while holding the lock, a reply that is already stored is
         // returned without waiting.
         if(this.worker.getBody() == null) {
            try {
               // maxUploadSize is used as the wait limit in milliseconds; for example, 30000 gives
               // 30 s, or 150000 with extendedTimeout.
               int timeout = this.extendedTimeout?this.session.maxUploadSize * 5:this.session.maxUploadSize;
               // A limit of zero or less, or ready being true, means an untimed wait.
               if(this.session.maxUploadSize > 0 && !this.ready) {
                  long startTime = System.currentTimeMillis();
                  this.lock.wait(timeout);
                  // wait returns both on notify and on timeout, so the elapsed time decides; on
                  // timeout the worker is cancelled and "903" is returned.
                  if(System.currentTimeMillis() - startTime >= timeout) {
                     timedOut = true;
                     this.worker.cancel();
                  }
               } else {
                  this.lock.wait();
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

      // When the session is closed the worker is left in pendingResponses and null is returned.
      if(this.session.closed) {
         return null;
      }
      this.session.pendingResponses.removeElement(this.worker);
      return timedOut?"903":this.worker.getBody();
   }

   /**
    * Drops the upload source and saves the data amounts without notifying the listener.
    */
   private void clearUpload() {
      this.fileName = null;
      this.fileData = null;
      this.fileConnection = null;
      this.session.saveDataAmounts();
   }
}
