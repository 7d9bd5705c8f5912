/*
 * Maps each supported localization code to the Java Locale it uses.
 */
package com.zenmebex.liveness.sdk.core.model

import java.util.Locale

enum class OzLocalizationCode(val locale: Locale) {
    EN(Locale.ENGLISH),
}
