// Stand-in for Google Nearby Connections (Play services do not run here): only the members FamilyMesh calls.
package com.google.android.gms.nearby.connection;

/** Called on the main looper. */
public abstract class ConnectionLifecycleCallback {
  public abstract void onConnectionInitiated(String endpointId, ConnectionInfo info);

  public abstract void onConnectionResult(String endpointId, ConnectionResolution resolution);

  public abstract void onDisconnected(String endpointId);
}
