/*
 * An Android screen that loads one arrival flight's traffic report from the server, fills an
 * editable form with it, and sends the edited values back to the same path, optionally with a
 * compressed camera photo. onCreate reads the flight id from the intent, attaches date-time
 * pickers and listeners, then calls loadData. The update button calls submitData, and tapping the
 * image starts the camera. onActivityResult compresses the capture into photo, which submitData
 * attaches as the "image" part. The fetched list of locations is kept in locations, so a later
 * load with a second sector can reuse it instead of requesting it again.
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
import android.widget.TextView

import com.github.kittinunf.fuel.core.FileDataPart
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import id.zelory.compressor.Compressor

import io.github.iamriajul.onlinespinner.ActivityWithOnlineSpinner
import io.github.iamriajul.onlinespinner.OnlineSpinner

import java.io.File

import net.torsalor.ghreport.utils.UI
import net.torsalor.ghreport.utils.escapeNullWithEmpty
import net.torsalor.ghreport.utils.getIntWE
import net.torsalor.ghreport.utils.getStringWE
import net.torsalor.ghreport.utils.setAsDateTime

import org.json.JSONArray

class UpdateArrivalFlightTrafficReportActivity : BaseActivity(), ActivityWithOnlineSpinner {
    override var fieldsLoaded = 0
    override var totalFieldsCount = 1
    /**
     * Stays 0 until onCreate reads the extras, and 0 is treated as an invalid flight that closes
     * the screen.
     */
    private var flightId = 0

    override var isScrollable = true

    /**
     * Also used as the base name of the capture file, so each capture writes to the same "33.webp"
     * in DCIM and replaces the previous one.
     */
    private val CAMERA_REQUEST_CODE = 33
    /**
     * Filled by the second-sector spinner's load callback the first time the locations are fetched
     * from "/formData/locations".
     */
    var locations: JSONArray? = null
    /**
     * The compressed image that is uploaded; while it is null, submitData sends no file part.
     */
    private var photo: File? = null
    /** Where the camera writes; photo changes only once a capture comes back. */
    private var capture: File? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_arrival_flight_traffic_report)
        try {
            // A missing extras bundle and a missing "flight_id" key both give 0.
            flightId = intent.extras?.getInt("flight_id", 0) ?: 0
            // Throwing here sends control to the catch below, so an invalid id closes the screen
            // before any request is made.
            if (flightId == 0) {
                throw Exception("Invalid Flight")
            }
            findViewById<TextView>(R.id.flightNo).text =
                "Flight No: ${intent.extras?.getString("flight_no")}"
            // STA and aircraft type only show server values and are left out of submitData's
            // fields.
            UI.setReadOnly(findViewById(R.id.sta), true)
            UI.setReadOnly(findViewById(R.id.ac_type), true)
            val ata = findViewById<TextInputEditText>(R.id.ata)
            setAsDateTime(ata, this)
            val firstBagSendTime = findViewById<TextInputEditText>(R.id.first_bag_send_time)
            setAsDateTime(firstBagSendTime, this)
            val lastBagSendTime = findViewById<TextInputEditText>(R.id.last_bag_send_time)
            setAsDateTime(lastBagSendTime, this)
            loadData()
            findViewById<Button>(R.id.update).setOnClickListener {
                submitData()
            }
            findViewById<AppCompatImageView>(R.id.image).setOnClickListener {
                takePhotoFromCamera()
            }
        } catch (e: Exception) {
            // Any failure during setup, including the invalid-flight exception, leaves the screen
            // through onBackPressed.
            onBackPressed()
        }
    }

    override fun loadData() {
        showLoader()
        // The GET uses the same path that submitData later uploads to, keyed by flightId.
        httpGet("/reports/traffic/flight/arr/$flightId").json { _, response, result ->
            if (response.statusCode == 200) {
                // Each field is read with getStringWE and passed through escapeNullWithEmpty
                // before setText.
                val data = result.get().obj()
                try {
                    findViewById<TextInputEditText>(R.id.sta).setText(escapeNullWithEmpty(getStringWE(data, "sta")))
                    findViewById<TextInputEditText>(R.id.ac_type).setText(escapeNullWithEmpty(getStringWE(data, "ac_type")))
                    findViewById<TextInputEditText>(R.id.ata).setText(escapeNullWithEmpty(getStringWE(data, "ata")))
                    findViewById<TextInputEditText>(R.id.ac_reg).setText(escapeNullWithEmpty(getStringWE(data, "ac_reg")))
                    findViewById<TextInputEditText>(R.id.pax_jcl).setText(escapeNullWithEmpty(getStringWE(data, "pax_jcl")))
                    findViewById<TextInputEditText>(R.id.pax_ycl).setText(escapeNullWithEmpty(getStringWE(data, "pax_ycl")))
                    findViewById<TextInputEditText>(R.id.infant).setText(escapeNullWithEmpty(getStringWE(data, "infant")))
                    findViewById<TextInputEditText>(R.id.cargo).setText(escapeNullWithEmpty(getStringWE(data, "cargo")))
                    findViewById<TextInputEditText>(R.id.mail).setText(escapeNullWithEmpty(getStringWE(data, "mail")))
                    // When the report has a second sector, its location_id is passed to the
                    // spinner as the item to preselect, and its passenger, cargo and mail fields
                    // are filled.
                    if (!data.isNull("second_sector")) {
                        val secondSector = data.getJSONObject("second_sector")
                        // With a cached array, the spinner is filled without another request;
                        // otherwise it fetches the list and the callback caches it.
                        if (locations != null) {
                            findViewById<OnlineSpinner>(R.id.secondSector_location_id).load(
                                this,
                                locations!!,
                                getIntWE(secondSector, "location_id")
                            )
                        } else {
                            findViewById<OnlineSpinner>(R.id.secondSector_location_id).load(
                                this,
                                httpGet("/formData/locations"),
                                getIntWE(secondSector, "location_id")
                            ) {
                                locations = it
                            }
                        }
                        findViewById<TextInputEditText>(R.id.secondSector_pax_jcl).setText(escapeNullWithEmpty(getStringWE(secondSector, "pax_jcl")))
                        findViewById<TextInputEditText>(R.id.secondSector_pax_ycl).setText(escapeNullWithEmpty(getStringWE(secondSector, "pax_ycl")))
                        findViewById<TextInputEditText>(R.id.secondSector_infant).setText(escapeNullWithEmpty(getStringWE(secondSector, "infant")))
                        findViewById<TextInputEditText>(R.id.secondSector_cargo).setText(escapeNullWithEmpty(getStringWE(secondSector, "cargo")))
                        findViewById<TextInputEditText>(R.id.secondSector_mail).setText(escapeNullWithEmpty(getStringWE(secondSector, "mail")))
                    } else {
                        // Without a second sector the spinner is still filled with locations, but
                        // with no preselected item.
                        findViewById<OnlineSpinner>(R.id.secondSector_location_id).load(
                            this,
                            httpGet("/formData/locations")
                        ) {
                            locations = it
                        }
                    }
                    findViewById<TextInputEditText>(R.id.first_bag_send_time).setText(escapeNullWithEmpty(getStringWE(data, "first_bag_send_time")))
                    findViewById<TextInputEditText>(R.id.last_bag_send_time).setText(escapeNullWithEmpty(getStringWE(data, "last_bag_send_time")))
                    findViewById<TextInputEditText>(R.id.parking_bay_no).setText(escapeNullWithEmpty(getStringWE(data, "parking_bay_no")))
                    findViewById<TextInputEditText>(R.id.bag_belt_no).setText(escapeNullWithEmpty(getStringWE(data, "bag_belt_no")))
                    findViewById<TextInputEditText>(R.id.remarks).setText(escapeNullWithEmpty(getStringWE(data, "remarks")))
                    // The stored image name is appended to the uploads base URL. Picasso shows the
                    // loading drawable while it fetches and the failure drawable if the load
                    // fails, and both callbacks do nothing.
                    if (!data.isNull("image")) {
                        val uri = "https://ghreport.example/uploads/${data.getString("image")}"
                        Picasso.get().load(uri)
                            .placeholder(R.drawable.loading)
                            .error(R.drawable.failed_image_load)
                            .into(findViewById<AppCompatImageView>(R.id.image), object : Callback {
                                override fun onSuccess() {

                                }

                                override fun onError(e: Exception?) {

                                }

                            });
                    }
                } catch (e: Exception) {
                    // A parse or lookup failure hides the loader and shows a message. Fields set
                    // before the failure keep their values, and the spinner may not be loaded.
                    hideLoader()
                    snackbarLong("Something went wrong!")
                }
            } else {
                // A non-200 response leaves every field empty but still fills the location
                // spinner, so a location can still be picked.
                findViewById<OnlineSpinner>(R.id.secondSector_location_id).load(
                    this,
                    httpGet("/formData/locations")
                ) {
                    locations = it
                }
            }
        }
    }

    override fun submitData() {
        showLoader()
        // Sends every editable field as a form part, with the text values and the spinner's
        // selectedItemId. The raw response handler only hides the loader.
        httpUpload(
            "/reports/traffic/flight/arr/$flightId", listOf(
                "ata" to findViewById<TextInputEditText>(R.id.ata).text,
                "ac_reg" to findViewById<TextInputEditText>(R.id.ac_reg).text,
                "pax_jcl" to findViewById<TextInputEditText>(R.id.pax_jcl).text,
                "pax_ycl" to findViewById<TextInputEditText>(R.id.pax_ycl).text,
                "infant" to findViewById<TextInputEditText>(R.id.infant).text,
                "mail" to findViewById<TextInputEditText>(R.id.mail).text,
                "cargo" to findViewById<TextInputEditText>(R.id.cargo).text,
                "secondSector_location_id" to findViewById<OnlineSpinner>(R.id.secondSector_location_id).selectedItemId,
                "secondSector_pax_jcl" to findViewById<TextInputEditText>(R.id.secondSector_pax_jcl).text,
                "secondSector_pax_ycl" to findViewById<TextInputEditText>(R.id.secondSector_pax_ycl).text,
                "secondSector_infant" to findViewById<TextInputEditText>(R.id.secondSector_infant).text,
                "secondSector_mail" to findViewById<TextInputEditText>(R.id.secondSector_mail).text,
                "secondSector_cargo" to findViewById<TextInputEditText>(R.id.secondSector_cargo).text,
                "first_bag_send_time" to findViewById<TextInputEditText>(R.id.first_bag_send_time).text,
                "last_bag_send_time" to findViewById<TextInputEditText>(R.id.last_bag_send_time).text,
                "parking_bay_no" to findViewById<TextInputEditText>(R.id.parking_bay_no).text,
                "bag_belt_no" to findViewById<TextInputEditText>(R.id.bag_belt_no).text,
                "remarks" to findViewById<TextInputEditText>(R.id.remarks).text
            )
        ).withDataParts { request, url ->
            // Attach the captured photo only when one was taken
            if (photo != null) {
                // The compressed capture is sent as the "image" part with an image/webp content
                // type.
                listOf(
                    FileDataPart(
                        photo!!,
                        name = "image",
                        contentType = "image/webp"
                    )
                )
            } else {
                // An empty list means the upload carries only the form fields.
                listOf()
            }
        }.raw { request, response, result ->
            hideLoader()
        }
    }

    private fun takePhotoFromCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The capture goes to the shared DCIM directory, while the compressed copy later goes to
        // Pictures.
        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)

        capture = File(storageDir, "${CAMERA_REQUEST_CODE}.webp")
        // With EXTRA_OUTPUT, the camera writes the full image into capture through a content URI.
        // The authority string must match a FileProvider declared for the app, or getUriForFile
        // throws.
        intent.putExtra(
            MediaStore.EXTRA_OUTPUT,
            FileProvider.getUriForFile(
                this,
                "net.excellent_soft.ghreport.provider",
                capture!!
            )
        )
        // The result comes back to onActivityResult under CAMERA_REQUEST_CODE.
        startActivityForResult(intent, CAMERA_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than a cancel counts as a capture, so photo is replaced only after a
        // capture returns.
        if (resultCode != Activity.RESULT_CANCELED && requestCode == CAMERA_REQUEST_CODE) {
            // Compresses the file the camera wrote into a WEBP at quality 50, bounded by 640 by
            // 480, and stores it in the public Pictures directory. photo then points at that new
            // file rather than at capture.
            photo = Compressor(this)
                .setMaxWidth(640)
                .setMaxHeight(480)
                .setQuality(50)
                .setCompressFormat(Bitmap.CompressFormat.WEBP)
                .setDestinationDirectoryPath(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES
                    ).absolutePath
                )
                .compressToFile(capture)
            // Decodes the compressed file for the preview, replacing any image Picasso loaded from
            // the server.
            findViewById<AppCompatImageView>(R.id.image).setImageBitmap(BitmapFactory.decodeFile(photo?.path))
        }
    }
}
