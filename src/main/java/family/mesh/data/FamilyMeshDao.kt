/*
 * Room data access over conversations, messages, an outbox queue, device keys, seen envelope ids
 * and route attempts. Lookups are one-shot suspend calls, while the observe methods return Flows
 * that emit again whenever their tables change. Outbox rows move through DeliveryState values.
 * readyOutbox picks rows that are due and not yet DELIVERED or SEEN. outboxAwaitingStatus picks
 * in-flight rows that are due for a status check, and updateOutboxState and scheduleOutboxStatus
 * push nextAttemptAt forward between rounds. enqueue writes a conversation, a message and an
 * outbox row together.
 */
package family.mesh.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import family.mesh.model.DeliveryState
import kotlinx.coroutines.flow.Flow

@Dao
interface FamilyMeshDao {
    /**
     * Most recently updated first; incrementUnread bumps updatedAt, so a conversation with a new
     * incoming message moves to the top.
     */
    @Query("SELECT * FROM conversations ORDER BY updatedAt DESC")
    fun observeConversations(): Flow<List<ConversationEntity>>

    @Query("SELECT * FROM conversations WHERE id = :id")
    suspend fun conversation(id: String): ConversationEntity?

    @Query("SELECT familyId FROM conversations ORDER BY updatedAt DESC LIMIT 1")
    suspend fun recentConversationFamilyId(): String?

    @Query("SELECT * FROM messages WHERE conversationId = :conversationId ORDER BY createdAt ASC")
    fun observeMessages(conversationId: String): Flow<List<MessageEntity>>

    @Query("SELECT * FROM messages WHERE id = :id LIMIT 1")
    suspend fun message(id: String): MessageEntity?

    @Query("SELECT * FROM outbox ORDER BY createdAt DESC LIMIT 100")
    fun observeOutbox(): Flow<List<OutboxEntity>>

    @Query("SELECT * FROM outbox WHERE id = :id LIMIT 1")
    suspend fun outbox(id: String): OutboxEntity?

    @Query("SELECT * FROM outbox WHERE state != 'DELIVERED' AND state != 'SEEN' AND nextAttemptAt <= :now ORDER BY createdAt ASC LIMIT :limit")
    suspend fun readyOutbox(now: Long, limit: Int = 50): List<OutboxEntity>

    /**
     * Only the three in-flight states qualify, earliest due first. With now = 1000, a LAN_SENDING
     * row due at 900 is returned and one due at 1200 is not.
     */
    @Query("SELECT * FROM outbox WHERE state IN ('BLE_WRITING', 'LAN_SENDING', 'INTERNET_SENDING') AND nextAttemptAt <= :now ORDER BY nextAttemptAt ASC LIMIT :limit")
    suspend fun outboxAwaitingStatus(now: Long, limit: Int = 5): List<OutboxEntity>

    /**
     * Gives null when the outbox is empty.
     */
    @Query("SELECT familyId FROM outbox ORDER BY createdAt DESC LIMIT 1")
    suspend fun recentOutboxFamilyId(): String?

    @Query("SELECT * FROM device_keys WHERE userId = :userId AND revokedAt IS NULL")
    suspend fun activeDevicesForUser(userId: String): List<DeviceKeyEntity>

    /**
     * Revoked keys are excluded; deviceKey below returns a row whether revoked or not.
     */
    @Query("SELECT * FROM device_keys WHERE deviceId = :deviceId AND revokedAt IS NULL LIMIT 1")
    suspend fun activeDeviceKey(deviceId: String): DeviceKeyEntity?

    @Query("SELECT * FROM device_keys WHERE deviceId = :deviceId LIMIT 1")
    suspend fun deviceKey(deviceId: String): DeviceKeyEntity?

    @Query("SELECT * FROM device_keys WHERE revokedAt IS NULL ORDER BY displayName ASC")
    suspend fun activeDeviceKeys(): List<DeviceKeyEntity>

    /**
     * SQLite exists yields 0 or 1, which Room maps to the Boolean.
     */
    @Query("SELECT exists (SELECT 1 FROM seen_envelope_ids WHERE envelopeId = :id)")
    suspend fun wasSeen(id: String): Boolean

    /**
     * Upsert updates an existing row in place. A REPLACE insert would delete the old row first,
     * and the CASCADE key on messages would then delete that conversation's messages.
     */
    @Upsert
    suspend fun upsertConversation(value: ConversationEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMessage(value: MessageEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertOutbox(value: OutboxEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertDeviceKey(value: DeviceKeyEntity)

    /**
     * Returns the new rowid, or -1 when the envelope id is already stored, so one call both
     * records and detects a duplicate.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun markSeen(value: SeenEnvelopeEntity): Long

    /**
     * The conversation is written first because the messages foreign key needs its parent row; the
     * transaction commits all three rows or none.
     */
    @Transaction
    suspend fun enqueue(
        message: MessageEntity,
        conversation: ConversationEntity,
        outbox: OutboxEntity,
    ) {
        upsertConversation(conversation)
        upsertMessage(message)
        upsertOutbox(outbox)
    }

    @Query("UPDATE messages SET deliveryState = :state WHERE id = :messageId")
    suspend fun updateMessageState(messageId: String, state: DeliveryState)

    /**
     * lastError is overwritten on every call, so passing null clears it.
     */
    @Query("UPDATE outbox SET state = :state, lastError = :error, nextAttemptAt = :nextAttemptAt WHERE id = :id")
    suspend fun updateOutboxState(id: String, state: DeliveryState, error: String?, nextAttemptAt: Long)

    /**
     * With now = 1000 and futureCutoff = 5000, an in-flight row due at 9000 is reset to 1000,
     * while one due at 3000 is left alone.
     */
    @Query("UPDATE outbox SET nextAttemptAt = :now WHERE state IN ('BLE_WRITING', 'LAN_SENDING', 'INTERNET_SENDING') AND nextAttemptAt > :futureCutoff")
    suspend fun reactivateDeferredStatusChecks(now: Long, futureCutoff: Long)

    /**
     * Unlike updateOutboxState, this keeps lastError as it is.
     */
    @Query("UPDATE outbox SET state = :state, nextAttemptAt = :nextAttemptAt WHERE id = :id")
    suspend fun scheduleOutboxStatus(id: String, state: DeliveryState, nextAttemptAt: Long)

    @Query("DELETE FROM outbox WHERE id = :id")
    suspend fun removeOutbox(id: String)

    @Insert
    suspend fun addRouteAttempt(value: RouteAttemptEntity)

    @Query("SELECT * FROM route_attempts WHERE messageId = :id ORDER BY startedAt DESC")
    fun observeRouteAttempts(id: String): Flow<List<RouteAttemptEntity>>

    @Query("SELECT * FROM route_attempts ORDER BY startedAt DESC LIMIT 200")
    fun observeRecentRouteAttempts(): Flow<List<RouteAttemptEntity>>

    /**
     * The comparison is strict, so a row expiring exactly at now survives.
     */
    @Query("DELETE FROM seen_envelope_ids WHERE expiresAt < :now")
    suspend fun deleteExpiredSeen(now: Long)

    /**
     * Removes Expired rows and rows whose expiry has passed.
     */
    @Query("DELETE FROM outbox WHERE state = 'EXPIRED' OR expiresAt < :now")
    suspend fun deleteExpiredOutbox(now: Long)

    /**
     * Only the messages go; the conversation row stays.
     */
    @Query("DELETE FROM messages WHERE conversationId = :conversationId")
    suspend fun clearConversationMessages(conversationId: String)

    /**
     * The CASCADE foreign key on messages removes this conversation's messages too.
     */
    @Query("DELETE FROM conversations WHERE id = :conversationId")
    suspend fun deleteConversation(conversationId: String)

    /**
     * Applies whether or not the key is revoked, and a later call overwrites the earlier time.
     */
    @Query("UPDATE device_keys SET trustedAt = :at WHERE deviceId = :deviceId")
    suspend fun trustDevice(deviceId: String, at: Long)

    @Query("UPDATE device_keys SET displayName = :displayName WHERE deviceId = :deviceId")
    suspend fun updateDeviceDisplayName(deviceId: String, displayName: String)

    @Query("UPDATE conversations SET unreadCount = unreadCount + 1, updatedAt = :at WHERE id = :conversationId")
    suspend fun incrementUnread(conversationId: String, at: Long)

    /**
     * updatedAt is left unchanged, so reading a conversation does not reorder the list.
     */
    @Query("UPDATE conversations SET unreadCount = 0 WHERE id = :conversationId")
    suspend fun markConversationRead(conversationId: String)

    /**
     * Soft delete: the row stays, its body becomes the caller's tombstone bytes, and editedAt
     * records the deletion time.
     */
    @Query("UPDATE messages SET isDeleted = 1, encryptedLocalBody = :tombstone, deliveryState = 'DELETED', editedAt = :at WHERE id = :messageId")
    suspend fun deleteMessage(messageId: String, tombstone: ByteArray, at: Long)

    /**
     * deliveryState is left unchanged.
     */
    @Query("UPDATE messages SET encryptedLocalBody = :body, editedAt = :at WHERE id = :messageId")
    suspend fun editMessage(messageId: String, body: ByteArray, at: Long)
}
