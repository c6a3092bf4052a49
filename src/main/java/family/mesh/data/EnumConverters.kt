/*
 * Lets Room store the three model enums as text columns, converting each by its constant name in
 * both directions.
 */
package family.mesh.data

import androidx.room.TypeConverter

class EnumConverters {
  /**
   * valueOf throws IllegalArgumentException when the stored text matches no constant, such as a
   * renamed one.
   */
  @TypeConverter
  fun messageKind(value: String): family.mesh.model.MessageKind = family.mesh.model.MessageKind.valueOf(value)

  @TypeConverter
  fun messageKind(value: family.mesh.model.MessageKind): String = value.name

  @TypeConverter
  fun deliveryState(value: String): family.mesh.model.DeliveryState = family.mesh.model.DeliveryState.valueOf(value)

  @TypeConverter
  fun deliveryState(value: family.mesh.model.DeliveryState): String = value.name

  @TypeConverter
  fun routeKind(value: String): family.mesh.model.RouteKind = family.mesh.model.RouteKind.valueOf(value)

  @TypeConverter
  fun routeKind(value: family.mesh.model.RouteKind): String = value.name
}
