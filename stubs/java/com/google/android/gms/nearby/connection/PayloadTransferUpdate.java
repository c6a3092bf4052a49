// Stand-in for Google Nearby Connections (Play services do not run here): only the members FamilyMesh calls.
package com.google.android.gms.nearby.connection;

/** Named in PayloadCallback; this stand-in hands payloads over whole and reports no progress. */
public final class PayloadTransferUpdate {
  private PayloadTransferUpdate() {}
}
