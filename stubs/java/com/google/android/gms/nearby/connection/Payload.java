// Stand-in for Google Nearby Connections (Play services do not run here): only the members FamilyMesh calls.
package com.google.android.gms.nearby.connection;

import java.io.InputStream;

/** Either a byte array or a stream; the other accessor returns null. */
public final class Payload {
  private final byte[] bytes;
  private final Stream stream;

  private Payload(byte[] bytes, Stream stream) {
    this.bytes = bytes;
    this.stream = stream;
  }

  public static Payload fromBytes(byte[] bytes) {
    return new Payload(bytes, null);
  }

  public static Payload fromStream(InputStream inputStream) {
    return new Payload(null, new Stream(inputStream));
  }

  public byte[] asBytes() {
    return bytes;
  }

  public Stream asStream() {
    return stream;
  }

  public static final class Stream {
    private final InputStream inputStream;

    private Stream(InputStream inputStream) {
      this.inputStream = inputStream;
    }

    public InputStream asInputStream() {
      return inputStream;
    }
  }
}
