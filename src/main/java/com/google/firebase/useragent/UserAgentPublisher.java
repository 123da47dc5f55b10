/*
 * Contract for one method giving the whole user agent string.
 */
package com.google.firebase.useragent;

/** Gives the user agent string naming the libraries in use and their versions. */
public interface UserAgentPublisher {
  String getUserAgent();
}
