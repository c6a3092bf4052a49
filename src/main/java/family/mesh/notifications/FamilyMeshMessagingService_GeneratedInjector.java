/*
 * Lets a component fill a messaging service's injected fields in one call.
 */
package family.mesh.notifications;

public interface FamilyMeshMessagingService_GeneratedInjector {
  void injectFamilyMeshMessagingService(FamilyMeshMessagingService familyMeshMessagingService);
}
