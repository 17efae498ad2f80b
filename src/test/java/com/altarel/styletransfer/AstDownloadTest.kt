/*
 * Starts the local product server, asks AstDownload to load styles into the app's RTSDK/AST
 * folder, and waits before checking that an index, a model and an icon were unpacked.
 */
package com.altarel.styletransfer

import android.app.Application
import com.altarel.styletransfer.download.AstDownload
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import server.ProductServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AstDownloadTest {

    @Test
    fun stylesAreDownloadedAndUnpackedFromTheStyleServer() {
        ProductServer.start()
        val context = RuntimeEnvironment.getApplication()
        val astDir = File(context.filesDir, "RTSDK/AST")
        AstDownload(context).load(context, null)
        val info = File(astDir, "ast.json")
        val deadline = System.currentTimeMillis() + 10_000
        // ast.json appearing is taken as the finish signal. It is polled every 50 ms for up to 10
        // seconds, and the model and icon are checked only afterwards.
        while (!info.exists() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(info.exists())
        assertTrue(File(astDir, "models/transfer.tflite").exists())
        assertTrue(File(astDir, "icons/mosaic.png").exists())
    }
}
