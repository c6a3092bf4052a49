// Stand-in for the fused location provider of Play services (they do not run here): only the members FamilyMesh calls.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.CancellationSignal;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.Arrays;
import java.util.List;

/**
 * Hands each request on to Android's LocationManager: the enabled provider holding the newest fix
 * (else the first enabled one, network before GPS) is asked for its current
 * location, which arrives on the main thread. With no enabled provider the result is null, as it is
 * when the fused provider has no location.
 */
public final class FusedLocationProviderClient {
  private final Context context;

  FusedLocationProviderClient(Context context) {
    this.context = context.getApplicationContext();
  }

  public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
    TaskCompletionSource<Location> result = new TaskCompletionSource<>(cancellationToken);
    if (cancellationToken.isCancellationRequested()) return result.getTask();
    LocationManager manager = context.getSystemService(LocationManager.class);
    // FamilyMesh asks for balanced power only: network before GPS.
    List<String> order = Arrays.asList(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER);
    try {
      String provider = null;
      Location newest = null;
      for (String name : order) {
        if (!manager.isProviderEnabled(name)) continue;
        if (provider == null) provider = name;
        Location last = manager.getLastKnownLocation(name);
        if (last != null && (newest == null || last.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())) {
          newest = last;
          provider = name;
        }
      }
      if (provider == null) {
        result.trySetResult(null);
        return result.getTask();
      }
      CancellationSignal signal = new CancellationSignal();
      cancellationToken.onCanceledRequested(signal::cancel);
      manager.getCurrentLocation(provider, signal, context.getMainExecutor(), result::trySetResult);
    } catch (SecurityException denied) {
      result.trySetException(denied);
    }
    return result.getTask();
  }
}
