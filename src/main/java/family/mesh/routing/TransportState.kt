/*
 * Connection states a transport publishes; the transports here start in IDLE.
 */
package family.mesh.routing

enum class TransportState {
  UNAVAILABLE,
  IDLE,
  CONNECTING,
  READY,
  DEGRADED,
}
