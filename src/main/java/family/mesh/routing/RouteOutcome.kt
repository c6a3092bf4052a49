/*
 * Records whether a send was accepted, on which route, and why.
 */
package family.mesh.routing

import family.mesh.model.RouteKind

data class RouteOutcome(
  val accepted: Boolean,
  val route: RouteKind,
  val detail: String,
)
