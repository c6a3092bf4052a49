/*
 * Declares a single method that injects dependencies into a given WalkieTalkieService.
 */
package family.mesh.voice;

public interface WalkieTalkieService_GeneratedInjector {
  void injectWalkieTalkieService(WalkieTalkieService unsafeCastedService);
}
