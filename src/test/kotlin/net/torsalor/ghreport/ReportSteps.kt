package net.torsalor.ghreport

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import io.github.iamriajul.onlinespinner.OnlineSpinner
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Steps shared by the arrival and departure report tests. */
object ReportSteps {
    /** Opens [menu] as the flight chooser does, taps [button] and opens the report screen it starts. */
    fun <T : Activity> openFromMenu(menu: Class<out Activity>, flightId: Int, flightNo: String, button: Int, screen: Class<T>): T {
        signIn()
        // a device creates the manifest's providers at start, Robolectric does not: Picasso needs its own
        setUpPicasso()
        val intent = Intent(RuntimeEnvironment.getApplication(), menu).putExtra("flight_id", flightId).putExtra("flight_no", flightNo)
        val m = Robolectric.buildActivity(menu, intent).setup().get()
        m.findViewById<View>(button).performClick()
        val next = shadowOf(m).nextStartedActivity
        assertEquals(screen.name, next.component!!.className)
        assertEquals(flightId, next.getIntExtra("flight_id", 0))
        assertEquals(flightNo, next.getStringExtra("flight_no"))
        return open(screen, next).also { assertEquals("Flight No: $flightNo", text(it, "flightNo")) }
    }

    /** Starts [screen] and waits until its loader is hidden. */
    fun <T : Activity> open(screen: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(screen, intent).setup().get().also { a ->
            idleMainUntil { a.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        }

    /** Taps Update, waits for "Success", then opens the screen afresh for the same flight. */
    fun <T : Activity> updateAndReopen(a: T): T {
        a.findViewById<View>(R.id.update).performClick()
        idleMainUntil { "Success" in shownTexts(a.window.decorView) }
        return open(a.javaClass, a.intent)
    }

    fun id(a: Activity, name: String) = a.resources.getIdentifier(name, "id", a.packageName)

    fun text(a: Activity, name: String) = a.findViewById<TextView>(id(a, name)).text.toString()

    fun spinner(a: Activity, name: String) = a.findViewById<OnlineSpinner>(id(a, name))

    fun fill(a: Activity, values: Map<String, String>) = values.forEach { (k, v) -> a.findViewById<TextView>(id(a, k)).text = v }

    fun assertShown(a: Activity, values: Map<String, String>) = values.forEach { (k, v) -> assertEquals(k, v, text(a, k)) }

    /** Taps [name], answers the date and then the time dialog; returns the text the field must show. */
    fun pickDateTime(a: Activity, name: String, day: Int, hour: Int, minute: Int): String {
        a.findViewById<View>(id(a, name)).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(2024, 2, day)
            onClick(this, DialogInterface.BUTTON_POSITIVE)
        }
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(hour, minute)
            onClick(this, DialogInterface.BUTTON_POSITIVE)
        }
        return "2024-03-%02d %02d:%02d".format(day, hour, minute).also { assertEquals(it, text(a, name)) }
    }

    /**
     * Plays the camera: a 1280x960 capture is written where the screen asked; then the camera is opened
     * again and cancelled, leaving no file there. Returns the compressed copy, which the screen keeps.
     */
    fun takePhoto(a: Activity): File {
        useDeviceStorage()
        a.findViewById<View>(R.id.image).performClick()
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        assertEquals("content://net.excellent_soft.ghreport.provider/dcim/33.webp",
            started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT).toString())
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "33.webp").apply {
            parentFile!!.mkdirs()
            outputStream().use { Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null)
        a.findViewById<View>(R.id.image).performClick()
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "33.webp").delete()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        val preview = (a.findViewById<ImageView>(R.id.image).drawable as BitmapDrawable).bitmap
        val compressed = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "33.webp")
        assertEquals(listOf(640, 480, compressed.path), listOf(preview.width, preview.height, shadowOf(preview).createdFromPath))
        return compressed
    }

    /** Requests logged by the backend after the first [from]. */
    fun logSince(from: Int) = backendQueue("backend.log").toList().drop(from)
}
