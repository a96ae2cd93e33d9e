package net.torsalor.ghreport

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit

/** Runs main-looper tasks, advancing the clock, until cond() holds. */
fun idleMainUntil(timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
        if (System.currentTimeMillis() > end) throw AssertionError("timed out after $timeoutMs ms")
        Thread.sleep(10)
    }
}

fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)

/** Starts the backend stand-in and stores a token for [email] as the app does after sign-in. */
fun signIn(email: String = "staff@ghreport.example", password: String = "secret1"): String {
    backend.Backend.start()
    val c = URL("https://api.example/api/get-token").openConnection() as HttpURLConnection
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("$email:$password".toByteArray()))
    val token = JSONObject(c.inputStream.reader().readText()).getString("token")
    prefs().edit().putString("TOKEN", token).putBoolean("GOT_PERMISSIONS", true).commit()
    return token
}

@Suppress("UNCHECKED_CAST")
fun backendQueue(name: String) = System.getProperties()[name] as ConcurrentLinkedQueue<String>

/** Every text shown under [view], for assertions on what a screen shows. */
fun shownTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * As on a device, DCIM and Pictures lie in external storage. One folder for the whole run, since
 * FileProvider keeps the roots it first resolved for good.
 */
fun useDeviceStorage() {
    val storage = File("target/external-storage").absoluteFile.toPath()
    ShadowEnvironment.setExternalStorageDirectory(storage)
    ShadowEnvironment.setExternalStoragePublicDirectory(storage)
}

/** Creates Picasso's provider, which Robolectric does not start from the manifest, so Picasso.get() has a context. */
fun setUpPicasso() {
    Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
}
