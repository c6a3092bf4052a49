/*
 * Holds one message in the form shown to the user, with an optional reply target and attachment.
 */
package family.mesh.data

import family.mesh.model.AttachmentDescriptor

data class DisplayMessage(
  val id: String,
  val senderUserId: String,
  val body: String,
  val kind: family.mesh.model.MessageKind,
  val createdAt: Long,
  val deliveryState: family.mesh.model.DeliveryState,
  val replyToId: String?,
  val isDeleted: Boolean,
  val attachment: AttachmentDescriptor?,
)
