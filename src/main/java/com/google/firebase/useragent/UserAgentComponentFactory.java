/*
 * Stateless singleton the component container calls to build the user agent publisher. It passes
 * the container's set of LibraryVersion components and the shared registrar instance to
 * UserAgentPublisherImpl.
 */
package com.google.firebase.useragent;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/** Makes the user agent publisher from the container's library versions and the registrar. */
final class UserAgentComponentFactory implements ComponentFactory<UserAgentPublisher> {
  private static final UserAgentComponentFactory INSTANCE = new UserAgentComponentFactory();

  private UserAgentComponentFactory() {}

  static UserAgentComponentFactory getInstance() {
    return INSTANCE;
  }

  @Override
  public UserAgentPublisher create(ComponentContainer container) {
    return new UserAgentPublisherImpl(
        container.setOf(LibraryVersion.class), LibraryVersionRegistrar.getInstance());
  }
}
