/*
 * Builds OpusStreamCodec objects for Dagger from a Context provider. create keeps the provider,
 * and each get call reads a Context and constructs a new codec with it through newInstance.
 */
package family.mesh.voice;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OpusStreamCodec_Factory implements Factory<OpusStreamCodec> {
  private final Provider<Context> contextProvider;

  private OpusStreamCodec_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public OpusStreamCodec get() {
    return newInstance(contextProvider.get());
  }

  public static OpusStreamCodec_Factory create(Provider<Context> contextProvider) {
    return new OpusStreamCodec_Factory(contextProvider);
  }

  public static OpusStreamCodec newInstance(Context context) {
    return new OpusStreamCodec(context);
  }
}
