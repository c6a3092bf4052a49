// Stand-in for the org.webrtc library (no native WebRTC runs on this JVM): only the members FamilyMesh calls.
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.AudioDeviceModule;

/** Creates peer connections that pair with others in this process, and inert sources and tracks. */
public class PeerConnectionFactory {
  public static class InitializationOptions {
    private InitializationOptions() {
    }

    public static Builder builder(Context context) {
      return new Builder();
    }

    public static class Builder {
      private Builder() {
      }

      public Builder setEnableInternalTracer(boolean enable) {
        return this;
      }

      public Builder setFieldTrials(String fieldTrials) {
        return this;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  public static class Builder {
    private Builder() {
    }

    public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
      return this;
    }

    public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory encoderFactory) {
      return this;
    }

    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory decoderFactory) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      return new PeerConnectionFactory();
    }
  }

  private PeerConnectionFactory() {
  }

  /**
   * Does nothing in this stub, whereas the library's initialize loads and sets up the native
   * WebRTC code before any factory is built.
   */
  public static void initialize(InitializationOptions options) {
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The configuration is ignored here, while the library uses it for ICE servers and other
   * connection settings.
   */
  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration,
      PeerConnection.Observer observer) {
    return new PeerConnection(observer);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack(id);
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    return new VideoTrack(id);
  }
}
