package com.zenmebex.liveness.sdk.podium.utils

import android.content.Context
import android.util.Base64
import com.google.gson.reflect.TypeToken
import com.zenmebex.liveness.sdk.core.CoreInternal
import com.zenmebex.liveness.sdk.core.model.OzAction
import com.zenmebex.liveness.sdk.podium.entity.ActionRules
import com.zenmebex.liveness.sdk.podium.entity.PodiumOutputInfo
import com.zenmebex.liveness.sdk.utils.gson
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipInputStream

/**
 * Reads the podium files: rules unpacked from the AB flags (the "podium" folder) take precedence
 * over the ones in the assets ("podium/"). Files: output_info.json, <action>.json (e.g.
 * scan.json) and version.txt.
 */
internal object PodiumFilesHelper {

    private fun rulesDir(context: Context) = context.getDir("podium", Context.MODE_PRIVATE)

    private fun readText(context: Context, name: String): String =
        File(rulesDir(context), name).takeIf { it.exists() }?.readText()
            ?: context.assets.open("podium/$name").use { String(it.readBytes()) }

    fun getPodiumOutputInfo(context: Context): Map<String, PodiumOutputInfo> =
        gson.fromJson(readText(context, "output_info.json"), object : TypeToken<Map<String, PodiumOutputInfo>>() {}.type)

    fun getActionRules(context: Context, action: OzAction): ActionRules =
        gson.fromJson(readText(context, "${action.name.lowercase()}.json"), ActionRules::class.java)

    fun getRulesVersion(context: Context): String? = runCatching { readText(context, "version.txt").trim() }.getOrNull()

    /**
     * Unpacks a base64 zip of rule files; entries keep only their file names.
     */
    fun unzipB64Rules(rules: String) {
        val dir = rulesDir(CoreInternal.context)
        ZipInputStream(ByteArrayInputStream(Base64.decode(rules, Base64.DEFAULT))).use { zip ->
            generateSequence { zip.nextEntry }.filterNot { it.isDirectory }.forEach {
                File(dir, File(it.name).name).writeBytes(zip.readBytes())
            }
        }
    }
}
