/*
 * Chooses the heartbeat code for a caller tag by asking HeartbeatStorage whether an SDK heartbeat
 * and a global heartbeat are each due now. Storage is reached through a Provider; the Context
 * constructor wraps a storage supplier in Lazy, so storage is created on the first get.
 * getComponent declares the Context and HeartbeatDependency set it needs and names the factory
 * that builds instances.
 */
package com.google.firebase.heartbeatinfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;
import com.google.firebase.inject.Provider;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Provides access to heartbeat codes that encode information about sent heartbeats. */
public class HeartbeatInfoImpl implements HeartbeatInfo {

  /** Creates the threads of the heartbeat executor. */
  private static final ThreadFactory threadFactory = HeartbeatThreadFactory.getInstance();

  private Provider<HeartbeatStorage> storageProvider;

  HeartbeatInfoImpl(Context applicationContext, Set<HeartbeatDependency> heartbeatdeps) {
    this(
        new Lazy(HeartbeatStorageSupplier.create(applicationContext)),
        heartbeatdeps,
        new ThreadPoolExecutor(
            0, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), threadFactory));
  }

  HeartbeatInfoImpl(
      Provider<HeartbeatStorage> storageProvider,
      Set<HeartbeatDependency> heartbeatDeps,
      Executor executor) {
    this.storageProvider = storageProvider;
  }

  public static Component<HeartbeatInfo> getComponent() {
    return Component
        .builder(HeartbeatInfo.class)
        .add(Dependency.required(Context.class))
        .add(Dependency.setOf(HeartbeatDependency.class))
        .factory(HeartbeatComponentFactory.getInstance())
        .build();
  }

  @Override
  public HeartbeatCode getHeartbeatCode(String heartbeatTag) {
    // Both checks use the same timestamp, so they judge the same moment.
    long currentTimeMillis = System.currentTimeMillis();
    boolean shouldSendSdkHeartbeat =
        storageProvider.get().shouldSendSdkHeartbeat(heartbeatTag, currentTimeMillis);
    boolean shouldSendGlobalHeartbeat =
        storageProvider.get().shouldSendGlobalHeartbeat(currentTimeMillis);

    // Both due gives COMBINED. When only the SDK check passes the result is SDK, and when only the
    // global check passes it is GLOBAL.
    if (shouldSendSdkHeartbeat && shouldSendGlobalHeartbeat) {
      return HeartbeatCode.COMBINED;
    } else if (shouldSendGlobalHeartbeat) {
      return HeartbeatCode.GLOBAL;
    } else if (shouldSendSdkHeartbeat) {
      return HeartbeatCode.SDK;
    } else {
      return HeartbeatCode.NONE;
    }
  }
}
