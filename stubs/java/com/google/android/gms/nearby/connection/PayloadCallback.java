// Stand-in for Google Nearby Connections (Play services do not run here): only the members FamilyMesh calls.
package com.google.android.gms.nearby.connection;

/** Called on the main looper. */
public abstract class PayloadCallback {
  public abstract void onPayloadReceived(String endpointId, Payload payload);

  public abstract void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update);
}
