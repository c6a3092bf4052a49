// Stand-in for Google Nearby Connections (Play services do not run here): only the members FamilyMesh calls.
package com.google.android.gms.nearby;

import android.content.Context;
import com.google.android.gms.nearby.connection.ConnectionsClient;

public final class Nearby {
  private Nearby() {}

  /** Each client is one endpoint of the in-process medium that ConnectionsClient describes. */
  public static ConnectionsClient getConnectionsClient(Context context) {
    return new ConnectionsClient();
  }
}
