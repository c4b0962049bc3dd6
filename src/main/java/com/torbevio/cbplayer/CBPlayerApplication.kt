package com.torbevio.cbplayer

import android.app.Application
import android.content.Intent
import android.os.Process
import app.actions.SecurityCheck
import kotlinx.coroutines.flow.MutableStateFlow

/** The app: the one place that creates the shared services that the view models take. */
class CBPlayerApplication : Application() {
    /** Security-check results (device or panel blocked), fed by the backend's provisioning answer. */
    val securityChecks = MutableStateFlow<SecurityCheck?>(null)

    /** Starts the launcher again in a fresh process, so a new app language applies everywhere. */
    fun restartProcessForLocaleChange() {
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        Process.killProcess(Process.myPid())
    }
}
