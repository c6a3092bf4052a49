// Stand-in for Google Nearby Connections (Play services do not run here): only the members FamilyMesh calls.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.Status;

/** The outcome of a requested connection, as a Status of play-services-basement. */
public final class ConnectionResolution {
  private final Status status;

  ConnectionResolution(Status status) {
    this.status = status;
  }

  public Status getStatus() {
    return status;
  }
}
