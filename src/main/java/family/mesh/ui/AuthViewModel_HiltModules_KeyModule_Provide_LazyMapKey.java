/*
 * Names AuthViewModel as a string for its lazy map key.
 */
package family.mesh.ui;

public final class AuthViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "family.mesh.ui.AuthViewModel";

  static AuthViewModel keepFieldType;
}
