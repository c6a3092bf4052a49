/*
 * Lets a component inject dependencies into a given MainActivity instance.
 */
package family.mesh;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
