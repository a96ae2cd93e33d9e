/*
 * Shows and edits the staffing requisition for one departure flight, with an optional camera
 * photo. onCreate reads the flight id from the intent, locks the schedule and station fields,
 * wires the image and update buttons, then calls loadData, which fetches the record, fills the
 * form and loads any stored image. takePhotoFromCamera has the camera write into capture;
 * onActivityResult compresses that file into photo and previews it, and submitData posts the
 * editable fields plus photo when it is set. Each request calls showLoader first and hideLoader in
 * its callback.
 */
package net.torsalor.ghreport

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.design.widget.TextInputEditText
import android.support.v4.content.FileProvider
import android.support.v7.widget.AppCompatImageView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.github.kittinunf.fuel.core.FileDataPart
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import id.zelory.compressor.Compressor

import io.github.iamriajul.onlinespinner.ActivityWithOnlineSpinner

import java.io.File

import net.torsalor.ghreport.utils.UI
import net.torsalor.ghreport.utils.getStringWE

import org.json.JSONObject

class UpdateDepartureFlightRequisitionActivity : BaseActivity(), ActivityWithOnlineSpinner {
    /**
     * Zero means no flight; onCreate refuses to continue with it, so loadData and submitData
     * always build their paths from a nonzero id.
     */
    private var flightId = 0
    /**
     * Also names the capture file, so every capture is written to the same DCIM file and
     * overwrites the previous one.
     */
    private val CAMERA_REQUEST_CODE = 33
    private var photo: File? = null
    /** Where the camera writes; photo changes only once a capture comes back. */
    private var capture: File? = null
    override var isScrollable: Boolean = true
    override var fieldsLoaded: Int = 0
    override var totalFieldsCount: Int = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_departure_flight_requisition)

        // Missing extras (the !! throws) and a zero id both land in the catch, which leaves the
        // screen before any request is made.
        try {
            flightId = intent.extras!!.getInt("flight_id", 0)
            if (flightId == 0) {
                throw Exception("Invalid Flight")
            }

            val flightNoText = findViewById<TextView>(R.id.flightNo)
            flightNoText.text = "Flight No: " + intent.extras!!.getString("flight_no")
            // These three are only display fields: loadData fills them, but submitData never sends
            // them.
            UI.setReadOnly(findViewById<TextInputEditText>(R.id.skd), true)
            UI.setReadOnly(findViewById<TextInputEditText>(R.id.from), true)
            UI.setReadOnly(findViewById<TextInputEditText>(R.id.to), true)

            findViewById<AppCompatImageView>(R.id.image).setOnClickListener {
                takePhotoFromCamera()
            }
            findViewById<Button>(R.id.update).setOnClickListener {
                submitData()
            }

            loadData()
        }
        catch (e: Exception) {
            onBackPressed()
        }
    }

    override fun loadData() {
        showLoader()

        // The form is filled only on status 200; any other status leaves the fields unchanged,
        // while hideLoader still runs in both cases.
        httpGet("/requisition/dep/" + flightId).json {
            _, response, result ->

            if (response.statusCode == 200) {
                val res: JSONObject = result.get().obj()
                findViewById<TextInputEditText>(R.id.skd).setText(res.getStringWE("skd"))
                findViewById<TextInputEditText>(R.id.from).setText(res.getStringWE("origin_station"))
                findViewById<TextInputEditText>(R.id.to).setText(res.getStringWE("destination"))
                findViewById<TextInputEditText>(R.id.counter_supervisor_staff).setText(res.getStringWE("counter_supervisor_staff"))
                findViewById<TextInputEditText>(R.id.counter_staff).setText(res.getStringWE("counter_staff"))
                findViewById<TextInputEditText>(R.id.paging_staff).setText(res.getStringWE("paging_staff"))
                findViewById<TextInputEditText>(R.id.pcu_staff).setText(res.getStringWE("pcu_staff"))
                findViewById<TextInputEditText>(R.id.boarding_staff).setText(res.getStringWE("boarding_staff"))
                findViewById<TextInputEditText>(R.id.bab_staff).setText(res.getStringWE("bab_staff"))
                findViewById<TextInputEditText>(R.id.spl_staff).setText(res.getStringWE("spl_staff"))
                findViewById<TextInputEditText>(R.id.wchr_staff).setText(res.getStringWE("wchr_staff"))
                findViewById<TextInputEditText>(R.id.loading_supervisor_staff).setText(res.getStringWE("loading_supervisor_staff"))
                findViewById<TextInputEditText>(R.id.loading_helper_staff).setText(res.getStringWE("loading_helper_staff"))
                findViewById<EditText>(R.id.remarks).setText(res.getStringWE("remarks"))
                // Picasso shows the loading drawable while fetching and failed_image_load if the
                // download fails; the callbacks add nothing beyond that. A photo captured later
                // replaces this image in the same view.
                if (res.getStringWE("image").isNotEmpty()) {
                    Picasso
                        .get()
                        .load("https://reports.example/uploads/" + res.getString("image"))
                        .placeholder(R.drawable.loading)
                        .error(R.drawable.failed_image_load)
                        .into(findViewById<AppCompatImageView>(R.id.image), object: Callback {
                            override fun onSuccess() {

                            }

                            override fun onError(e: java.lang.Exception?) {

                            }

                        })
                }
            }
            hideLoader()
        }
    }

    override fun submitData() {
        showLoader()

        // Each field is sent as its current editable text, so blank inputs are posted as empty
        // values and are not left out.
        httpUpload("/requisition/dep/$flightId", listOf(
            "counter_supervisor_staff" to findViewById<TextInputEditText>(R.id.counter_supervisor_staff).text,
            "counter_staff" to findViewById<TextInputEditText>(R.id.counter_staff).text,
            "paging_staff" to findViewById<TextInputEditText>(R.id.paging_staff).text,
            "pcu_staff" to findViewById<TextInputEditText>(R.id.pcu_staff).text,
            "boarding_staff" to findViewById<TextInputEditText>(R.id.boarding_staff).text,
            "bab_staff" to findViewById<TextInputEditText>(R.id.bab_staff).text,
            "spl_staff" to findViewById<TextInputEditText>(R.id.spl_staff).text,
            "wchr_staff" to findViewById<TextInputEditText>(R.id.wchr_staff).text,
            "loading_supervisor_staff" to findViewById<TextInputEditText>(R.id.loading_supervisor_staff).text,
            "loading_helper_staff" to findViewById<TextInputEditText>(R.id.loading_helper_staff).text,
            "remarks" to findViewById<EditText>(R.id.remarks).text
        )).withDataParts { _, _ ->
            if (photo != null) {
                // photo stays null until a capture has come back; without it only the
                // text fields are posted.
                listOf(FileDataPart(photo!!, name = "image", contentType = "image/webp"))
            }
            else {
                // An empty list adds no file part, so the server receives only the text fields.
                listOf()
            }
        }.raw {
            // The response is not checked: the loader is hidden whatever the outcome and the
            // screen stays open, with no success or failure shown.
            _, _, _ ->
                hideLoader()
        }
    }

    private fun takePhotoFromCamera() {
        val takePhotoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        capture = File(path, CAMERA_REQUEST_CODE.toString() + ".webp")
        // getUriForFile gives the camera app a content URI for capture; it throws if the file is
        // not under a path configured for that provider authority.
        val uri = FileProvider.getUriForFile(
            this,
            "net.excellent_soft.ghreport.provider",
            capture!!
        )
        // With EXTRA_OUTPUT the camera writes the image into capture, so the data intent in
        // onActivityResult is never read.
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        startActivityForResult(takePhotoIntent, CAMERA_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_CANCELED is treated as a finished capture, not only
        // RESULT_OK.
        if (resultCode != Activity.RESULT_CANCELED) {
            if (requestCode == CAMERA_REQUEST_CODE) {
                // The capture is scaled to at most 640 by 480, saved as WEBP at quality 50 in the
                // Pictures directory, and the returned file becomes photo, which is what
                // submitData uploads rather than the full-size capture.
                photo = Compressor(this)
                    .setMaxWidth(640)
                    .setMaxHeight(480)
                    .setQuality(50)
                    .setCompressFormat(Bitmap.CompressFormat.WEBP)
                    .setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath)
                    .compressToFile(capture)

                // The preview is decoded from the compressed file, so it shows exactly the image
                // that will be sent.
                findViewById<AppCompatImageView>(R.id.image).setImageBitmap(BitmapFactory.decodeFile(photo?.path))
            }
        }
    }
}
