/*
 * Send outcome from one transport: an acceptance flag and a readable detail message.
 */
package family.mesh.routing

data class TransportResult(
  val accepted: Boolean,
  val detail: String,
)
