/*
 * Defines the SDK's specific errors. All except NoNetworkException extend OzException through its
 * message-only constructor, so their apiErrorCode stays null.
 */
package com.zenmebex.liveness.sdk.exceptions

import com.zenmebex.liveness.sdk.analysis.entity.Analysis
import java.io.IOException

class LicenseException(message: String) : OzException(message)

class ApiNotInitializedException : OzException("API connection is not set. Call OzLivenessSDK.setApiConnection first")

class TokenException : OzException("Not logged in. Set the API connection before uploading media")

class NoAnalysisException : OzException("Nothing to run: add analyses or media to upload")

/**
 * The message is built once, from the analysis type at construction.
 */
class NoMediaInAnalysisException(analysis: Analysis) : OzException("Analysis ${analysis.type} has no media")

/**
 * An IOException, so it passes unchanged through OkHttp interceptors and Retrofit calls.
 */
class NoNetworkException : IOException("No network connection")
