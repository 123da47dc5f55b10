/*
 * Contract for asking, per SDK tag, which heartbeats are due, answered with one of four codes.
 */
package com.google.firebase.heartbeatinfo;

/** Says which heartbeats are due for an SDK tag. */
public interface HeartbeatInfo {

  /** NONE: none due; SDK: the tag's; GLOBAL: the device's; COMBINED: both. */
  enum HeartbeatCode {
    NONE,
    SDK,
    GLOBAL,
    COMBINED
  }

  HeartbeatCode getHeartbeatCode(String heartbeatTag);
}
