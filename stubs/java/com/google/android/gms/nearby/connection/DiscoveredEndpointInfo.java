// Stand-in for Google Nearby Connections (Play services do not run here): only the members FamilyMesh calls.
package com.google.android.gms.nearby.connection;

public final class DiscoveredEndpointInfo {
  private final String endpointName;

  DiscoveredEndpointInfo(String endpointName) {
    this.endpointName = endpointName;
  }

  public String getEndpointName() {
    return endpointName;
  }
}
