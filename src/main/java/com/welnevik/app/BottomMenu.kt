/*
 * Wires up an activity's bottom navigation bar. It tints the selected tab and sends home, search
 * and menu taps back to MainActivity with a nav_action extra. It also checks the server version to
 * show an update badge. Both the startup check and the download tap fetch ApiClient.version in the
 * activity's lifecycleScope and compare its versionCode with the installed one. The tap also shows
 * a dialog or a toast, and the dialog's button opens the APK URL through ACTION_VIEW.
 */
package com.welnevik.app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

object BottomMenu {

    /** selected: "home", "search", "menu" หรือ "" (ไม่เลือกอะไร) */
    fun setup(activity: AppCompatActivity, selected: String = "") {
        val accent = Color.parseColor("#2FD8C4")
        val normal = Color.parseColor("#B4B4B9")

        val ivHome = activity.findViewById<ImageView>(R.id.navHomeIcon)
        val ivSearch = activity.findViewById<ImageView>(R.id.navSearchIcon)
        val ivMenu = activity.findViewById<ImageView>(R.id.navMenuIcon)
        val ivDownload = activity.findViewById<ImageView>(R.id.navDownloadIcon)
        val tvHome = activity.findViewById<TextView>(R.id.navHomeText)
        val tvSearch = activity.findViewById<TextView>(R.id.navSearchText)
        val tvMenu = activity.findViewById<TextView>(R.id.navMenuText)
        val tvDownload = activity.findViewById<TextView>(R.id.navDownloadText)
        val badge = activity.findViewById<View>(R.id.updateBadge)

        // Any value other than the three names, including the empty default, leaves every tab in
        // the normal colour.
        ivHome.setColorFilter(if (selected == "home") accent else normal)
        tvHome.setTextColor(if (selected == "home") accent else normal)
        ivSearch.setColorFilter(if (selected == "search") accent else normal)
        tvSearch.setTextColor(if (selected == "search") accent else normal)
        ivMenu.setColorFilter(if (selected == "menu") accent else normal)
        tvMenu.setTextColor(if (selected == "menu") accent else normal)
        // The download tab is always accent-coloured, whatever is selected.
        ivDownload.setColorFilter(accent)
        tvDownload.setTextColor(accent)

        fun openMain(action: String) {
            val intent = Intent(activity, MainActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task instead of
                // stacking a new one. The activity is then finished, so it is removed.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("nav_action", action)
            }
            activity.startActivity(intent)
            activity.finish()
        }

        activity.findViewById<View>(R.id.navHome).setOnClickListener { openMain("home") }
        activity.findViewById<View>(R.id.navSearch).setOnClickListener { openMain("search") }
        // The menu tab sends the action "categories", not "menu".
        activity.findViewById<View>(R.id.navMenu).setOnClickListener { openMain("categories") }
        activity.findViewById<View>(R.id.navDownload).setOnClickListener {
            handleUpdateClick(activity, badge)
        }

        checkUpdate(activity, badge)
    }

    /** คืน versionCode ของแอปปัจจุบัน */
    @Suppress("DEPRECATION")
    internal fun currentVersionCode(context: Context): Long {
        // Any lookup failure yields 0, so every server versionCode above 0 looks like an update.
        return try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists from API 28, so older devices read the deprecated int
            // versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
        } catch (e: Exception) { 0L }
    }

    private fun checkUpdate(activity: AppCompatActivity, badge: View) {
        activity.lifecycleScope.launch {
            try {
                val v = ApiClient.version()
                val cur = currentVersionCode(activity)
                // The badge shows only when the server's code is strictly higher, so equal codes
                // hide it.
                badge.visibility = if (v.versionCode > cur) View.VISIBLE else View.GONE
            } catch (e: Exception) { /* เงียบ — ไม่ต้องโชว์ error */ }
        }
    }

    // เช็คเวอร์ชันล่าสุดทันที แล้วเด้ง popup อัปเดต
    private fun handleUpdateClick(activity: AppCompatActivity, badge: View) {
        activity.lifecycleScope.launch {
            try {
                val v = ApiClient.version()
                val cur = currentVersionCode(activity)
                // Besides opening the dialog, this branch refreshes the badge so it matches the
                // new result.
                if (v.versionCode > cur) {
                    badge.visibility = View.VISIBLE
                    showUpdateDialog(activity, v)
                } else {
                    badge.visibility = View.GONE
                    Toast.makeText(activity, activity.getString(R.string.update_latest), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Any exception from the fetch or the comparison shows the check-failed toast.
                Toast.makeText(activity, activity.getString(R.string.update_check_failed), Toast.LENGTH_SHORT).show()
            }
        }
    }

    internal fun showUpdateDialog(activity: AppCompatActivity, v: VersionInfo) {
        // update_message is formatted with versionName, and non-empty notes follow after a blank
        // line.
        var msg = activity.getString(R.string.update_message, v.versionName)
        if (v.notes.isNotEmpty()) msg += "\n\n${v.notes}"
        // Only the positive button acts; the negative button has a null listener and just
        // dismisses the dialog.
        AlertDialog.Builder(activity)
            .setTitle(R.string.update_title)
            .setMessage(msg)
            .setPositiveButton(R.string.update_now) { _, _ -> openUpdateUrl(activity, v.apkUrl) }
            .setNegativeButton(R.string.update_later, null)
            .show()
    }

    /** เปิด URL อัปเดตด้วย ACTION_VIEW ถ้า URL ว่างหรือเปิดไม่ได้ จะแสดง toast แจ้งเช็คไม่สำเร็จ */
    private fun openUpdateUrl(activity: AppCompatActivity, url: String) {
        if (url.isBlank()) {
            Toast.makeText(activity, activity.getString(R.string.update_check_failed), Toast.LENGTH_SHORT).show()
            return
        }
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(activity, activity.getString(R.string.update_check_failed), Toast.LENGTH_SHORT).show()
        }
    }
}
