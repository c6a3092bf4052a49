/*
 * Declares the method through which RealtimeSyncService gets its fields injected.
 */
package family.mesh.network;

public interface RealtimeSyncService_GeneratedInjector {
  void injectRealtimeSyncService(RealtimeSyncService realtimeSyncService);
}
