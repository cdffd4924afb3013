package com.mimevia.tools.mypicturebooks

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import standin.StandInServer
import java.io.File

/**
 * The host's part for tests and the README's start: the stand-in server, device-like storage,
 * Picasso's provider (the host creates manifest providers) and the manifest's launcher activity.
 */
object AppHost {
    /** Book zips the library stand-in serves; it reads the folder on each catalogue request. */
    val libraryFolder = File(System.getProperty("java.io.tmpdir"), "mpb-library-" + ProcessHandle.current().pid()).apply { mkdirs() }

    private var started = false

    /**
     * Starts the stand-in once per JVM. Another Robolectric sandbox of this JVM may hold the port
     * already; it serves the same folder, so that is fine.
     */
    fun standIn() {
        if (started) return
        started = true
        try {
            StandInServer(System.getProperty("standin.keystore", "target/standin/server.p12"),
                System.getProperty("standin.pass", "changeit").toCharArray(), 443, libraryFolder)
        } catch (e: java.net.BindException) {
            println("stand-in: port 443 already served in this JVM")
        }
    }

    /**
     * As on a device, the app's external cache lies in a "cache" folder (Android/data/<package>/cache),
     * which the create screen tells working files by; Robolectric's default layout has none.
     * FileProvider remembers its roots across tests, whose folders differ.
     */
    fun deviceLikeStorage() {
        val app = RuntimeEnvironment.getApplication()
        val root = File(RuntimeEnvironment.getTempDirectory().createIfNotExists("storage").toFile(), "Android/data/${app.packageName}/cache")
        ShadowEnvironment.setExternalStorageDirectory(root.apply { mkdirs() }.toPath())
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    fun launch(): Activity {
        standIn()
        deviceLikeStorage()
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.mimevia.tools.mypicturebooks.com.squareup.picasso")
        val ctx = RuntimeEnvironment.getApplication()
        val launch: Intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: error("no LAUNCHER activity")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(cls, launch).setup().get()
    }

    /** Runs the main looper until [done] holds; background work runs on its own threads meanwhile. */
    fun waitFor(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
