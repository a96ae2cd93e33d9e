// Stand-in for the Android host's part of the README start: starts the backend stand-in, launches the
// manifest's launcher activity under Robolectric and prints what its first screen shows.
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        backend.Backend.start()
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        println("${cls.simpleName}: ${activity.title}")
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) println("  ${view.javaClass.simpleName} \"${view.text}\"" + (view.hint?.let { " (${it})" } ?: ""))
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
