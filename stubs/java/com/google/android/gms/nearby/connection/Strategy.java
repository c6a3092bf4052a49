// Stand-in for Google Nearby Connections (Play services do not run here): only the members FamilyMesh calls.
package com.google.android.gms.nearby.connection;

/** The one strategy FamilyMesh uses; endpoints here find each other by service id. */
public final class Strategy {
  public static final Strategy P2P_CLUSTER = new Strategy();

  private Strategy() {
  }
}
