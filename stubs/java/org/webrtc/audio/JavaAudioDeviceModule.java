// Stand-in for the org.webrtc library (no native WebRTC runs on this JVM): only the members FamilyMesh calls.
package org.webrtc.audio;

import android.content.Context;

/** Opens no audio device: muting changes nothing and no microphone samples are ever delivered. */
public class JavaAudioDeviceModule implements AudioDeviceModule {
  public interface SamplesReadyCallback {
    void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
  }

  public static class AudioSamples {
    private final byte[] data = new byte[0];

    public byte[] getData() {
      return data;
    }
  }

  public static class Builder {
    private Builder() {
    }

    public Builder setUseHardwareAcousticEchoCanceler(boolean enable) {
      return this;
    }

    public Builder setUseHardwareNoiseSuppressor(boolean enable) {
      return this;
    }

    public Builder setSamplesReadyCallback(SamplesReadyCallback callback) {
      return this;
    }

    public AudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule();
    }
  }

  private JavaAudioDeviceModule() {
  }

  public static Builder builder(Context context) {
    return new Builder();
  }

  @Override
  public void setSpeakerMute(boolean mute) {
  }

  @Override
  public void setMicrophoneMute(boolean mute) {
  }
}
