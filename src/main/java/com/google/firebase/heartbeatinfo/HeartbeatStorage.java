/*
 * Decides at most once a day per key whether a heartbeat is due, keeping the last send time of
 * each SDK tag and of one shared global key in private SharedPreferences. Both checks are
 * synchronized on the instance, so a check and its write never interleave.
 */
package com.google.firebase.heartbeatinfo;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the last heartbeat time of each SDK tag and of the device in SharedPreferences. */
class HeartbeatStorage {
  private static final String PREFERENCES_NAME = "FirebaseHeartbeat";
  private static final String GLOBAL = "fire-global";
  private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

  private final SharedPreferences preferences;

  HeartbeatStorage(Context context) {
    preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  synchronized boolean shouldSendSdkHeartbeat(String heartbeatTag, long millis) {
    return shouldSend(heartbeatTag, millis);
  }

  synchronized boolean shouldSendGlobalHeartbeat(long millis) {
    return shouldSend(GLOBAL, millis);
  }

  /** Due when nothing is stored or a day has passed since; a due heartbeat stores millis. */
  private boolean shouldSend(String key, long millis) {
    // Example: a stored 1,000 and millis 86,400,999 differ by less than 86,400,000, so false; at
    // 86,401,000 it is due and the new time is stored.
    if (preferences.contains(key) && millis - preferences.getLong(key, 0) < DAY_MILLIS) {
      return false;
    }
    preferences.edit().putLong(key, millis).apply();
    return true;
  }
}
