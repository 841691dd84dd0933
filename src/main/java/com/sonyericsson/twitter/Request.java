/*
 * Declares a counted, keyed and labelled collection that reports readiness and can be closed.
 */
package com.sonyericsson.twitter;

public abstract interface Request
{
  public abstract int getCount();

  public abstract boolean isReady();

  public abstract String getLabel();

  public abstract int indexOfKey(String key);

  public abstract void close();
}
