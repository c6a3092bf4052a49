/*
 * Declares the method through which LocationSharingService gets its fields injected.
 */
package family.mesh.location;

public interface LocationSharingService_GeneratedInjector {
  void injectLocationSharingService(LocationSharingService locationSharingService);
}
