// Stand-in for the unpublished library com.kotlinpermissions (KotlinPermissions), written from the
// app's calls: asks the system for runtime permissions not yet granted and reports the answer.
package com.kotlinpermissions

import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat

object KotlinPermissions {
    fun with(activity: FragmentActivity) = PermissionRequest(activity)
}

class PermissionRequest(private val activity: FragmentActivity) {
    private var permissions = listOf<String>()
    private var accepted: (List<String>) -> Unit = {}
    private var denied: (List<String>) -> Unit = {}
    private var foreverDenied: (List<String>) -> Unit = {}

    fun permissions(vararg permissions: String) = apply { this.permissions = permissions.toList() }

    /** Gets all the asked permissions once every one is granted. */
    fun onAccepted(callback: (List<String>) -> Unit) = apply { accepted = callback }

    /** Gets the refused permissions the system may still ask for. */
    fun onDenied(callback: (List<String>) -> Unit) = apply { denied = callback }

    /** Gets the refused permissions the system will no longer ask for. */
    fun onForeverDenied(callback: (List<String>) -> Unit) = apply { foreverDenied = callback }

    /**
     * Reports at once when everything is granted; otherwise asks through a headless fragment,
     * which gets the result that the activity does not forward. A prompt dismissed without an
     * answer reports nothing.
     */
    fun ask() {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            accepted(permissions)
            return
        }
        val fragment = PermissionFragment()
        fragment.request = this
        activity.supportFragmentManager.beginTransaction().add(fragment, "KotlinPermissions")
            .commitNowAllowingStateLoss()
        fragment.requestPermissions(missing.toTypedArray(), 1)
    }

    internal fun report(permissions: Array<String>, grantResults: IntArray) {
        val refused = permissions.filterIndexed { i, _ -> grantResults[i] != PackageManager.PERMISSION_GRANTED }
        if (refused.isEmpty()) {
            accepted(this.permissions)
            return
        }
        val (askable, forever) = refused.partition {
            ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
        }
        if (askable.isNotEmpty()) denied(askable)
        if (forever.isNotEmpty()) foreverDenied(forever)
    }
}

class PermissionFragment : Fragment() {
    internal var request: PermissionRequest? = null

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.isNotEmpty()) request?.report(permissions, grantResults)
        fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
    }
}
