/*
 * Checks which heartbeat code the heartbeat component reports for each SDK tag. The component is
 * built through a ComponentRuntime whose Context counts getSharedPreferences calls. The first test
 * expects storage to open lazily and only once, on the first code request. The second seeds
 * HeartbeatStorage so that only the global heartbeat is over a day old, then probes the per-SDK
 * window at exactly one day.
 */
package com.google.firebase.heartbeatinfo;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.heartbeatinfo.HeartbeatInfo.HeartbeatCode;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatInfoImplTest {
  /**
   * One day in milliseconds, 86,400,000. The L suffix makes the final multiply long.
   */
  private static final long DAY = 24 * 60 * 60 * 1000L;
  private int preferencesOpened;

  private HeartbeatInfo heartbeatInfo() {
    // Counts every storage open in preferencesOpened before delegating to the application.
    Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
      @Override
      public SharedPreferences getSharedPreferences(String name, int mode) {
        preferencesOpened++;
        return super.getSharedPreferences(name, mode);
      }
    };
    // Runnable::run executes component work on the calling thread. Registering the counting
    // Context as a component is how HeartbeatInfoImpl receives it.
    return new ComponentRuntime(Runnable::run, Collections.emptyList(),
        Component.of(context, Context.class), HeartbeatInfoImpl.getComponent())
        .get(HeartbeatInfo.class);
  }

  @Test
  public void firstHeartbeatIsCombinedThenNoneAndStorageIsMadeOnFirstUse() {
    HeartbeatInfo info = heartbeatInfo();
    // Creating the component must not open storage.
    assertEquals(0, preferencesOpened);
    // On a fresh store the first request sends both heartbeats (COMBINED), a repeat the same day
    // sends none, and another SDK gets only its own.
    assertEquals(HeartbeatCode.COMBINED, info.getHeartbeatCode("fire-iid"));
    assertEquals(HeartbeatCode.NONE, info.getHeartbeatCode("fire-iid"));
    assertEquals(HeartbeatCode.SDK, info.getHeartbeatCode("fire-fcm"));
    assertEquals(1, preferencesOpened);
  }

  @Test
  public void globalWhenOnlyTheDeviceTimeIsADayOld() {
    long now = System.currentTimeMillis();
    HeartbeatStorage storage = new HeartbeatStorage(RuntimeEnvironment.getApplication());
    // Marks fire-iid as sent now and the global heartbeat as sent just over a day ago, so only the
    // global one is due.
    storage.shouldSendSdkHeartbeat("fire-iid", now);
    storage.shouldSendGlobalHeartbeat(now - DAY - 1000);
    assertEquals(HeartbeatCode.GLOBAL, heartbeatInfo().getHeartbeatCode("fire-iid"));
    // The SDK heartbeat from now is not due one millisecond short of a day, and is due at exactly
    // one day.
    assertEquals(false, storage.shouldSendSdkHeartbeat("fire-iid", now + DAY - 1));
    assertEquals(true, storage.shouldSendSdkHeartbeat("fire-iid", now + DAY));
  }
}
