/*
 * Names MainViewModel as a string for its lazy map key.
 */
package family.mesh.ui;

public final class MainViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "family.mesh.ui.MainViewModel";

  static MainViewModel keepFieldType;
}
