/*
 * Logs the outcome of uploading a video file, and both outcomes are reported as an action failure.
 * On success it also writes an ACTION_FAILED journal event tagged with the folder id from the
 * result. On error it only logs the file name and the exception.
 */
package com.zenmebex.liveness.sdk.screens.presentation

import com.zenmebex.liveness.sdk.analysis.AnalysisRequest
import com.zenmebex.liveness.sdk.analysis.entity.RequestResult
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.exceptions.OzException
import com.zenmebex.liveness.sdk.logging.JournalEntry
import com.zenmebex.liveness.sdk.logging.OzLogger
import java.io.File

internal class ActionVideoUploadListener(private val file: File) : AnalysisRequest.AnalysisListener {

    override fun onSuccess(result: RequestResult) {
        val folderId = result.folderId
        OzLogger.log(OzLivenessSDK.LOG_TAG, "Action failed: video uploaded success ${file.name} to folder $folderId")
        OzLogger.logJournal(JournalEntry.Event.ACTION_FAILED, JournalEntry.Context(folderId = folderId))
    }

    override fun onError(error: OzException) {
        OzLogger.log(OzLivenessSDK.LOG_TAG, "Action failed: upload error ${file.name}: $error")
    }
}
