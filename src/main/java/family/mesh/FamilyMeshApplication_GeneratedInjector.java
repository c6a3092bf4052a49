/*
 * Lets a component inject dependencies into a given FamilyMeshApplication instance.
 */
package family.mesh;

public interface FamilyMeshApplication_GeneratedInjector {
  void injectFamilyMeshApplication(FamilyMeshApplication familyMeshApplication);
}
