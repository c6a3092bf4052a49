// Stand-in for Google Nearby Connections (Play services do not run here): only the members FamilyMesh calls.
package com.google.android.gms.nearby.connection;

/** Advertisers and discoverers find each other only when they use the same strategy. */
public final class Strategy {
  public static final Strategy P2P_CLUSTER = new Strategy("P2P_CLUSTER");

  private final String name;

  private Strategy(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
