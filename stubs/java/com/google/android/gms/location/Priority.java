// Stand-in for the fused location provider of Play services (they do not run here): only the members FamilyMesh calls.
package com.google.android.gms.location;

public final class Priority {
  public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

  private Priority() {}
}
