/*
 * Shows one flight's departure summary for editing and lets the user attach a camera photo before
 * sending it back. onCreate reads the flight id from the launching intent and wires the read-only
 * fields, the date-time picker, the photo tap and the update button. It then calls loadData, which
 * fetches the summary, fills the form and loads both online spinners. Tapping the image starts the
 * camera, which writes to capture. onActivityResult shrinks that file into photo, and submitData
 * sends photo as an optional image part alongside the form fields.
 */
package net.torsalor.ghreport

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.widget.TextView

import com.github.kittinunf.fuel.core.FileDataPart
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import id.zelory.compressor.Compressor

import io.github.iamriajul.onlinespinner.ActivityWithOnlineSpinner
import io.github.iamriajul.onlinespinner.OnlineSpinner

import java.io.File

import kotlinx.android.synthetic.main.activity_update_departure_flight_summery.*

import net.torsalor.ghreport.utils.UI
import net.torsalor.ghreport.utils.escapeNullWithEmpty
import net.torsalor.ghreport.utils.getIntWE
import net.torsalor.ghreport.utils.getStringWE
import net.torsalor.ghreport.utils.setAsDateTime

import org.json.JSONArray
import org.json.JSONObject

class UpdateDepartureFlightSummeryActivity : BaseActivity(), ActivityWithOnlineSpinner {
    /**
     * Cached spinner options. While one is null, loadData passes a fresh request for that list to
     * the spinner instead.
     */
    private var acTypes: JSONArray? = null
    private var checkInRows: JSONArray? = null
    private var photo: File? = null
    /** Where the camera writes; photo changes only once a capture comes back. */
    private var capture: File? = null
    override var isScrollable = true

    /**
     * Zero means no usable flight was passed, and onCreate leaves the screen in that case.
     */
    private var flightId: Int = 0
    private val CAMERA_REQUEST_CODE = 33
    override var totalFieldsCount = 1
    override var fieldsLoaded = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_departure_flight_summery)

        // Any exception in this block, including a missing extras bundle or an id of 0, closes the
        // screen through onBackPressed before loadData runs.
        try {
            flightId = intent.extras.getInt("flight_id", 0)
            if (flightId == 0) {
                throw Exception("Invalid Flight")
            }
            findViewById<TextView>(R.id.flightNo).text = "Flight No: ${intent.extras.getString("flight_no")}"

            // skd, from and to are filled from the server but cannot be edited, and submitData
            // does not send them.
            UI.setReadOnly(skd, true)
            UI.setReadOnly(from, true)
            UI.setReadOnly(to, true)

            counter_open_time.setAsDateTime(this)

            image.setOnClickListener { takePhotoFromCamera() }

            update.setOnClickListener {
                submitData()
            }

            loadData()
        } catch (e: Exception) {
            onBackPressed()
        }
    }

    override fun loadData() {
        showLoader()

        // On a 200 response the form is filled from the returned object. On any other status only
        // the two spinners are loaded, with no preselected item, and the text fields stay empty.
        httpGet("/summery/dep/${flightId}").json { _, response, result ->
            if (response.statusCode == 200) {
                val flight: JSONObject = result.get().obj()

                skd.setText(flight.getStringWE("skd"))
                from.setText(flight.getStringWE("origin_station"))
                to.setText(flight.getStringWE("destination"))
                // escapeNullWithEmpty is applied to these editable fields; skd, origin,
                // destination and remarks take getStringWE's result directly.
                pax_jcl.setText(flight.getStringWE("pax_jcl").escapeNullWithEmpty())
                pax_ycl.setText(flight.getStringWE("pax_ycl").escapeNullWithEmpty())
                cargo.setText(flight.getStringWE("cargo").escapeNullWithEmpty())
                mail.setText(flight.getStringWE("mail").escapeNullWithEmpty())
                vip.setText(flight.getStringWE("vip").escapeNullWithEmpty())
                wchr.setText(flight.getStringWE("wchr").escapeNullWithEmpty())
                inad_depo.setText(flight.getStringWE("inad_depo").escapeNullWithEmpty())
                counter_open_time.setText(flight.getStringWE("counter_open_time").escapeNullWithEmpty())
                remarks.setText(flight.getStringWE("remarks"))
                // Each spinner gets either the cached list or a new request, and preselects the id
                // stored on the flight.
                checkInRows?.let {
                    findViewById<OnlineSpinner>(R.id.check_in_row_id).load(this, it, flight.getIntWE("check_in_row_id"))
                } ?: run {
                    findViewById<OnlineSpinner>(R.id.check_in_row_id).load(this, httpGet("/formData/checkInRows"), flight.getIntWE("check_in_row_id"))
                }
                acTypes?.let {
                    findViewById<OnlineSpinner>(R.id.ac_type_id).load(this, it, flight.getIntWE("ac_type_id"))
                } ?: run {
                    findViewById<OnlineSpinner>(R.id.ac_type_id).load(this, httpGet("/formData/acTypes"), flight.getIntWE("ac_type_id"))
                }

                // The picture is requested only when the summary names an image. The empty
                // callbacks leave failure display to the error drawable.
                if (flight.getStringWE("image").isNotEmpty()) {
                    Picasso.get()
                        .load("https://reports.example/uploads/${flight.getString("image")}")
                        .placeholder(R.drawable.loading)
                        .error(R.drawable.failed_image_load)
                        .into(image, object : Callback {
                            override fun onSuccess() {}
                            override fun onError(e: Exception?) {}
                        })
                }
            } else {
                findViewById<OnlineSpinner>(R.id.check_in_row_id).load(this, httpGet("/formData/checkInRows"))
                findViewById<OnlineSpinner>(R.id.ac_type_id).load(this, httpGet("/formData/acTypes"))
            }
        }
    }

    override fun submitData() {
        showLoader()

        // Each value is the field's current text or the spinner's selectedItemId, taken as is with
        // no check before sending.
        val params = listOf(
                "ac_type_id" to ac_type_id.selectedItemId,
                "pax_jcl" to pax_jcl.text,
                "pax_ycl" to pax_ycl.text,
                "cargo" to cargo.text,
                "mail" to mail.text,
                "vip" to vip.text,
                "wchr" to wchr.text,
                "inad_depo" to inad_depo.text,
                "counter_open_time" to counter_open_time.text,
                "check_in_row_id" to check_in_row_id.selectedItemId,
                "remarks" to remarks.text
        )

        // The image part is added only once a capture has come back; otherwise only the form
        // fields are sent. The loader is hidden on any outcome, and the response is not read.
        httpUpload("/summery/dep/${flightId}", params)
                .withDataParts { request, url ->
                    photo?.let { listOf(FileDataPart(it, name = "image", contentType = "image/webp")) } ?: emptyList()
                }
                .raw { request, response, result ->
                    hideLoader()
                }
    }

    private fun takePhotoFromCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The name comes from the request code, so every capture overwrites the same file. capture
        // is set before launching because the camera writes to this path and onActivityResult
        // reads it back.
        capture = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "$CAMERA_REQUEST_CODE.webp")
        // The camera app is handed a content URI for capture rather than a raw file path.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "net.excellent_soft.ghreport.provider", capture!!))
        startActivityForResult(intent, CAMERA_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than a cancel counts as a capture. Compressor writes a WEBP copy of
        // capture, at most 640 by 480 and at quality 50, into the Pictures directory. That copy,
        // not the camera's file, becomes photo and the preview.
        if (resultCode != Activity.RESULT_CANCELED && requestCode == CAMERA_REQUEST_CODE) {
            photo = Compressor(this)
                    .setMaxWidth(640)
                    .setMaxHeight(480)
                    .setQuality(50)
                    .setCompressFormat(Bitmap.CompressFormat.WEBP)
                    .setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath)
                    .compressToFile(capture)
            image.setImageBitmap(BitmapFactory.decodeFile(photo?.path))
        }
    }
}
