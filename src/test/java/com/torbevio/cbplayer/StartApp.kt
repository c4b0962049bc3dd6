/*
 * Launches MainActivity under Robolectric and dumps what it shows, after the local PanelStub and
 * BackendStub servers have been started and the app provisioned from them. The screen, id and
 * position come from system properties and are put on the launch intent. The main looper and the
 * Compose clock are then stepped by hand to let the screen load. Last, every text in the semantics
 * tree is printed, and in native graphics mode the window is also drawn into a bitmap.
 */
package com.torbevio.cbplayer

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The start command (README), not a test: starts the stand-ins of stubs/, launches the start
 * Activity with the intent given on the command line, prints the texts on screen and, where the
 * native graphics runtime exists, saves target/screenshots/<screen>.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // Must come before the launch: constructing Stands points BackendRequests at the local
        // backend server and runs provisioning, so the Activity starts already provisioned.
        val stands = Stands()
        println("=== stand-ins: ${stands.panel}, ${stands.backend}")
        val screen = System.getProperty("screen").orEmpty().ifEmpty { "settings" }
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra("screen", screen)
        // An extra is added only when its property parses: id goes in as an Int and position as a
        // Long, so -Did=abc or an unset property adds no extra.
        System.getProperty("id").orEmpty().toIntOrNull()?.let { intent.putExtra("id", it) }
        System.getProperty("position").orEmpty().toLongOrNull()?.let { intent.putExtra("position", it) }
        rule.mainClock.autoAdvance = false // a buffering spinner animates forever
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            repeat(300) {
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
                rule.mainClock.advanceTimeBy(10)
                Thread.sleep(5)
            }
            rule.waitForIdle()
            // The matcher accepts every node, and the unmerged tree keeps child texts separate
            // instead of folding them into a parent; nodes without a Text property add nothing to
            // the list.
            val texts = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
                .fetchSemanticsNodes()
                .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            println("=== screen '$screen' shows:")
            texts.forEach { println("  $it") }
            if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
                scenario.onActivity { activity ->
                    val v = activity.window.decorView
                    // Bitmap.createBitmap throws when the decor view has zero width or height.
                    val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                    v.draw(Canvas(bmp))
                    // The path is relative to the working directory and is named after the screen,
                    // so -Dscreen unset writes target/screenshots/settings.png, replacing any
                    // earlier file.
                    val out = File("target/screenshots/$screen.png").apply { parentFile!!.mkdirs() }
                    out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("=== screenshot: ${out.absolutePath}")
                }
            }
        }
    }
}
