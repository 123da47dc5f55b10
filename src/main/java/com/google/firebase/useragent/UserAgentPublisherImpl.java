/*
 * Builds a user agent string of name/version pairs. The set given at construction is formatted
 * once, and each getUserAgent call appends whatever the registrar holds at that moment.
 * getComponent declares the LibraryVersion set dependency and the factory.
 */
package com.google.firebase.useragent;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/** Builds the user agent string from the registered library versions. */
public class UserAgentPublisherImpl implements UserAgentPublisher {

  private final String userAgent;
  private final LibraryVersionRegistrar libraryVersionRegistrar;

  UserAgentPublisherImpl(
      Set<LibraryVersion> libraryVersions,
      LibraryVersionRegistrar libraryVersionRegistrar) {
    userAgent = formatLibraryVersions(libraryVersions);
    this.libraryVersionRegistrar = libraryVersionRegistrar;
  }

  public static Component<UserAgentPublisher> getComponent() {
    return Component
        .builder(UserAgentPublisher.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(UserAgentComponentFactory.getInstance())
        .build();
  }

  /**
   * Pairs follow the set's iteration order. {a 1.0, b 2.0} gives "a/1.0 b/2.0", and an empty set
   * gives "".
   */
  private static String formatLibraryVersions(Set<LibraryVersion> libraryVersions) {
    StringBuilder sb = new StringBuilder();
    // The format of the User Agent is: lib-name/lib-version lib-name/lib-version ...

    Iterator<LibraryVersion> iterator = libraryVersions.iterator();
    while (iterator.hasNext()) {
      LibraryVersion libraryVersion = iterator.next();
      sb.append(libraryVersion.getLibraryName()).append('/').append(libraryVersion.getVersion());
      // A space goes only between pairs, never after the last one.
      if (iterator.hasNext()) {
        sb.append(' ');
      }
    }
    return sb.toString();
  }

  @Override
  public String getUserAgent() {
    // An empty registrar returns the cached string unchanged. Otherwise one space and the
    // registered pairs are appended, so an empty construction set yields a leading space, as in "
    // c/3".
    if (libraryVersionRegistrar.getRegisteredVersions().isEmpty()) {
      return userAgent;
    }

    return userAgent + " " + formatLibraryVersions(libraryVersionRegistrar.getRegisteredVersions());
  }
}
