/*
 * Returns a Provider whose every get() builds a new HeartbeatStorage over the Context's
 * preferences; this class caches nothing.
 */
package com.google.firebase.heartbeatinfo;

import android.content.Context;

import com.google.firebase.inject.Provider;

/** Supplies the heartbeat storage of a Context when first asked for it. */
final class HeartbeatStorageSupplier {
  private HeartbeatStorageSupplier() {}

  static Provider<HeartbeatStorage> create(Context context) {
    return () -> new HeartbeatStorage(context);
  }
}
