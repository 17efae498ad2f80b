/*
 * Keeps style-transfer data under filesDir/RTSDK/AST, stores long values in the shared preferences
 * file named after the package, and writes or reads the ast.json description of models and styles
 * with Gson. hasValidAst ties these together: it loads ast.json from the AST directory, then
 * isAstValid checks that both model files and every style icon exist relative to that same
 * directory and that each style has a bottleneck.
 */
package com.altarel.styletransfer

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.altarel.styletransfer.data.AStyleTransferInfo
import com.altarel.styletransfer.data.ModelsInfo
import com.altarel.styletransfer.data.StyleInfo
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter

internal object AstStorage {
    private fun getPrefsName(applicationContext: Context): String {
        return applicationContext.applicationContext.packageName + "_" + "preferences"
    }

    fun getRtsdkDir(context: Context): File {
        return File(context.filesDir, "RTSDK/")
    }

    fun getAstDir(context: Context): File {
        return File(getRtsdkDir(context), "AST/")
    }

    fun getPrefLong(context: Context, prefName: String?, defaultValue: Long): Long {
        val preferenceName = getPrefsName(context)
        val sharedPreferences = context.applicationContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
        return sharedPreferences.getLong(prefName, defaultValue)
    }

    fun putPrefLong(context: Context, prefName: String?, prefValue: Long) {
        val preferenceName = getPrefsName(context)
        val sharedPreferences = context.applicationContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putLong(prefName, prefValue)
        // apply writes to disk asynchronously, but later getPrefLong calls in the same process see
        // the new value at once.
        editor.apply()
    }

    /**
     * Yields null when ast.json is missing or when reading or parsing throws; the error is only
     * logged.
     */
    private fun loadAst(applicationContext: Context): AStyleTransferInfo? {
        var astInfo: AStyleTransferInfo? = null
        val astStorage = File(AstStorage.getAstDir(applicationContext), AST_INFO_FILE_NAME)
        if (astStorage.exists()) {
            try {
                val text = astStorage.bufferedReader().use { it.readText() }
                Gson().run {
                    astInfo = fromJson(text, AStyleTransferInfo::class.java)
                }
            } catch (e: Exception) {
                Log.e("RT-AST", "Error reading AST data", e)
            }
        }
        return astInfo
    }

    /**
     * Truncates and rewrites astFile. loadAst reads only ast.json in the AST directory, so
     * hasValidAst sees the saved data only if astFile is that file. Write errors propagate to the
     * caller.
     */
    fun saveAst(astInfo: AStyleTransferInfo, astFile: File) {
        Gson().run {
            val json = toJson(astInfo)
            PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(astFile), Charsets.UTF_8))).use { out -> out.println(json) }
        }
    }

    fun hasValidAst(context: Context): Boolean {
        val astInfo = loadAst(context)
        val astDir = getAstDir(context)
        return isAstValid(astInfo, astDir)
    }

    fun areModelsValid(modelsInfo: ModelsInfo, astDir: File): Boolean {
        val predictValid = isFileValid(modelsInfo.predictPath, astDir)
        val transferValid = isFileValid(modelsInfo.transferPath, astDir)
        return predictValid && transferValid
    }

    fun isStyleValid(styleInfo: StyleInfo, astDir: File): Boolean {
        return styleInfo.bottleneck.isNotEmpty() && isFileValid(styleInfo.iconPath, astDir)
    }

    fun areStylesValid(stylesInfo: List<StyleInfo>, astDir: File): Boolean {
        // Without this check, all() would return true for an empty list, and data with no styles
        // would pass.
        if (stylesInfo.isEmpty()) return false
        val validateStyles = stylesInfo.all { styleInfo: StyleInfo ->
            isStyleValid(styleInfo, astDir)
        }
        return validateStyles
    }

    fun isFileValid(file: String, baseDir: File): Boolean {
        if (file.isBlank()) return false
        val asset = File(baseDir, file)
        // Only existence is checked, so a directory with that name also passes.
        return asset.exists()
    }

    fun isAstValid(astInfo: AStyleTransferInfo?, astDir: File): Boolean {
        // Checks short-circuit: null fails at once, and styles are checked only after both models
        // pass.
        return (astInfo != null && areModelsValid(astInfo.modelsInfo, astDir) && areStylesValid(astInfo.stylesInfo, astDir))
    }

    private const val AST_INFO_FILE_NAME = "ast.json"
}
