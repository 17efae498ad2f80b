/*
 * Keeps a local copy of style-transfer assets under filesDir/RTSDK/AST current. load either hands
 * that directory to a listener, or checks the cached ast.json and a one-week expiry preference
 * and, if either fails, works on an IO coroutine. There it fetches fresh metadata through
 * AstService and, when that metadata differs from the cache, downloads a zip, wipes and
 * re-extracts the directory, then saves the metadata and moves the expiry forward. expired is read
 * once at construction, so one instance never rechecks the clock.
 */
package com.altarel.styletransfer.download

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.altarel.styletransfer.AstStorage
import com.altarel.styletransfer.StylesDownloadListener
import com.altarel.styletransfer.data.AStyleTransferInfo
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AstDownload(context: Context) {

    private val rootDir: File = File(context.filesDir, "RTSDK/")
    private val astDir: File = File(rootDir, "AST/")
    /**
     * With the default of 0L, a preference that was never written counts as expired.
     */
    private val expired = AstStorage.getPrefLong(
        context,
        "AstDownload.prefs.expDate", 0L
    ) < System.currentTimeMillis()
    private val exceptionHandler: CoroutineExceptionHandler = DownloadErrorHandler(CoroutineExceptionHandler)

    /**
     * Logs any exception thrown inside the launched refresh coroutine, such as the
     * RuntimeException from installZip, instead of letting it escape the IO dispatcher.
     */
    internal class DownloadErrorHandler(key: CoroutineContext.Key<*>) :
        AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Log.e("RT-AST", "Unknown error initializing AST", exception)
        }
    }

    private fun loadAstInfo(): AStyleTransferInfo? {
        val astInfoFile = File(astDir, "ast.json")
        if (astInfoFile.exists()) {
            try {
                val gson = Gson()
                // A missing file or unparseable JSON both yield null, which isAstValid then
                // judges.
                return gson.fromJson(
                    astInfoFile.bufferedReader(
                        Charsets.UTF_8
                    ).use { it.readText() }, AStyleTransferInfo::class.java
                )
            } catch (ex: Exception) {
                Log.e("RT-AST", "Error reading AST data", ex)
            }
        }
        return null
    }

    private suspend fun fetchArchive(service: AstService): Boolean {
        val astZipFile = File(rootDir, "ast.zip")
        if (astDir.exists() || astDir.mkdirs()) {
            service.downloadZip(astZipFile)
            return installZip(astZipFile)
        }
        return false
    }

    private fun refreshArtStyles(context: Context) {
        val astInfo = loadAstInfo()
        val validData = AstStorage.isAstValid(astInfo, astDir)
        if (!validData || expired) {
            val service = AstService()
            // Runs in its own scope, so load returns before any network work finishes and nothing
            // cancels it.
            CoroutineScope(Dispatchers.IO).launch(exceptionHandler) {
                val info = service.downloadJson()

                if (info != null && !info.stylesInfo.isNullOrEmpty() &&
                    !info.modelsInfo.predictPath.isNullOrBlank() && !info.modelsInfo.transferPath.isNullOrBlank()
                ) {

                    // A fresh download that matches a valid cache only extends the expiry, leaving
                    // files untouched.
                    if (validData && info == astInfo) {
                        writeExpiry(context)
                        Log.i("RT-AST", "AST data is valid and up to date")
                        return@launch
                    } else if (info.version > 1) {
                        writeExpiry(context)
                        Log.i("RT-AST", "AST data version is not supported")
                        return@launch
                    }

                    Log.i("RT-AST", "AST data is updating")
                    // Metadata and expiry are saved only after extraction succeeds, so a failed
                    // install is retried on the next load.
                    val success = fetchArchive(service)
                    if (success) {
                        AstStorage.saveAst(info, File(astDir, "ast.json"))
                        writeExpiry(context)
                        Log.i("RT-AST", "AST data was updated")
                    }
                } else {
                    Log.e("RT-AST", "Error getting AST info data")
                }
            }
        } else {
            Log.i("RT-AST", "AST data is valid")
        }
    }

    private fun deleteRecursively(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) {
            fileOrDirectory.listFiles()?.forEach { child ->
                if (child != null) {
                    deleteRecursively(child)
                }
            }
            fileOrDirectory.delete()
        } else {
            fileOrDirectory.delete()
        }
    }

    @Throws(IOException::class)
    private fun writeEntry(file: File, inputStream: ZipInputStream, buffer: ByteArray) {
        FileOutputStream(file).use { fileout ->
            while (true) {
                // read stops at the end of the current entry, returning -1 there rather than at
                // the end of the archive.
                val len = inputStream.read(buffer)
                if (len == -1) {
                    break
                }
                fileout.write(buffer, 0, len)
            }
        }
    }

    // Guards against zip entries that would resolve outside the target directory
    private fun isWithin(outputFile: File, destDirectory: File): Boolean {
        return try {
            // Appending the separator rejects both astDir itself and siblings such as RTSDK/AST2,
            // whose path shares the prefix.
            outputFile.canonicalPath.startsWith(destDirectory.canonicalPath + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    private fun writeExpiry(context: Context) {
        AstStorage.putPrefLong(
            context,
            "AstDownload.prefs.expDate",
            // one week in milliseconds
            System.currentTimeMillis() + 604800000L
        )
    }

    private fun extractZip(zipFile: File): Boolean {
        val inflater: ZipInputStream = try {
            ZipInputStream(BufferedInputStream(FileInputStream(zipFile)))
        } catch (ex: IOException) {
            Log.e("RT-AST", "Error extracting AST assets", ex)
            return false
        }

        try {
            inflater.use { stream ->
                val buffer = ByteArray(8192)
                var entry: ZipEntry? = stream.nextEntry
                while (entry != null) {
                    val outputFile = File(astDir, entry.name)
                    if (!isWithin(outputFile, astDir)) {
                        Log.e("RT-AST", "Invalid or corrupted AST ZIP file")
                        return false
                    }

                    // Directory entries write nothing; folders are created from each file entry's
                    // parent instead.
                    val containingDir = if (entry.isDirectory) outputFile else outputFile.parentFile
                    if (!entry.isDirectory) {
                        if (containingDir.exists() || containingDir.mkdirs()) {
                            writeEntry(outputFile, stream, buffer)
                        } else {
                            return false
                        }
                    }
                    entry = stream.nextEntry
                }
                // Returning inside use still closes the stream.
                return true
            }
        } catch (ex: IOException) {
            Log.e("RT-AST", "Error extracting AST assets", ex)
            return false
        }
    }

    private fun installZip(zipFile: File): Boolean {
        // fetchArchive has already created astDir, so this always clears out old assets before
        // extracting.
        if (File(astDir.absolutePath).exists()) {
            deleteRecursively(astDir)
            if (!astDir.mkdirs()) throw RuntimeException("Cannot create AST directory")
        }
        val retVal = extractZip(zipFile)
        // The archive is removed whether extraction succeeded or failed.
        zipFile.delete()
        return retVal
    }

    /**
     * Only the null-listener path refreshes; with a listener the directory is passed on as it is,
     * possibly empty.
     */
    fun load(context: Context, provider: StylesDownloadListener?) {
        if (provider == null) {
            refreshArtStyles(context)
        } else {
            astDir.mkdirs()
            provider.onStylesReady(context, astDir)
        }
    }

}
