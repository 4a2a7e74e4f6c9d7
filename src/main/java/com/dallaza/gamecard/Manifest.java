/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.dallaza.gamecard;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE =
        "com.vellator.obslashin.permission.C2D_MESSAGE";
  }
}
