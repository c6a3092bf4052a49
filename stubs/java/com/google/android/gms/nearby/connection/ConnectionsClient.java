// Stand-in for Google Nearby Connections (Play services do not run here): only the members FamilyMesh calls.
package com.google.android.gms.nearby.connection;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One endpoint of an in-process medium shared by every client of this process. Clients that
 * advertise and discover the same service id find each other; a requested
 * connection shows both sides the same authentication digits and opens once both accept; bytes and
 * streams then pass between them. Calls answer with Tasks of play-services-tasks; callbacks run on
 * the main looper.
 */
public final class ConnectionsClient {
  private static final int STATUS_ALREADY_ADVERTISING = 8001;
  private static final int STATUS_ALREADY_DISCOVERING = 8002;
  private static final int STATUS_ALREADY_CONNECTED_TO_ENDPOINT = 8003;
  private static final int STATUS_CONNECTION_REJECTED = 8004;
  private static final int STATUS_ENDPOINT_UNKNOWN = 8011;
  private static final int STATUS_ENDPOINT_IO_ERROR = 8012;

  private static final Object LOCK = new Object();
  private static final List<ConnectionsClient> CLIENTS = new ArrayList<>();
  private static final SecureRandom RANDOM = new SecureRandom();

  private final Handler main = new Handler(Looper.getMainLooper());
  private final String endpointId;
  private final Map<String, Link> links = new HashMap<>();
  private String advertisedName;
  private String advertisedServiceId;
  private ConnectionLifecycleCallback advertisingCallback;
  private String discoveredServiceId;
  private EndpointDiscoveryCallback discoveryCallback;

  public ConnectionsClient() {
    synchronized (LOCK) {
      String id;
      do {
        id = String.format(Locale.ROOT, "%04X", RANDOM.nextInt(0x10000));
      } while (find(id) != null);
      endpointId = id;
      CLIENTS.add(this);
    }
  }

  /**
   * The options argument, and with it the Strategy inside it, is ignored here. Endpoints match by
   * service id alone, whereas the library also requires advertiser and discoverer to use the same
   * strategy.
   */
  public Task<Void> startAdvertising(
      String name, String serviceId, ConnectionLifecycleCallback callback, AdvertisingOptions options) {
    synchronized (LOCK) {
      if (advertisingCallback != null) return failure(STATUS_ALREADY_ADVERTISING, "Already advertising");
      advertisedName = name;
      advertisedServiceId = serviceId;
      advertisingCallback = callback;
      for (ConnectionsClient other : CLIENTS) {
        if (other != this && other.discovers(serviceId)) {
          EndpointDiscoveryCallback found = other.discoveryCallback;
          other.post(() -> found.onEndpointFound(endpointId, new DiscoveredEndpointInfo(name)));
        }
      }
    }
    return Tasks.forResult(null);
  }

  public void stopAdvertising() {
    synchronized (LOCK) {
      if (advertisingCallback == null) return;
      for (ConnectionsClient other : CLIENTS) {
        if (other != this && other.discovers(advertisedServiceId)) {
          EndpointDiscoveryCallback lost = other.discoveryCallback;
          other.post(() -> lost.onEndpointLost(endpointId));
        }
      }
      advertisingCallback = null;
      advertisedName = null;
      advertisedServiceId = null;
    }
  }

  /**
   * As with advertising, the DiscoveryOptions argument is ignored, so a strategy mismatch never
   * keeps endpoints apart in this stub.
   */
  public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
    synchronized (LOCK) {
      if (discoveryCallback != null) return failure(STATUS_ALREADY_DISCOVERING, "Already discovering");
      discoveredServiceId = serviceId;
      discoveryCallback = callback;
      for (ConnectionsClient other : CLIENTS) {
        if (other != this && other.advertises(serviceId)) {
          String otherId = other.endpointId;
          String otherName = other.advertisedName;
          post(() -> callback.onEndpointFound(otherId, new DiscoveredEndpointInfo(otherName)));
        }
      }
    }
    return Tasks.forResult(null);
  }

  public void stopDiscovery() {
    synchronized (LOCK) {
      discoveryCallback = null;
      discoveredServiceId = null;
    }
  }

  public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
    synchronized (LOCK) {
      ConnectionsClient remote = find(endpointId);
      if (remote == null || remote == this || remote.advertisingCallback == null) {
        return failure(STATUS_ENDPOINT_UNKNOWN, "Endpoint " + endpointId + " is not advertising");
      }
      Link existing = links.get(endpointId);
      if (existing != null) {
        // Requests that cross each other make one connection, as both sides then see it once.
        if (!existing.connected && existing.requester == remote) return Tasks.forResult(null);
        return failure(STATUS_ALREADY_CONNECTED_TO_ENDPOINT, "Already connected to " + endpointId);
      }
      String digits = String.format(Locale.ROOT, "%04d", RANDOM.nextInt(10_000));
      Link link = new Link(this, callback, remote, remote.advertisingCallback);
      links.put(endpointId, link);
      remote.links.put(this.endpointId, link);
      String remoteName = remote.advertisedName;
      ConnectionLifecycleCallback remoteCallback = remote.advertisingCallback;
      post(() -> callback.onConnectionInitiated(endpointId, new ConnectionInfo(remoteName, digits)));
      remote.post(() -> remoteCallback.onConnectionInitiated(this.endpointId, new ConnectionInfo(name, digits)));
    }
    return Tasks.forResult(null);
  }

  public Task<Void> acceptConnection(String endpointId, PayloadCallback payloadCallback) {
    synchronized (LOCK) {
      Link link = links.get(endpointId);
      if (link == null) return failure(STATUS_ENDPOINT_UNKNOWN, "No connection with " + endpointId);
      if (link.connected) return failure(STATUS_ALREADY_CONNECTED_TO_ENDPOINT, "Already connected to " + endpointId);
      if (link.requester == this) link.requesterPayloads = payloadCallback;
      else link.advertiserPayloads = payloadCallback;
      if (link.requesterPayloads != null && link.advertiserPayloads != null) {
        link.connected = true;
        link.report(new Status(0));
      }
    }
    return Tasks.forResult(null);
  }

  public Task<Void> rejectConnection(String endpointId) {
    synchronized (LOCK) {
      Link link = links.get(endpointId);
      if (link == null) return failure(STATUS_ENDPOINT_UNKNOWN, "No connection with " + endpointId);
      if (link.connected) return failure(STATUS_ALREADY_CONNECTED_TO_ENDPOINT, "Already connected to " + endpointId);
      link.drop();
      link.report(new Status(STATUS_CONNECTION_REJECTED, "Connection rejected"));
    }
    return Tasks.forResult(null);
  }

  public void stopAllEndpoints() {
    synchronized (LOCK) {
      for (Link link : new ArrayList<>(links.values())) {
        link.drop();
        ConnectionsClient other = link.other(this);
        ConnectionLifecycleCallback callback = link.callbackOf(other);
        if (link.connected) {
          other.post(() -> callback.onDisconnected(endpointId));
        } else {
          ConnectionResolution lost = new ConnectionResolution(new Status(STATUS_ENDPOINT_IO_ERROR, "Endpoint went away"));
          other.post(() -> callback.onConnectionResult(endpointId, lost));
        }
      }
    }
  }

  public Task<Void> sendPayload(String endpointId, Payload payload) {
    return sendPayload(Collections.singletonList(endpointId), payload);
  }

  public Task<Void> sendPayload(List<String> endpointIds, Payload payload) {
    synchronized (LOCK) {
      List<Link> targets = new ArrayList<>();
      for (String id : endpointIds) {
        Link link = links.get(id);
        if (link == null || !link.connected) return failure(STATUS_ENDPOINT_UNKNOWN, "Not connected to " + id);
        targets.add(link);
      }
      List<PipedOutputStream> pipes = new ArrayList<>();
      for (Link link : targets) {
        ConnectionsClient receiver = link.other(this);
        PayloadCallback callback = link.payloadsOf(receiver);
        Payload delivered;
        // The library limits BYTES payloads to ConnectionsClient.MAX_BYTES_DATA_SIZE (32768
        // bytes). This stub has no such check and copies an array of any length to each receiver.
        if (payload.asBytes() != null) {
          delivered = Payload.fromBytes(payload.asBytes().clone());
        } else {
          PipedInputStream input = new PipedInputStream(64 * 1024);
          try {
            pipes.add(new PipedOutputStream(input));
          } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
          }
          delivered = Payload.fromStream(input);
        }
        receiver.post(() -> callback.onPayloadReceived(endpointId, delivered));
      }
      if (!pipes.isEmpty()) pump(payload.asStream().asInputStream(), pipes);
    }
    return Tasks.forResult(null);
  }

  /** Copies the sender's stream to every receiver's pipe on its own thread, then closes them all. */
  private static void pump(InputStream source, List<PipedOutputStream> pipes) {
    Thread thread = new Thread(() -> {
      byte[] buffer = new byte[8 * 1024];
      try (InputStream in = source) {
        int read;
        while ((read = in.read(buffer)) != -1) {
          for (OutputStream pipe : pipes) pipe.write(buffer, 0, read);
        }
      } catch (IOException ignored) {
        // A receiver that stopped reading, or a sender stream that failed, ends the transfer.
      } finally {
        for (OutputStream pipe : pipes) {
          try {
            pipe.close();
          } catch (IOException ignored) {
            // Already closed by the receiver.
          }
        }
      }
    }, "nearby-stream");
    thread.setDaemon(true);
    thread.start();
  }

  private boolean advertises(String serviceId) {
    return advertisingCallback != null && serviceId.equals(advertisedServiceId);
  }

  private boolean discovers(String serviceId) {
    return discoveryCallback != null && serviceId.equals(discoveredServiceId);
  }

  private void post(Runnable callback) {
    main.post(callback);
  }

  private static ConnectionsClient find(String endpointId) {
    for (ConnectionsClient client : CLIENTS) {
      if (client.endpointId.equals(endpointId)) return client;
    }
    return null;
  }

  private static Task<Void> failure(int code, String message) {
    return Tasks.forException(new ApiException(new Status(code, message)));
  }

  /** One connection, shared by its two sides; a side has accepted once its payload callback is set. */
  private static final class Link {
    final ConnectionsClient requester;
    final ConnectionLifecycleCallback requesterCallback;
    final ConnectionsClient advertiser;
    final ConnectionLifecycleCallback advertiserCallback;
    PayloadCallback requesterPayloads;
    PayloadCallback advertiserPayloads;
    boolean connected;

    Link(ConnectionsClient requester, ConnectionLifecycleCallback requesterCallback,
        ConnectionsClient advertiser, ConnectionLifecycleCallback advertiserCallback) {
      this.requester = requester;
      this.requesterCallback = requesterCallback;
      this.advertiser = advertiser;
      this.advertiserCallback = advertiserCallback;
    }

    ConnectionsClient other(ConnectionsClient side) {
      return side == requester ? advertiser : requester;
    }

    ConnectionLifecycleCallback callbackOf(ConnectionsClient side) {
      return side == requester ? requesterCallback : advertiserCallback;
    }

    PayloadCallback payloadsOf(ConnectionsClient side) {
      return side == requester ? requesterPayloads : advertiserPayloads;
    }

    void drop() {
      requester.links.remove(advertiser.endpointId);
      advertiser.links.remove(requester.endpointId);
    }

    /** Tells both sides how the connection was resolved. */
    void report(Status status) {
      ConnectionResolution resolution = new ConnectionResolution(status);
      requester.post(() -> requesterCallback.onConnectionResult(advertiser.endpointId, resolution));
      advertiser.post(() -> advertiserCallback.onConnectionResult(requester.endpointId, resolution));
    }
  }
}
