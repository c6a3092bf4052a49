/*
 * Empty type that carries no members, fields or methods of its own.
 */
package family.mesh;

public final class FamilyMeshApplication_ComponentTreeDeps {
}
