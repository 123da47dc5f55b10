package com.google.firebase.heartbeatinfo;

/** Marks the components whose set the heartbeat component depends on. */
public interface HeartbeatDependency {}
