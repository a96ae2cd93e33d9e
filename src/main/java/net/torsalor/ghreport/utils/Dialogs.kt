/*
 * Checks whether the device has a connected network and shows short alert dialogs with fixed
 * messages. Each top-level function taking a Context has an extension twin that only delegates to
 * it, so both call forms give the same result.
 */
package net.torsalor.ghreport.utils

import android.content.Context
import android.net.ConnectivityManager
import android.support.v7.app.AlertDialog

fun isNetworkAvailable(context: Context): Boolean {
    val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // With no active network this is null, and the == true comparison turns that into false.
    return connectivity.activeNetworkInfo?.isConnected == true
}

@JvmName("isNetworkAvailableExt")
fun Context.isNetworkAvailable(): Boolean = isNetworkAvailable(this)

/**
 * The message for a request that got no usable answer; its wording depends on connectivity.
 */
fun getNoInternetText(context: Context): String =
    if (isNetworkAvailable(context))
        "Can't connect to the server right now, please retry sometimes later!"
    else
        "No internet connection!"

/**
 * Shows [message] in a dialog with an OK button.
 */
fun showDialog(context: Context, message: String) {
    AlertDialog.Builder(context)
        .setMessage(message)
        .setPositiveButton("OK", null)
        .show()
}

/**
 * FlightsTest waits for this exact text, and for the connection text below, so rewording them
 * breaks those waits.
 */
fun showNoDataFoundDialog(context: Context) = showDialog(context, "No Data Found!")

@JvmName("showNoDataFoundDialogExt")
fun Context.showNoDataFoundDialog() = showNoDataFoundDialog(this)

fun showCantEstablishConnectionDialog(context: Context) =
    showDialog(context, "Can't establish connection with the server, please try again later!")

@JvmName("showCantEstablishConnectionDialogExt")
fun Context.showCantEstablishConnectionDialog() = showCantEstablishConnectionDialog(this)

fun showConnectToInternetDialog(context: Context) = showDialog(context, "Please connect to the internet!")

@JvmName("showConnectToInternetDialogExt")
fun Context.showConnectToInternetDialog() = showConnectToInternetDialog(this)
