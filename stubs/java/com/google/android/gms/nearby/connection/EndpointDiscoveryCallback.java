// Stand-in for Google Nearby Connections (Play services do not run here): only the members FamilyMesh calls.
package com.google.android.gms.nearby.connection;

/** Called on the main looper. */
public abstract class EndpointDiscoveryCallback {
  public abstract void onEndpointFound(String endpointId, DiscoveredEndpointInfo info);

  public abstract void onEndpointLost(String endpointId);
}
