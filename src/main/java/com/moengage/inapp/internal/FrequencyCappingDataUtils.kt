package com.moengage.inapp.internal

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.internal.utils.defaultJsonSerializer
import com.moengage.inapp.internal.model.enums.UserFrequencyCappingActivitySyncType
import com.moengage.inapp.internal.model.frequencycapping.BaseFrequencyCapRule
import com.moengage.inapp.internal.model.frequencycapping.DeviceLevelFrequencyData
import com.moengage.inapp.internal.model.frequencycapping.FrequencyCapSettings
import com.moengage.inapp.internal.model.frequencycapping.FrequencyData
import com.moengage.inapp.internal.model.frequencycapping.FrequencyDataStatsType
import com.moengage.inapp.internal.model.frequencycapping.plus
import com.moengage.inapp.internal.work.UserActivityFrequencyDataSyncWork
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private const val TAG = "InApp_10.0.0_FrequencyCappingDataUtils"

private const val FC_DATE_FORMAT_PATTERN = "ddMMyy"

private val updateAndSyncDeviceLevelFrequencyDataLock = Any()

/**
 * Updates the locally stored device level frequency data based on the information received in the
 * grid-payload.
 */
internal fun storeDeviceLevelFrequencyDataOnPayloadFetch(
    context: Context,
    sdkInstance: SdkInstance,
    payload: JsonObject,
    templateFetchTime: Long
) {
    try {
        val frequencyDataFromPayload = payload["frequency_data"]?.jsonObject
        // A missing or empty "frequency_data" leaves the stored data untouched.
        if (frequencyDataFromPayload.isNullOrEmpty()) {
            return
        }
        val repository = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)

        // Without frequency capping settings nothing is stored from the payload.
        if (repository.getFrequencyCappingSettings() == null) {
            return
        }

        val currentDeviceLevelData = repository.fetchStoredFrequencyCappingDeviceLevelData()
        sdkInstance.logger.log {
            "$TAG storeDeviceLevelFrequencyDataOnPayloadFetch(): " +
                "templateFetchTime:$templateFetchTime lastUpdatedData: $currentDeviceLevelData"
        }

        // The check is strict, so on equal times the payload data is stored. Stored time is the
        // payload's fetch time (see the store below), so an equal time means no local update
        // happened since that fetch.
        if (currentDeviceLevelData != null && currentDeviceLevelData.lastUpdateTime > templateFetchTime) {
            // The local FC data was updated after this payload was fetched, keep the stored data.
            sdkInstance.logger.log {
                "$TAG storeDeviceLevelFrequencyDataOnPayloadFetch(): frequency data is " +
                    "outdated. Not updating"
            }
            return
        }

        val deviceFrequencyDataFromPayload = defaultJsonSerializer
            .decodeFromJsonElement<Map<String, Map<String, FrequencyData>>>(frequencyDataFromPayload)

        val filteredDeviceFrequencyData = updateDeviceLevelFrequencyDataOnPayloadFetch(
            context,
            sdkInstance,
            currentDeviceLevelData,
            deviceFrequencyDataFromPayload
        )

        sdkInstance.logger.log {
            "$TAG storeDeviceLevelFrequencyDataOnPayloadFetch(): " +
                "updatedData $filteredDeviceFrequencyData"
        }

        // Only the current user's entry comes from local storage. Every other user's entry is
        // taken from the payload as is, and local entries for users missing from the payload are
        // dropped.
        repository.storeFrequencyCappingDeviceLevelData(
            DeviceLevelFrequencyData(
                templateFetchTime,
                filteredDeviceFrequencyData
            )
        )
    } catch (e: Throwable) {
        // Decoding errors end here, and the stored data stays as it was.
        sdkInstance.logger.log(
            1,
            e
        ) { "$TAG storeDeviceLevelFrequencyDataOnPayloadFetch(): " }
    }
}

/**
 * Returns the stored frequency data aggregated per [FrequencyDataStatsType]: the last hour, one
 * entry per day for the last seven days and the last session stats.
 */
internal fun getFrequencyDataStats(
    context: Context,
    sdkInstance: SdkInstance
): Map<FrequencyDataStatsType, FrequencyData> {
    val repository = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)
    val deviceLevelFrequencyData = repository.fetchStoredFrequencyCappingDeviceLevelData()
    val sessionFcStats = repository.getSessionFrequencyCappingStats()
    return getFrequencyDataStats(deviceLevelFrequencyData, sessionFcStats)
}

internal fun getFrequencyDataStats(
    deviceLevelFrequencyData: DeviceLevelFrequencyData?,
    sessionFcStats: FrequencyData
): Map<FrequencyDataStatsType, FrequencyData> {
    // Empty device data is treated the same as no data.
    if (deviceLevelFrequencyData == null || deviceLevelFrequencyData.deviceFrequency.isEmpty()) {
        Logger.print {
            "$TAG getFrequencyDataStats(): Device level frequency data is null"
        }
        // With no device data, even the session stats are not returned. Every type, LAST_SESSION
        // included, maps to an empty FrequencyData.
        return FrequencyDataStatsType.entries
            .associateWith { FrequencyData() }
    }

    val frequencyDataStatsMap: MutableMap<FrequencyDataStatsType, FrequencyData> =
        LinkedHashMap()

    // SimpleDateFormat is not thread-safe, so a new one is made per call. The pattern and locale
    // must match getDateInFCFormat, or stored keys will not parse.
    val dateFormat = SimpleDateFormat(FC_DATE_FORMAT_PATTERN, Locale.getDefault())
    val today = Date(currentMillis())

    val deviceFrequencyDataMap = deviceLevelFrequencyData.deviceFrequency

    // Iterate over all the data we have and map it to the corresponding type of stat. Several
    // entries can map to the same stat type; they are collapsed by adding the data models.
    for ((dateOrTimeFrame, frequencyData) in deviceFrequencyDataMap.values.flatMap { it.entries }) {
        if (dateOrTimeFrame == "LH") {
            frequencyDataStatsMap[FrequencyDataStatsType.LAST_HOUR] =
                (
                    frequencyDataStatsMap[FrequencyDataStatsType.LAST_HOUR]
                        ?: FrequencyData()
                ) + frequencyData
        } else {
            val date: Date? = runCatching {
                // A key that does not parse as ddMMyy is skipped, not treated as an error.
                dateFormat.parse(dateOrTimeFrame)
            }.getOrNull()
            if (date == null) {
                continue
            }

            // Both dates are cut to midnight first, so a day difference is 0 for today and 1 for
            // yesterday. Future keys give a negative value and keys older than 6 days fall outside
            // 0..6, so both are dropped.
            val dayDifference = getDaysBetween(date, today)
            if (dayDifference in 0..6) {
                // The day difference is used as the index of the stat type.
                val frequencyStatType = FrequencyDataStatsType.entries
                    .getOrNull(dayDifference)

                if (frequencyStatType != null) {
                    frequencyDataStatsMap[frequencyStatType] =
                        (
                            frequencyDataStatsMap[frequencyStatType]
                                ?: FrequencyData()
                            ) + frequencyData
                }
            }
        }
    }

    // LAST_SESSION always comes from the session stats and replaces anything a day index may have
    // put there.
    frequencyDataStatsMap[FrequencyDataStatsType.LAST_SESSION] = sessionFcStats
    // Stat types without any data get empty values.
    FrequencyDataStatsType.entries.forEach { type ->
        if (frequencyDataStatsMap.containsKey(type).not()) {
            frequencyDataStatsMap[type] = FrequencyData()
        }
    }

    // A read-only copy is returned so callers cannot change the working map.
    return frequencyDataStatsMap.toMap()
}

private fun getDaysBetween(startDate: Date, endDate: Date): Int {
    val startCal = Calendar.getInstance().apply {
        time = startDate; set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    val endCal = Calendar.getInstance().apply {
        time = endDate; set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    val diffMillis = endCal.timeInMillis - startCal.timeInMillis
    // Example: start 010125 and end 030125 at midnight give 172,800,000 ms, and 172,800,000 /
    // 86,400,000 = 2. Rounding keeps a span across a daylight-saving change (an hour short or
    // long) at its whole number of days.
    return Math.round(diffMillis.toDouble() / (1000 * 60 * 60 * 24)).toInt()
}

/**
 * Adds [frequencyData] to the stored device level and session stats and schedules a sync.
 * Updates are serialized through a lock.
 */
internal fun updateAndSyncDeviceLevelFrequencyData(
    context: Context,
    sdkInstance: SdkInstance,
    frequencyData: FrequencyData,
    updatedTime: Long
): Unit = synchronized(updateAndSyncDeviceLevelFrequencyDataLock) {
    val repository = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)

    if (repository.getFrequencyCappingSettings() == null) {
        sdkInstance.logger.log {
            "$TAG updateAndSyncDeviceLevelFrequencyData(): Frequency capping settings not " +
                "enabled, aborting update"
        }
        return
    }

    val currentDeviceLevelData = repository.fetchStoredFrequencyCappingDeviceLevelData()
    sdkInstance.logger.log {
        "$TAG updateAndSyncDeviceLevelFrequencyData(): $frequencyData " +
            "lastUpdatedData:$currentDeviceLevelData"
    }

    val deviceLevelFrequencyData = updateDeviceLevelFrequencyData(
        sdkInstance,
        frequencyData,
        currentDeviceLevelData,
        CoreInternalHelper.getCurrentUserId(context, sdkInstance),
        getDateInFCFormat(),
        updatedTime
    )

    // If the device data update fails, the session stats are still updated and a sync is still
    // scheduled.
    if (deviceLevelFrequencyData != null) {
        sdkInstance.logger.log {
            "$TAG updateAndSyncDeviceLevelFrequencyData(): updating device level fc stats: " +
                "$deviceLevelFrequencyData"
        }
        repository.storeFrequencyCappingDeviceLevelData(deviceLevelFrequencyData)
    }

    // Update session stats.
    val sessionFcStats = repository.getSessionFrequencyCappingStats()
    repository.storeSessionFrequencyCappingStats(
        updateSessionFrequencyCappingData(sessionFcStats, frequencyData)
    )

    syncDeviceLevelFrequencyData(
        context,
        sdkInstance,
        UserFrequencyCappingActivitySyncType.SCHEDULED
    )
}

/**
 * Session stats only grow here. resetSessionFrequencyCappingStats is what clears them.
 */
internal fun updateSessionFrequencyCappingData(
    sessionFCStats: FrequencyData,
    frequencyData: FrequencyData
): FrequencyData {
    return sessionFCStats + frequencyData
}

/**
 * Adds [frequencyData] to the last hour and [date] entries of [deviceId].
 * @param sdkInstance Instance Object
 * @param frequencyData set of frequencyData
 * @param lastUpdatedData previously stored deviceLevelFrequencyData
 * @param deviceId current user id
 * @param date date key in ddMMyy format which will be updated in the data
 * @param updatedTime time.
 * @return the updated data, or null if the update failed.
 */
internal fun updateDeviceLevelFrequencyData(
    sdkInstance: SdkInstance,
    frequencyData: FrequencyData,
    lastUpdatedData: DeviceLevelFrequencyData?,
    deviceId: String,
    date: String,
    updatedTime: Long
): DeviceLevelFrequencyData? {
    sdkInstance.logger.log {
        "$TAG updateDeviceLevelFrequencyData(): $frequencyData"
    }
    try {
        val updatedDeviceLevelFrequencyData =
            if (lastUpdatedData == null) { // First entry from the state.
                DeviceLevelFrequencyData(
                    updatedTime,
                    mapOf(
                        deviceId to mutableMapOf(
                            "LH" to frequencyData,
                            date to frequencyData
                        )
                    )
                )
            } else { // Update with the existing data.
                val deviceFrequencyUpdated = lastUpdatedData.deviceFrequency
                    .toMutableMap()

                val currentDeviceData = deviceFrequencyUpdated[deviceId]
                    ?.toMutableMap() ?: mutableMapOf()

                // "LH" keeps accumulating here. Nothing in this function clears it.
                currentDeviceData["LH"] = currentDeviceData["LH"]?.plus(frequencyData) ?: frequencyData
                currentDeviceData[date] = currentDeviceData[date]?.plus(frequencyData) ?: frequencyData

                deviceFrequencyUpdated[deviceId] = currentDeviceData.toMap()

                lastUpdatedData.copy(
                    lastUpdateTime = updatedTime,
                    deviceFrequency = deviceFrequencyUpdated
                )
            }
        sdkInstance.logger.log {
            "$TAG updateDeviceLevelFrequencyData(): updatedDeviceLevelFrequencyData: " +
                updatedDeviceLevelFrequencyData
        }
        return updatedDeviceLevelFrequencyData
    } catch (e: Throwable) {
        sdkInstance.logger.log(
            1,
            e
        ) { "$TAG updateDeviceLevelFrequencyData(): " }
    }
    return null
}

/**
 * Syncs the stored frequency data of the current user to the server if there is data for the last
 * hour or today.
 *
 * <p>For [UserFrequencyCappingActivitySyncType.SCHEDULED] the
 * [scheduleUserActivityFrequencyDataSyncWork] work is enqueued. For
 * [UserFrequencyCappingActivitySyncType.ON_LOGOUT] a pending enqueued work is cancelled and the
 * data is synced immediately.
 */
internal fun syncDeviceLevelFrequencyData(
    context: Context,
    sdkInstance: SdkInstance,
    syncType: UserFrequencyCappingActivitySyncType
): Unit = try {
    sdkInstance.logger.log {
        "$TAG syncDeviceLevelFrequencyData() : syncType: $syncType"
    }
    val repository = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)

    if (repository.getFrequencyCappingSettings() == null) {
        sdkInstance.logger.log {
            "$TAG syncDeviceLevelFrequencyData(): Frequency capping settings disabled"
        }
        return
    }

    val currentUserFrequencyData = toCurrentUserFrequencyDataAsJson(
        context,
        sdkInstance,
        repository.fetchStoredFrequencyCappingDeviceLevelData()
    )

    if (shouldSyncFrequencyCappingData(currentUserFrequencyData).not()) {
        sdkInstance.logger.log {
            "$TAG syncDeviceLevelFrequencyData(): Frequency capping settings disabled " +
                "or no data to sync, aborting sync"
        }
        return
    }

    when (syncType) {
        UserFrequencyCappingActivitySyncType.SCHEDULED ->
            scheduleUserActivityFrequencyDataSyncWork(context, sdkInstance)
        UserFrequencyCappingActivitySyncType.ON_LOGOUT -> {
            // This tag must stay identical to the one built in
            // scheduleUserActivityFrequencyDataSyncWork, or the pending work is not found.
            val tag = "${sdkInstance.instanceMeta.instanceId}_user_activity_fc_sync_work"
            val workManager = WorkManager.getInstance(context)
            // Future.get() blocks the calling thread until WorkManager answers.
            val workInfoList = workManager.getWorkInfosByTag(tag).get()
            // Only the first work info for the tag is checked. If the work is already running or
            // none is queued, no immediate sync happens here.
            if (workInfoList.firstOrNull()?.state == WorkInfo.State.ENQUEUED) {
                sdkInstance.logger.log {
                    "$TAG syncDeviceLevelFrequencyData(): cancelling the pending work and " +
                        "triggering immediate sync "
                }
                // The scheduled work is cancelled before the direct sync so the same data is not
                // sent twice.
                workManager.cancelAllWorkByTag(tag)
                repository.syncDeviceLevelFrequencyData(
                    context,
                    currentUserFrequencyData
                )
            } else {
                sdkInstance.logger.log {
                    "$TAG syncDeviceLevelFrequencyData(): no pending data to sync"
                }
            }
        }
    }
} catch (e: Throwable) {
    sdkInstance.logger.log(1, e) {
        "$TAG syncDeviceLevelFrequencyData(): "
    }
}

private fun scheduleUserActivityFrequencyDataSyncWork(
    ctx: Context,
    sdkInstance: SdkInstance
) {
    val workDataBuilder = Data.Builder()
        .putString("moe_app_id", sdkInstance.instanceMeta.instanceId)
    val tag = "${sdkInstance.instanceMeta.instanceId}_user_activity_fc_sync_work"
    // The 5 second delay and the network constraint mean the sync never runs right away or
    // offline.
    val oneTimeRequest = OneTimeWorkRequest.Builder(UserActivityFrequencyDataSyncWork::class.java)
        .addTag(tag)
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setInitialDelay(5L, TimeUnit.SECONDS)
        .setInputData(workDataBuilder.build())
        .build()
    // With KEEP, a call made while work with this name is still pending is dropped. Repeated
    // updates therefore lead to a single sync run.
    WorkManager.getInstance(ctx)
        .enqueueUniqueWork(tag, ExistingWorkPolicy.KEEP, oneTimeRequest)
}

internal fun getDateInFCFormat(): String {
    // Uses the device's default time zone and locale, so "today" follows the device clock and
    // zone.
    return SimpleDateFormat(FC_DATE_FORMAT_PATTERN, Locale.getDefault()).format(Date())
}

/**
 * This method returns the currently stored frequency capping data of the current user as
 * JsonObject. If no data is found, a json object with no values is returned.
 */
internal fun toCurrentUserFrequencyDataAsJson(
    context: Context,
    sdkInstance: SdkInstance,
    storedData: DeviceLevelFrequencyData?
) = if (storedData == null) {
    sdkInstance.logger.log {
        "$TAG fetchCurrentUserFrequencyDataAsJson() : No stored frequency capping data " +
            "found. Returning empty payload."
    }
    JsonObject(emptyMap())
} else {
    // Only the current user's data is included.
    val currentUserId = CoreInternalHelper.getCurrentUserId(context, sdkInstance)
    val userFrequencyData = storedData.deviceFrequency[currentUserId]
    sdkInstance.logger.log {
        "$TAG fetchCurrentUserFrequencyDataAsJson(): storedData: $storedData"
    }
    if (userFrequencyData == null) {
        sdkInstance.logger.log {
            "$TAG fetchCurrentUserFrequencyDataAsJson(): Frequency capping data located, " +
                "but no activity found for userId: $currentUserId"
        }
        JsonObject(emptyMap())
    } else {
        buildJsonObject {
            put(
                currentUserId,
                Json {
                    prettyPrint = true
                    // encodeDefaults is set so zero counts are written too, and every field
                    // appears in the synced JSON.
                    encodeDefaults = true
                }.encodeToJsonElement(userFrequencyData) as JsonObject
            )
        }.also {
           sdkInstance.logger.log {
               "$TAG fetchCurrentUserFrequencyDataAsJson(): $it \n $userFrequencyData"
           }
        }
    }
}

// Sync is needed when the last hour or today's entry of the first user has a positive count.
internal fun shouldSyncFrequencyCappingData(frequencyDataJson: JsonObject): Boolean {
    val dateInFCFormat = getDateInFCFormat()
    // Only the first user entry is read. toCurrentUserFrequencyDataAsJson puts at most one key,
    // the current user, so that entry is the one checked. Values that are not integers count as 0.
    return frequencyDataJson.values.firstOrNull()?.jsonObject
        ?.filter { it.key == "LH" || it.key == dateInFCFormat }
        ?.takeIf { it.isNotEmpty() }
        ?.any { (_, inAppStatsMap) ->
            inAppStatsMap.jsonObject.values.any {
                (it.jsonPrimitive.intOrNull ?: 0) > 0
            }
        } ?: false
}

/*
* This method resets the session frequency capping stats of the last hour and today's entries
* based on the frequency capping settings.
* The resetIfSession method resets a count to 0 if its rule is missing or based on session.
* Otherwise, the current stats are kept as is.
* */
internal fun resetSessionFrequencyCappingStats(
    sdkInstance: SdkInstance,
    currentDeviceFcData: Map<String, FrequencyData>,
    fcSettings: FrequencyCapSettings
): Map<String, FrequencyData> {
    sdkInstance.logger.log {
        "$TAG resetSessionFrequencyCappingStats(): currentDeviceFcData: $currentDeviceFcData, " +
            "fcSettings: $fcSettings"
    }
    val currentDate = getDateInFCFormat()
    val updatedDeviceFcData = currentDeviceFcData.mapValues {
        val key = it.key
        var value = it.value
        // Older date entries are returned unchanged. Only the last hour and today's counts are
        // subject to the reset.
        if (key == "LH" || key == currentDate) {
            // reset session stats
            value = value.copy(
                allCampaigns = resetIfSession(value.allCampaigns, fcSettings.allCampaigns),
                sessionStart = resetIfSession(value.sessionStart, fcSettings.sessionStart),
                screenLoad = resetIfSession(value.screenLoad, fcSettings.screenLoad),
                customEvent = resetIfSession(value.customEvent, fcSettings.customEvent),
                allTags = resetIfSession(value.allTags, fcSettings.allTags),
                anyTags = resetIfSession(value.anyTags, fcSettings.anyTags)
            )
        }
        value
    }

    sdkInstance.logger.log {
        "$TAG resetSessionFrequencyCappingStats(): updatedDeviceFcData: $updatedDeviceFcData"
    }
    return updatedDeviceFcData
}

private fun resetIfSession(count: Int, rule: BaseFrequencyCapRule?): Int {
    // A missing rule resets the count as well, so only counts with a non-session rule survive.
    return if (rule == null) {
        0
    } else if (rule.unit == com.moengage.inapp.internal.model.frequencycapping.TimeUnit.SESSION) {
        0
    } else {
        count
    }
}

/**
 * Returns [deviceDataFromPayload] with the current user's entry replaced by the locally stored
 * data, if there is any.
 * The format is [userId, [DATE/LH, FrequencyData]] for both
 * [deviceDataFromPayload] and [storedDeviceLevelData]
 */
internal fun updateDeviceLevelFrequencyDataOnPayloadFetch(
    context: Context,
    sdkInstance: SdkInstance,
    storedDeviceLevelData: DeviceLevelFrequencyData?,
    deviceDataFromPayload: Map<String, Map<String, FrequencyData>>
): Map<String, Map<String, FrequencyData>> {
    sdkInstance.logger.log {
        "$TAG updateDeviceLevelFrequencyDataOnPayloadFetch(): deviceDataFromPayload: " +
            "$deviceDataFromPayload currentDeviceFcData: $storedDeviceLevelData"
    }
    val currentUserId = CoreInternalHelper.getCurrentUserId(context, sdkInstance)
    val updatedDeviceFcData =
        storedDeviceLevelData?.deviceFrequency
            ?.get(currentUserId) // Only the current user data.
    return if (updatedDeviceFcData == null) {
        deviceDataFromPayload
    } else {
        sdkInstance.logger.log {
            "$TAG updateDeviceLevelFrequencyDataOnPayloadFetch(): updatedDeviceFcData for " +
                "$currentUserId: $updatedDeviceFcData"
        }
        deviceDataFromPayload.toMutableMap().apply {
            // The current user's payload entry is replaced as a whole, not merged, so payload-only
            // date keys for this user are lost.
            this[currentUserId] = updatedDeviceFcData
        }.toMap()
    }
}
