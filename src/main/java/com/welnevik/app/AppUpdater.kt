/*
 * Downloads a new APK into the app's own files and starts the package installer for it through
 * the FileProvider. Where the app may not install packages yet (Android O and later), it opens the
 * unknown-sources setting first and keeps the file; onResume installs it once that is allowed.
 */
package com.welnevik.app

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import java.io.File
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppUpdater(private val activity: AppCompatActivity) {

    /** A downloaded APK that waits for the install permission. */
    private var pending: File? = null

    fun start(url: String) {
        if (url.isBlank()) {
            Toast.makeText(activity, activity.getString(R.string.update_check_failed), Toast.LENGTH_SHORT).show()
            return
        }
        activity.lifecycleScope.launch {
            try {
                val file = withContext(Dispatchers.IO) {
                    val f = File(activity.filesDir, "updates/update.apk")
                    f.parentFile?.mkdirs()
                    URL(url).openStream().use { input -> f.outputStream().use { input.copyTo(it) } }
                    f
                }
                install(file)
            } catch (e: Exception) {
                val reason = e.message ?: e.javaClass.simpleName
                Toast.makeText(activity, activity.getString(R.string.update_download_failed, reason), Toast.LENGTH_LONG).show()
            }
        }
    }

    fun onResume() {
        val file = pending ?: return
        if (canInstall()) {
            pending = null
            install(file)
        }
    }

    private fun canInstall(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.packageManager.canRequestPackageInstalls()

    private fun install(file: File) {
        if (!canInstall()) {
            pending = file
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
            )
            return
        }
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }
}
