/*
 * Builds VoiceMessageRecorder objects for Dagger from a Context provider and an OpusStreamCodec
 * provider. create stores both; each get call reads the context and then the codec, and constructs
 * a new recorder through newInstance.
 */
package family.mesh.voice;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class VoiceMessageRecorder_Factory implements Factory<VoiceMessageRecorder> {
  private final Provider<Context> contextProvider;

  private final Provider<OpusStreamCodec> codecProvider;

  private VoiceMessageRecorder_Factory(Provider<Context> contextProvider,
      Provider<OpusStreamCodec> codecProvider) {
    this.contextProvider = contextProvider;
    this.codecProvider = codecProvider;
  }

  @Override
  public VoiceMessageRecorder get() {
    // Whether recorders share one codec depends on the codec provider passed to create, not on
    // this class.
    return newInstance(contextProvider.get(), codecProvider.get());
  }

  public static VoiceMessageRecorder_Factory create(Provider<Context> contextProvider,
      Provider<OpusStreamCodec> codecProvider) {
    return new VoiceMessageRecorder_Factory(contextProvider, codecProvider);
  }

  public static VoiceMessageRecorder newInstance(Context context, OpusStreamCodec codec) {
    return new VoiceMessageRecorder(context, codec);
  }
}
