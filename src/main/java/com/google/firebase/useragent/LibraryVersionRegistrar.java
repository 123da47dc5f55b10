/*
 * Process-wide set of library versions added at run time, guarded by the instance lock. Duplicates
 * collapse through LibraryVersion equality, and the set keeps no order. The package-private
 * constructor lets code in this package make separate instances.
 */
package com.google.firebase.useragent;

import java.util.HashSet;
import java.util.Set;

/** The library versions registered at run time, added to every user agent after the given ones. */
public class LibraryVersionRegistrar {
  private static final LibraryVersionRegistrar INSTANCE = new LibraryVersionRegistrar();

  private final Set<LibraryVersion> versions = new HashSet<>();

  LibraryVersionRegistrar() {}

  public static LibraryVersionRegistrar getInstance() {
    return INSTANCE;
  }

  public synchronized void registerVersion(String libraryName, String version) {
    versions.add(LibraryVersion.create(libraryName, version));
  }

  /** A copy, so callers can iterate it while others register. */
  public synchronized Set<LibraryVersion> getRegisteredVersions() {
    return new HashSet<>(versions);
  }
}
