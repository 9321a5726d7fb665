/*
 * Permission name constants: the flashlight permission and this app's own C2D_MESSAGE permission.
 */
package com.ixverix.tnb;

public final class Manifest {
  public static final class permission {
    /**
     * Permission to access the camera flashlight.
     */
    public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
    public static final String C2D_MESSAGE = "com.ixverix.spirited_gourmet.permission.C2D_MESSAGE";
  }
}
