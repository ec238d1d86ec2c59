/*
 * Permission name constants for the app's cloud-messaging and maps-receive permissions.
 */
package com.galtatro.maptell;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE="com.galtatro.maptell.permission.C2D_MESSAGE";
    public static final java.lang.String MAPS_RECEIVE="com.galtatro.maptell.permission.MAPS_RECEIVE";
  }
}
