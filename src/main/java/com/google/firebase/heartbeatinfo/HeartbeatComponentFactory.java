/*
 * Stateless singleton the component container calls to build the heartbeat info. It hands
 * HeartbeatInfoImpl the container's Context and every registered HeartbeatDependency as a set, so
 * those dependencies are resolved before the heartbeat info exists.
 */
package com.google.firebase.heartbeatinfo;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/** Makes the heartbeat info from the container's Context and set of HeartbeatDependency. */
final class HeartbeatComponentFactory implements ComponentFactory<HeartbeatInfo> {
  private static final HeartbeatComponentFactory INSTANCE = new HeartbeatComponentFactory();

  private HeartbeatComponentFactory() {}

  static HeartbeatComponentFactory getInstance() {
    return INSTANCE;
  }

  @Override
  public HeartbeatInfo create(ComponentContainer container) {
    return new HeartbeatInfoImpl(
        container.get(Context.class), container.setOf(HeartbeatDependency.class));
  }
}
