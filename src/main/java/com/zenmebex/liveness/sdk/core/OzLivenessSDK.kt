package com.zenmebex.liveness.sdk.core

import android.content.Context
import android.content.Intent
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia
import com.zenmebex.liveness.sdk.core.model.OzAction
import com.zenmebex.liveness.sdk.customization.OzConfig
import com.zenmebex.liveness.sdk.exceptions.OzException
import com.zenmebex.liveness.sdk.logging.JournalEntry
import com.zenmebex.liveness.sdk.logging.OzLogger
import com.zenmebex.liveness.sdk.network.OzConnection
import com.zenmebex.liveness.sdk.network.ZenmeBexService
import com.zenmebex.liveness.sdk.network.api.ApiType
import com.zenmebex.liveness.sdk.screens.LivenessActivity
import com.zenmebex.liveness.sdk.security.LicenseManager
import com.zenmebex.liveness.sdk.security.LicenseSource
import com.zenmebex.liveness.sdk.security.model.LicensePayload
import com.zenmebex.liveness.sdk.system.DeviceInfo
import com.zenmebex.liveness.sdk.system.FileHelper
import com.zenmebex.liveness.sdk.system.PreferencesHelper
import com.zenmebex.liveness.sdk.utils.gson
import java.lang.ref.WeakReference
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object OzLivenessSDK {

    const val LOG_TAG = "OzLivenessSDK"

    val config = OzConfig()

    /**
     * Current version of the SDK
     */
    val version = "8.3.2"

    /**
     * A supervisor job keeps one failed child coroutine from cancelling the others in this scope.
     */
    private val supervisorJob: CompletableJob = SupervisorJob()

    /**
     * service and licenseManager share this scope, so their work runs on the IO dispatcher rather
     * than the caller's thread.
     */
    internal val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + supervisorJob)

    /**
     * Implementation of the SDK service that allows you to authenticate to get the token
     * @see [ZenmeBexService]
     */
    internal val service = ZenmeBexService(config, coroutineScope)

    internal val licenseManager: LicenseManager = LicenseManager(coroutineScope, OzLivenessSDK.config)

    /**
     * Initialize SDK with License
     * @see [LicenseSource]
     */
    @JvmName("init")
    fun init(
        context: Context,
        licenseSources: List<LicenseSource>,
        statusListener: StatusListener<LicensePayload>? = null
    ): LicensePayload? =
        internalInit(
            context = context,
            licenseSources = licenseSources,
            masterLicenseSignature = null,
            statusListener = statusListener
        )

    /**
     * Initialize SDK with Master Licence
     * @see [LicenseSource]
     */
    @JvmName("init")
    fun init(
        context: Context,
        licenseSources: List<LicenseSource>,
        masterLicenseSignature: String,
        statusListener: StatusListener<LicensePayload>? = null
    ): LicensePayload? =
        internalInit(
            context = context,
            licenseSources = licenseSources,
            masterLicenseSignature = masterLicenseSignature,
            statusListener = statusListener
        )

    /**
     * Provides indicator of authorization on the server
     * @return true at successful login, otherwise false
     * @see [service]
     * @see [login]
     */
    fun isLoggedIn(): Boolean = service.isLoggedIn

    /**
     * Returns [String] with information about user's device
     */
    fun getPhoneInfo(): String {
        // The payload receives the negation of useMainCamera.
        return gson.toJson(DeviceInfo.getFolderPayload(!config.useMainCamera))
    }

    /**
     * Clears all actions videos created by [LivenessActivity]
     * @see [createStartIntent] [LivenessActivity]
     */
    fun clearActionVideos() {
        // This relies on the context stored by init.
        FileHelper.clearMediaFiles(context = CoreInternal.context)
    }

    /**
     * Creates an instance of [Intent] that opens the [LivenessActivity]
     *
     * @param actions - list of [OzAction] to perform
     *
     * @see [getErrorFromIntent] [getResultFromIntent] [com.zenmebex.liveness.sdk.core.OzLivenessSDK.Extra] [LivenessActivity]
     */
    fun createStartIntent(actions: List<OzAction>): Intent {
        // This throws unless licenseManager is initialized, so no intent is built before init has
        // run.
        licenseManager.throwIfIsNotInitialized()

        return LivenessActivity.createStartIntent(context = CoreInternal.context, actions = actions)
    }

    /**
     * Returns list of [OzAbstractMedia] from [LivenessActivity]
     * @return list of [OzAbstractMedia] when result is success, null otherwise
     * @see [createStartIntent]
     * @see [LivenessActivity]
     */
    fun getResultFromIntent(data: Intent?): List<OzAbstractMedia>? =
        data?.getParcelableArrayExtra(Extra.EXTRA_MEDIA_RESULT)?.filterNotNull()
            ?.mapNotNull { (it as? OzAbstractMedia) }

    /**
     * Returns error message from [LivenessActivity] if result is not success
     * @see [createStartIntent]
     * @see [LivenessActivity]
     */
    fun getErrorFromIntent(data: Intent?): String? =
        data?.getStringExtra(Extra.EXTRA_ERROR_MESSAGE)

    /**
     * The unique key for [LivenessActivity]
     * @see [createStartIntent]
     * @see [LivenessActivity]
     * @see [Extra]
     *
     */
    object Extra {
        // Every key carries the SDK package prefix, so it cannot collide with extras the host app
        // puts in the same intent.
        const val REQUEST_CODE = "com.zenmebex.liveness.sdk.REQUEST_CODE"
        const val EXTRA_ATTEMPTS = "com.zenmebex.liveness.sdk.ATTEMPTS"
        const val EXTRA_TOTAL_ATTEMPTS = "com.zenmebex.liveness.sdk.TOTAL_ATTEMPTS"
        const val EXTRA_ACTIONS = "com.zenmebex.liveness.sdk.ACTIONS"
        const val EXTRA_RESULT_CODE = "com.zenmebex.liveness.sdk.EXTRA_RESULT_CODE"
        const val EXTRA_MEDIA_RESULT = "com.zenmebex.liveness.sdk.MEDIA_RESULT"
        const val EXTRA_ERROR_MESSAGE = "com.zenmebex.liveness.sdk.ERROR_MESSAGE"
        const val EXTRA_ALLOW_DEBUG_VISUALIZATION =
            "com.zenmebex.liveness.sdk.ALLOW_DEBUG_VISUALIZATION"
    }

    /**
     * Sets the connection for sending core API requests
     *
     * @param connection - [OzConnection]
     * @see [setEventsConnection]
     */
    fun setApiConnection(
        connection: OzConnection?,
        statusListener: StatusListener<String?>? = null
    ): Cancelable =
        service.setConnectionAsync(connection, ApiType.CORE, statusListener)

    /**
     * Sets the connection for sending events API requests
     *
     * @param connection - [OzConnection]
     *
     * @see [setApiConnection]
     */
    fun setEventsConnection(
        connection: OzConnection?,
        statusListener: StatusListener<String?>? = null
    ): Cancelable =
        service.setConnectionAsync(connection, ApiType.EVENTS, statusListener)

    /**
     * Login into the [ZenmeBexService]
     *
     * @param username - username of current user
     * @param password - password to [username]
     * @param listener - [StatusListener] for login operation
     * @see [service]
     */
    @Deprecated(
        message = "Use method setApiConnection to setup connection",
        replaceWith = ReplaceWith(
            expression = "setApiConnection(connection)",
            imports = ["com.zenmebex.liveness.sdk.core.OzLivenessSDK"]
        )
    )
    /**
     * This lets Java callers see OzException as a checked exception.
     */
    @Throws(OzException::class)
    fun login(
        username: String,
        password: String,
        listener: StatusListener<String?>?
    ): Cancelable =
        service.auth(username, password, listener)

    /**
     * @see [service]
     */
    fun logout(): Cancelable = setApiConnection(connection = null, statusListener = null)

    /**
     * Event Session Id for events sending
     */
    fun getEventSessionId(): String = OzLogger.eventsSessionId

    fun getABConfigForKey(key: String): String? = config.getABConfigForKey(key)

    fun log(tag: String, message: String) {
        OzLogger.log(tag, message)
    }

    /**
     * This is held weakly so that this process-wide object does not keep a finished screen's
     * cancelable reachable.
     */
    internal var currentLivenessCancelable: WeakReference<Cancelable>? = null
    /**
     * This gives callers a stable handle that cancels whichever screen is current. It does nothing
     * when none is set or the reference was cleared.
     */
    val livenessScreenCancelable = object : Cancelable {
        override fun cancel() {
            // Exceptions thrown by the screen's cancel are swallowed, so callers never see them.
            kotlin.runCatching {
                currentLivenessCancelable?.get()?.cancel()
            }
        }
    }

    /**
     * This is the shared body of both init overloads; the plain overload passes a null master
     * signature.
     */
    private fun internalInit(
        context: Context,
        licenseSources: List<LicenseSource>,
        masterLicenseSignature: String?,
        statusListener: StatusListener<LicensePayload>?
    ): LicensePayload? = runCatching {
        // This must come first because clearActionVideos and createStartIntent read the
        // CoreInternal.context stored here.
        CoreInternal.init(context)
        // Flags saved in preferences are applied to config before the license step runs.
        config.updateABFlags(PreferencesHelper.getAbFlags())
        OzLogger.logJournal(
            JournalEntry.Event.SESSION_INIT,
            JournalEntry.Context()
        )
        // License validation runs last, so the context, AB flags and session journal entry are
        // already set up even if it throws; its payload becomes the return value.
        licenseManager.init(context, licenseSources, masterLicenseSignature)
    }.onFailure {
        // Any exception from the steps above is wrapped in OzException and reported here, and init
        // returns null instead of throwing.
        statusListener?.onError(OzException(it.message, it))
    }.onSuccess {
        // The listener receives the same payload that init returns.
        statusListener?.onSuccess(it)
    }.getOrNull()
}
