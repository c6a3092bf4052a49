// Stand-in for the org.webrtc library (no native WebRTC runs on this JVM): only the members FamilyMesh calls.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One end of a channel between two paired peer connections of this process. Messages sent while
 * OPEN reach the other end's observer on the signaling thread, in order; messages that arrive
 * before an observer is registered are held for it.
 */
public class DataChannel {
  public static class Init {
    public boolean ordered = true;
  }

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);

    void onStateChange();

    void onMessage(Buffer buffer);
  }

  public enum State { CONNECTING, OPEN, CLOSED }

  private final String label;
  private final List<Buffer> held = new ArrayList<>();
  private volatile State state = State.CONNECTING;
  private Observer observer;
  // The other end; set on the signaling thread when the two connections pair.
  volatile DataChannel remote;

  DataChannel(String label) {
    this.label = label;
  }

  public String label() {
    return label;
  }

  public State state() {
    return state;
  }

  public void registerObserver(Observer observer) {
    synchronized (this) {
      this.observer = observer;
    }
    PeerConnection.post(() -> deliver(null));
  }

  public synchronized void unregisterObserver() {
    observer = null;
  }

  public boolean send(Buffer buffer) {
    DataChannel target = remote;
    if (state != State.OPEN || target == null) return false;
    ByteBuffer source = buffer.data.duplicate();
    byte[] copy = new byte[source.remaining()];
    source.get(copy);
    Buffer sent = new Buffer(ByteBuffer.wrap(copy), buffer.binary);
    PeerConnection.post(() -> target.deliver(sent));
    return true;
  }

  /** Closes both ends. */
  public void close() {
    PeerConnection.post(() -> {
      DataChannel target = remote;
      setState(State.CLOSED);
      if (target != null) target.setState(State.CLOSED);
    });
  }

  public void dispose() {
    close();
  }

  // Runs on the signaling thread.
  void setState(State next) {
    if (state == next || state == State.CLOSED) return;
    state = next;
    Observer current;
    synchronized (this) {
      current = observer;
    }
    if (current != null) current.onStateChange();
  }

  // Runs on the signaling thread; a null buffer only hands on what was held.
  private void deliver(Buffer buffer) {
    if (state != State.OPEN) return;
    Observer current;
    List<Buffer> ready;
    synchronized (this) {
      if (buffer != null) held.add(buffer);
      current = observer;
      if (current == null) return;
      ready = new ArrayList<>(held);
      held.clear();
    }
    for (Buffer each : ready) current.onMessage(each);
  }
}
