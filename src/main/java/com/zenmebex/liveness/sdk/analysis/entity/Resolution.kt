package com.zenmebex.liveness.sdk.analysis.entity

/**
 * A request's resolution is the greatest of its results', so the worst is declared last.
 */
enum class Resolution { SUCCESS, FAILED }
