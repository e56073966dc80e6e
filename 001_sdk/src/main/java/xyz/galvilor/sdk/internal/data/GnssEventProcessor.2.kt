/*
 * Copies the bundled data/000-proj assets into the app's private files directory, then starts the
 * native module with that directory's absolute path and TRACE verbosity so native code can read
 * the files from disk.
 */
package xyz.galvilor.sdk.internal.data

import android.content.Context
import java.io.File
import java.io.FileOutputStream

private external fun initializeNativeModule(
    verbosity: String,
    libProjAssetsPath: String,
    enableLogCatDisabled: Boolean
)

fun prepareSolverFiles(context: Context, enableLogCatDisabled: Boolean) {
    // Copy files in 000-proj to the app's files directory
    context.assets.list("data/000-proj")?.forEach { fileName ->
        val assetInputStream = context.assets.open("data/000-proj/$fileName")
        val outputFile = File(context.filesDir, fileName)
        // An existing file is kept as it is, so each asset is copied once and never overwritten.
        if (!outputFile.exists()) {
            FileOutputStream(outputFile).use { fileOutputStream ->
                assetInputStream.copyTo(fileOutputStream)
            }
        }
        assetInputStream.close()
    }
    // Initialize the native module with the absolute path to the files directory
    initializeNativeModule(
        "TRACE", context.filesDir.absolutePath, enableLogCatDisabled
    )
}
