/*
 * Tests the user-agent string built from library versions. Each entry reads name/version and
 * entries are joined by single spaces. The versions given as LibraryVersion components come before
 * those in the registrar, and an empty registrar leaves no trailing space.
 */
package com.google.firebase.useragent;

import static org.junit.Assert.assertEquals;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserAgentPublisherImplTest {
  @Test
  public void givenVersionsThenRegisteredOnes() {
    LibraryVersionRegistrar.getInstance().registerVersion("kotlin", "1.3.72");
    ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
        Component.intoSet(LibraryVersion.create("fire-core", "19.3.0"), LibraryVersion.class),
        UserAgentPublisherImpl.getComponent());
    assertEquals("fire-core/19.3.0 kotlin/1.3.72",
        runtime.get(UserAgentPublisher.class).getUserAgent());
  }

  @Test
  public void noTrailingSpaceWhenNothingRegistered() {
    // A new registrar rather than getInstance(), so the kotlin entry the other test registers
    // there cannot reach this one.
    UserAgentPublisher publisher = new UserAgentPublisherImpl(
        Collections.singleton(LibraryVersion.create("fire-core", "19.3.0")),
        new LibraryVersionRegistrar());
    assertEquals("fire-core/19.3.0", publisher.getUserAgent());
  }
}
