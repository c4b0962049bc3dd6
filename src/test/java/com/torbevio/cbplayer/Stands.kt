package com.torbevio.cbplayer

import androidx.test.core.app.ApplicationProvider
import app.actions.BackendRequests
import kotlinx.coroutines.runBlocking
import stubs.BackendStub
import stubs.PanelStub

/** Starts the stand-ins of stubs/ and provisions the app from the backend one (account "demo"). */
class Stands {
    val panel = PanelStub()
    val backend = BackendStub(panel.url)
    val app: CBPlayerApplication = ApplicationProvider.getApplicationContext()

    init {
        BackendRequests.baseUrl = backend.url
        runBlocking { app.refreshProvisioning() }
    }

    fun stop() {
        panel.stop()
        backend.stop()
    }
}
