// Stand-in for Google Nearby Connections (Play services do not run here): only the members FamilyMesh calls.
package com.google.android.gms.nearby.connection;

/** What each side learns about a requested connection; both sides get the same digits. */
public final class ConnectionInfo {
  private final String endpointName;
  private final String authenticationDigits;

  ConnectionInfo(String endpointName, String authenticationDigits) {
    this.endpointName = endpointName;
    this.authenticationDigits = authenticationDigits;
  }

  public String getEndpointName() {
    return endpointName;
  }

  public String getAuthenticationDigits() {
    return authenticationDigits;
  }
}
