/*
 * Json builder setup that makes decoding skip unknown keys instead of failing.
 */
package family.mesh

import kotlinx.serialization.json.JsonBuilder

internal object IgnoreUnknownKeysConfig : (JsonBuilder) -> Unit {
    override fun invoke(json: JsonBuilder) {
        json.ignoreUnknownKeys = true
    }
}
