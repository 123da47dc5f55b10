/*
 * Stateless singleton that gives every heartbeat executor thread the same name; daemon status and
 * priority are left as the new Thread inherits them from the creating thread.
 */
package com.google.firebase.heartbeatinfo;

import java.util.concurrent.ThreadFactory;

/** Makes the threads of the heartbeat executor. */
final class HeartbeatThreadFactory implements ThreadFactory {
  private static final HeartbeatThreadFactory INSTANCE = new HeartbeatThreadFactory();

  private HeartbeatThreadFactory() {}

  static HeartbeatThreadFactory getInstance() {
    return INSTANCE;
  }

  @Override
  public Thread newThread(Runnable r) {
    return new Thread(r, "heartbeat-information-executor");
  }
}
