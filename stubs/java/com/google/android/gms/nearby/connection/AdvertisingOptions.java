// Stand-in for Google Nearby Connections (Play services do not run here): only the members FamilyMesh calls.
package com.google.android.gms.nearby.connection;

public final class AdvertisingOptions {
  public static final class Builder {
    public Builder setStrategy(Strategy strategy) {
      return this;
    }

    public AdvertisingOptions build() {
      return new AdvertisingOptions();
    }
  }
}
