package xyz.galvilor.sdk.v2.data

import android.content.Context
import java.io.File
import java.io.InputStream

internal const val GnssEventExpirationExtraDeadlineBufferNanos = 100_000_000L
internal const val GnssEventExpirationDeadlineNanos = 1_000_000_000L

external fun initializeNativeModule(verbosity: String, libProjAssetsPath: String, enableLogCatDisabled: Boolean)

/**
 * If the asset folder lists as null, nothing is copied but the native module is still initialized.
 */
fun prepareSolverFiles(context: Context, enableLogCatDisabled: Boolean) {
  // copy the PROJ data assets into the app's files directory, skipping files already present
  context.assets.list("data/000-proj")?.forEach { name ->
    val inputStream: InputStream = context.assets.open("data/000-proj/$name")
    val file = File(context.filesDir, name)
    // Existing files are never overwritten, so an updated asset with the same name keeps the old
    // copy.
    if (!file.exists()) {
      file.outputStream().use { cache ->
        inputStream.copyTo(cache)
      }
    }
    inputStream.close()
  }

  // The native module reads the PROJ data from filesDir, so the copying above must finish first.
  val libProjAssetsPath = context.filesDir.absolutePath
  val verbosity = "TRACE"
  initializeNativeModule(verbosity, libProjAssetsPath, enableLogCatDisabled)
}
