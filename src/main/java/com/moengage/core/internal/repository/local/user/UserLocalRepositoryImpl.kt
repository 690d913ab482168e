/*
 * Keeps per-user identity state for the SDK, split between a key-value preference store and the
 * ATTRIBUTE_CACHE table reached through dataAccessor. The device unique id is read from both the
 * preference and the device attribute table. The database copy wins and is copied back into
 * preferences, and a new random UUID is written to both when neither store has one. Cached user
 * attributes are saved by first checking whether a row exists and then updating or inserting it,
 * matched by name and attribute level. Identity maps are stored as JSON strings, and logout clears
 * a fixed set of preference keys.
 */
package com.moengage.core.internal.repository.local.user

import android.content.Context
import android.database.Cursor
import com.moengage.core.internal.model.DataTypes
import com.moengage.core.internal.model.DeviceAttribute
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.model.database.WhereClause
import com.moengage.core.internal.model.database.entity.AttributeEntity
import com.moengage.core.internal.repository.local.MarshallingHelper
import com.moengage.core.internal.storage.database.contract.ATTRIBUTE_CACHE_PROJECTION
import com.moengage.core.internal.utils.coreRepository
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.model.IntegrationPartner
import com.moengage.core.model.data.UserAttributeLevel
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class UserLocalRepositoryImpl(
    private val context: Context,
    private val dataAccessor: DataAccessor,
    private val sdkInstance: SdkInstance
) : UserLocalRepository {

    private val tag = "Core_UserLocalRepositoryImpl"

    private val marshallingHelper = MarshallingHelper(context, sdkInstance)

    private val dbAdapter = dataAccessor.dbAdapter

    /**
     * Held for the whole of getCurrentUserId, so one caller's read, generate and write steps are
     * not interleaved with another caller's on this instance.
     */
    private val userLock = Any()

    override fun getCurrentUserId(): String {
        synchronized(userLock) {
            val sharedPrefUniqueId =
                dataAccessor.preference.getString("APP_UUID", null)
            var dbUniqueId =
                coreRepository(sdkInstance, context)
                    .getDeviceAttributeByName("APP_UUID")?.attrValue

            // A new id is created here only when both stores return null; a blank string in either
            // store does not count as missing and falls through to the checks below.
            if (sharedPrefUniqueId == null && dbUniqueId == null) {
                sdkInstance.logger.log { "$tag getCurrentUserId() : Generating new unique-id" }
                dbUniqueId = generateAndSaveUniqueId()
                return dbUniqueId
            }

            // The database copy takes precedence and is written over the preference copy to keep
            // them aligned, e.g. preference "a" and database "b" returns "b" and the preference
            // becomes "b".
            if (dbUniqueId != null && dbUniqueId.isNotBlank()) {
                sdkInstance.logger.log { "$tag getCurrentUserId() : unique-id present in DB" }
                dataAccessor.preference.putString(
                    "APP_UUID",
                    dbUniqueId
                )
                return dbUniqueId
            }

            // Reached only when the database value is null or blank, so a usable preference value
            // is returned without being written back to the database.
            if (!sharedPrefUniqueId.isNullOrBlank()) {
                sdkInstance.logger.log { "$tag getCurrentUserId() : reading unique id from shared preference." }
                return sharedPrefUniqueId
            }

            // Reached when neither store holds a non-blank id, e.g. preference "" and database
            // null, so a fresh id replaces both.
            sdkInstance.logger.log { "$tag getCurrentUserId() : generating unique id from fallback, something went wrong." }
            return generateAndSaveUniqueId()
        }
    }

    /**
     * Writes the same random id to the device attribute table and the preference, so the next
     * getCurrentUserId call takes the database branch.
     */
    private fun generateAndSaveUniqueId(): String {
        val uniqueId = UUID.randomUUID().toString()
        val deviceUniqueIdAttribute = DeviceAttribute(
            "APP_UUID", uniqueId
        )
        coreRepository(sdkInstance, context).addOrUpdateDeviceAttribute(deviceUniqueIdAttribute)
        dataAccessor.preference.putString("APP_UUID", uniqueId)
        return uniqueId
    }

    /**
     * Any exception thrown while reading the database or preference is logged and turned into null
     * rather than propagated.
     */
    override fun getUserUniqueId(): String? {
        return try {
            getUserAttributeUniqueId()
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag getUserUniqueId() : " }
            null
        }
    }

    override fun storeUserAttributeUniqueId(uniqueId: String) {
        val attributeEntity = AttributeEntity(
            "USER_ATTRIBUTE_UNIQUE_ID",
            uniqueId,
            currentMillis(),
            DataTypes.STRING.toString(),
            UserAttributeLevel.PROJECT
        )
        storeUserAttributeUniqueId(attributeEntity)
    }

    /**
     * The preference copy is written before the cache row and is what getUserAttributeUniqueId
     * falls back to when no cached row is found.
     */
    override fun storeUserAttributeUniqueId(attribute: AttributeEntity) {
        dataAccessor.preference.putString(
            "user_attribute_unique_id",
            attribute.value
        )
        addOrUpdateAttribute(attribute)
    }

    /**
     * Looks up the PROJECT-level cached row first; a missing row or a null value falls back to the
     * preference string, which may itself be null.
     */
    override fun getUserAttributeUniqueId(): String? {
        return getAttributeByName(
            "USER_ATTRIBUTE_UNIQUE_ID",
            UserAttributeLevel.PROJECT
        )?.value ?: dataAccessor.preference.getString(
            "user_attribute_unique_id",
            null
        )
    }

    /**
     * Check then write: an existing row with the same name and level is updated, otherwise a new
     * row is inserted. Exceptions are only logged, so callers cannot tell whether the write
     * happened.
     */
    override fun addOrUpdateAttribute(attribute: AttributeEntity) {
        try {
            sdkInstance.logger.log { "$tag addOrUpdateAttribute() : Attribute: $attribute" }
            if (isAttributePresentInCache(attribute.name, attribute.attributeLevel)) {
                sdkInstance.logger.log { "$tag addOrUpdateAttribute() : Updating attribute" }
                val updateClause = WhereClause(
                    "name = ? AND attribute_level = ?",
                    arrayOf(attribute.name, attribute.attributeLevel.name)
                )
                dbAdapter.update(
                    "ATTRIBUTE_CACHE",
                    marshallingHelper.contentValuesFromAttribute(attribute),
                    updateClause
                )
            } else {
                sdkInstance.logger.log { "$tag addOrUpdateAttribute() : Adding attribute" }
                dbAdapter.insert(
                    "ATTRIBUTE_CACHE",
                    marshallingHelper.contentValuesFromAttribute(attribute)
                )
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag addOrUpdateAttribute() : " }
        }
    }

    /**
     * Returns true only when the query yields at least one row; a null cursor or a query exception
     * reports false, which sends addOrUpdateAttribute down the insert path.
     */
    private fun isAttributePresentInCache(
        attributeName: String,
        attributeLevel: UserAttributeLevel
    ): Boolean {
        var cursor: Cursor? = null
        var isPresent = false
        try {
            sdkInstance.logger.log { "$tag isAttributePresentInCache() : Checking if Attribute is present in cache: $attributeName" }
            val whereClause = WhereClause(
                "name = ? AND attribute_level = ?",
                arrayOf(attributeName, attributeLevel.name)
            )
            cursor = dbAdapter.query(
                "ATTRIBUTE_CACHE",
                QueryParams(ATTRIBUTE_CACHE_PROJECTION, whereClause)
            )
            // moveToFirst on a null cursor gives null, which is not equal to true, so the result
            // is false.
            isPresent = cursor?.moveToFirst() == true
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag isAttributePresentInCache() : " }
        } finally {
            cursor?.close()
        }
        return isPresent
    }

    /**
     * Only the first matching row is converted. The result is null when there is no row, the
     * cursor is null, or any step throws. The cursor is closed in finally on every path.
     */
    override fun getAttributeByName(
        attributeName: String,
        attributeLevel: UserAttributeLevel
    ): AttributeEntity? {
        var cursor: Cursor? = null
        var attributeEntity: AttributeEntity? = null
        try {
            sdkInstance.logger.log { "$tag getAttributeByName() : Attribute name: $attributeName" }
            val whereClause = WhereClause(
                "name = ? AND attribute_level = ?",
                arrayOf(attributeName, attributeLevel.name)
            )
            cursor = dbAdapter.query(
                "ATTRIBUTE_CACHE",
                QueryParams(ATTRIBUTE_CACHE_PROJECTION, whereClause)
            )
            if (cursor?.moveToFirst() == true) {
                attributeEntity = marshallingHelper.cachedAttributeFromCursor(cursor)
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag getAttributeByName() : " }
        } finally {
            cursor?.close()
        }
        return attributeEntity
    }

    override fun storeUserRegistrationState(state: Boolean) {
        dataAccessor.preference.putBoolean("user_registration_state", state)
    }

    /**
     * Defaults to false when no state has ever been stored.
     */
    override fun isUserRegistered(): Boolean {
        return dataAccessor.preference.getBoolean(
            "user_registration_state",
            false
        )
    }

    /**
     * The map is serialised to a JSON object string; getUserIdentity decodes the same key back
     * into a map.
     */
    override fun storeUserIdentity(identity: Map<String, String>) {
        dataAccessor.preference.putString(
            "core_user_identifiers",
            Json.encodeToString(identity)
        )
    }

    /**
     * A null or blank stored string gives null; otherwise the string is decoded with no try block,
     * so malformed JSON throws to the caller.
     */
    override fun getUserIdentity(): Map<String, String>? {
        val identifiers = dataAccessor.preference.getString(
            "core_user_identifiers",
            null
        )
        if (identifiers.isNullOrBlank()) return null
        return Json.decodeFromString<Map<String, String>>(identifiers)
    }

    override fun removeUserIdentity() {
        dataAccessor.preference.removeKey("core_user_identifiers")
    }

    override fun storePreviousUserIdentity(identity: Map<String, String>) {
        dataAccessor.preference.putString(
            "core_previous_user_identifiers",
            Json.encodeToString(identity)
        )
    }

    /**
     * Mirrors getUserIdentity but reads the previous-identity key, which
     * removeUserConfigurationOnLogout does not clear.
     */
    override fun getPreviousUserIdentity(): Map<String, String>? {
        val identifiers = dataAccessor.preference.getString(
            "core_previous_user_identifiers",
            null
        )
        if (identifiers.isNullOrBlank()) return null
        return Json.decodeFromString<Map<String, String>>(identifiers)
    }

    override fun removePreviousUserIdentity() {
        dataAccessor.preference.removeKey("core_previous_user_identifiers")
    }

    /**
     * Only preference entries are removed here; the previous-identity key, the registration state
     * and the database rows holding the unique ids are left in place.
     */
    override fun removeUserConfigurationOnLogout() {
        sdkInstance.logger.log { "$tag removeUserConfigurationOnLogout() : " }
        dataAccessor.preference.apply {
            removeKey("user_attribute_unique_id")
            removeKey("segment_anonymous_id")
            removeKey("APP_UUID")
            removeKey("core_partner_integration_unique_id")
            removeKey("core_user_identifiers")
        }
    }

    override fun storePartnerIntegrationUniqueId(
        partner: IntegrationPartner,
        id: String
    ) {
        // Each partner has its own preference key, and both keys are among those cleared on
        // logout.
        when (partner) {
            IntegrationPartner.SEGMENT ->
                dataAccessor.preference.putString("segment_anonymous_id", id)
            IntegrationPartner.M_PARTICLE ->
                dataAccessor.preference.putString(
                    "core_partner_integration_unique_id",
                    id
                )
        }
    }

    override fun getPartnerIntegrationUniqueId(partner: IntegrationPartner): String? {
        return when (partner) {
            IntegrationPartner.SEGMENT ->
                dataAccessor.preference.getString("segment_anonymous_id", null)
            IntegrationPartner.M_PARTICLE ->
                dataAccessor.preference.getString(
                    "core_partner_integration_unique_id",
                    null
                )
        }
    }
}
