/*
 * Robolectric tests for the notification side of the app: the notification list and the dialog
 * each row opens, a push message turning into a posted system notification, a new push token being
 * stored and then sent to the backend once, and the permission prompt on the login screen. Screens
 * and the messaging service are built through the start and service helpers below. Backend traffic
 * is checked by counting entries from backendQueue("backend.log") before and after an action, and
 * stored state is read through prefs().
 */
package net.torsalor.ghreport

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import net.torsalor.ghreport.services.MyFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() runs the activity through create, start, post-create, resume and visible, so the
     * returned instance is already on screen.
     */
    private fun <T : Activity> start(cls: Class<T>): T = Robolectric.buildActivity(cls).setup().get()

    /**
     * Only create() is run on the service, which is enough to call its message and token callbacks
     * directly.
     */
    private fun service() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    /**
     * Clicks a row, waits until the newest dialog is showing, dismisses it and returns its message
     * text, so no dialog stays open when the next row is clicked.
     */
    private fun dialogMessage(row: android.view.View): String {
        row.performClick()
        idleMainUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.dismiss()
        return dialog.findViewById<TextView>(android.R.id.message).text.toString()
    }

    @Test
    fun listsNotificationsAndShowsTheirMessages() {
        signIn()
        val screen = start(NotificationActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.notificationRecyclerView)
        // All three rows must be laid out before their texts are read, because the row lookup
        // below scans child indices 0 to 2.
        idleMainUntil { list.childCount == 3 }
        val texts = shownTexts(list)
        assertTrue(texts.containsAll(listOf("Welcome to GH Report", "2024-01-05 09:00", "Roster published")))

        // Finds the row by a title among its shown texts, so the checks do not depend on the order
        // in which rows are listed.
        val row = { title: String -> (0 until 3).map { list.getChildAt(it) }.first { title in shownTexts(it) } }
        assertEquals("Bays 3 to 5 are closed tonight.", dialogMessage(row("Apron works")))
        // A notification without a body is expected to show the fixed text No Message! in its
        // dialog.
        assertEquals("No Message!", dialogMessage(row("Roster published")))
    }

    @Test
    fun pushMessagePostsANotificationThatOpensTheList() {
        val message = Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Gate change")
            putString("gcm.n.body", "TA104 boards at gate 6")
        }
        // The bundle is wrapped in a RemoteMessage and handed straight to onMessageReceived,
        // without any Firebase transport.
        service().onMessageReceived(RemoteMessage(message))

        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() also fails the test unless exactly one notification was posted for the one
        // message.
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("Gate change", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("TA104 boards at gate 6", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(R.drawable.ic_notification, posted.smallIcon.resId)
        assertEquals(app.getColor(R.color.colorPrimary), posted.color)
        // The channel named by the notification must exist in the manager, since Android 8 and
        // later do not show notifications on a missing channel.
        assertNotNull(manager.getNotificationChannel(posted.channelId))
        // The content intent is a PendingIntent, and its shadow exposes the wrapped Intent, whose
        // target must be the notification list.
        val opens = shadowOf(posted.contentIntent).savedIntent
        assertEquals(NotificationActivity::class.java.name, opens.component!!.className)
    }

    @Test
    fun newTokenIsSentOnceFromTheNextSignedInScreen() {
        // Before sign-in, the new token is expected to be kept in the FIREBASE_TOKEN preference.
        service().onNewToken("fcm-token-1")
        assertEquals("fcm-token-1", prefs().getString("FIREBASE_TOKEN", null))
        signIn()
        // Counts update requests in the backend log, so the count taken before the menu opens
        // cancels out requests from earlier steps.
        val sent = { backendQueue("backend.log").count { it == "POST /api/fcm/update" } }
        val before = sent()
        start(MenuActivity::class.java)
        // The preference being cleared marks the token as sent, and the count must then have grown
        // by exactly one.
        idleMainUntil { prefs().getString("FIREBASE_TOKEN", null) == null }
        assertEquals(before + 1, sent())

        // Opening another signed-in screen after the key was cleared must not send the token a
        // second time.
        val list = start(NotificationActivity::class.java).findViewById<RecyclerView>(R.id.notificationRecyclerView)
        idleMainUntil { list.adapter != null }
        assertEquals(before + 1, sent())
    }

    @Test
    fun permissionsAreAskedUntilGranted() {
        val asked = listOf(
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS
        )
        // Starts a fresh login screen, checks that it asks for these five permissions in this
        // order, and answers every one of them with result. On a grant, the shadow application is
        // also given the permissions, so later checks find them granted.
        val answer = { result: Int ->
            val screen = start(LoginActivity::class.java)
            val request = shadowOf(screen).lastRequestedPermission
            assertEquals(asked, request.requestedPermissions.toList())
            if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(*request.requestedPermissions)
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(asked.size) { result })
        }
        answer(PackageManager.PERMISSION_DENIED)
        // The default is true, so this assertion passes only if false was actually written after
        // the denial.
        assertFalse(prefs().getBoolean("GOT_PERMISSIONS", true))
        answer(PackageManager.PERMISSION_GRANTED)
        // Here the default is false, so only a written true passes.
        assertTrue(prefs().getBoolean("GOT_PERMISSIONS", false))
        // Once permissions are recorded as granted, a new login screen requests nothing.
        assertNull(shadowOf(start(LoginActivity::class.java)).lastRequestedPermission)
    }
}
