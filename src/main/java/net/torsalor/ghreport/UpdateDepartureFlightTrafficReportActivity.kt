/*
 * Lets a user edit the departure traffic report of one flight, given by id, and send it back with
 * an optional camera photo. onCreate checks the id, locks the schedule fields and calls loadData.
 * loadData fetches the report and fills the form, including an optional second sector whose
 * location spinner is filled from the locations list. The image view starts the camera, and
 * onActivityResult shrinks the capture into photo. submitData then attaches photo as an image part
 * next to the form fields.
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
import net.torsalor.ghreport.utils.UI
import net.torsalor.ghreport.utils.escapeNullWithEmpty
import net.torsalor.ghreport.utils.getIntWE
import net.torsalor.ghreport.utils.getStringWE
import net.torsalor.ghreport.utils.setAsDateTime
import org.json.JSONArray
import java.io.File

class UpdateDepartureFlightTrafficReportActivity : BaseActivity(), ActivityWithOnlineSpinner {

    /**
     * Zero means no flight: onCreate treats it as invalid, so every request path built from it has
     * a real id.
     */
    private var flightId: Int = 0
    /**
     * Null until the first spinner load returns its fetched list through the callback. After that,
     * loadData hands this array to the spinner instead of requesting the locations again.
     */
    var locations : JSONArray? = null
    override var isScrollable: Boolean = true

    override var fieldsLoaded: Int = 0

    /**
     * The screen loads exactly one OnlineSpinner, secondSector_location_id.
     */
    override var totalFieldsCount : Int = 1

    override fun onOnlineSpinnerCompleted() {
        super<ActivityWithOnlineSpinner>.onOnlineSpinnerCompleted()
    }

    /**
     * Also used as the capture's file name, so each capture writes "33.webp" in DCIM and replaces
     * the one before.
     */
    private val CAMERA_REQUEST_CODE: Int = 33
    /**
     * Stays null until a capture has been compressed. submitData adds an image part only while
     * this is non-null.
     */
    private var photo: File? = null
    /** Where the camera writes; photo changes only once a capture comes back. */
    private var capture: File? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_departure_flight_traffic_report)
        // A missing or invalid flight closes the screen
        try {
            // Missing extras fall back to 0 through the elvis operator, so an intent without
            // "flight_id" fails the check below.
            this.flightId = intent.extras?.getInt("flight_id", 0) ?: 0
            if (flightId == 0) throw Exception("Invalid Flight")

            findViewById<TextView>(R.id.flightNo).text = "Flight No: ${intent.extras?.getString("flight_no")}"
            UI.setReadOnly(findViewById<TextInputEditText>(R.id.std), true)
            UI.setReadOnly(findViewById<TextInputEditText>(R.id.ac_type), true)
            // Only the actual departure time gets a date-time picker. The scheduled time and
            // aircraft type are filled from the server and stay read-only.
            findViewById<TextInputEditText>(R.id.atd).setAsDateTime(this)
            loadData()

            findViewById<Button>(R.id.update).setOnClickListener { submitData() }

            findViewById<AppCompatImageView>(R.id.image).setOnClickListener {
                takePhotoFromCamera()
            }
        } catch (e: Exception) {
            onBackPressed()
        }
    }


    override fun loadData() {
        showLoader()
        // On status 200 the form is filled from the response. Any other status leaves the fields
        // empty and only loads the location spinner.
        httpGet("/reports/traffic/flight/dep/$flightId").json { request, response, result ->
            if (response.statusCode == 200) {
                val res = result.get().obj()

                try {
                    res.getStringWE("std").let { findViewById<TextInputEditText>(R.id.std).setText(it.escapeNullWithEmpty()) }
                    res.getStringWE("ac_type").let { findViewById<TextInputEditText>(R.id.ac_type).setText(it.escapeNullWithEmpty()) }
                    res.getStringWE("atd").let { findViewById<TextInputEditText>(R.id.atd).setText(it.escapeNullWithEmpty()) }
                    res.getStringWE("ac_reg").let { findViewById<TextInputEditText>(R.id.ac_reg).setText(it.escapeNullWithEmpty()) }
                    res.getStringWE("pax_jcl").let { findViewById<TextInputEditText>(R.id.pax_jcl).setText(it.escapeNullWithEmpty()) }
                    res.getStringWE("pax_ycl").let { findViewById<TextInputEditText>(R.id.pax_ycl).setText(it.escapeNullWithEmpty()) }
                    res.getStringWE("infant").let { findViewById<TextInputEditText>(R.id.infant).setText(it.escapeNullWithEmpty()) }
                    res.getStringWE("cargo").let { findViewById<TextInputEditText>(R.id.cargo).setText(it.escapeNullWithEmpty()) }
                    res.getStringWE("mail").let { findViewById<TextInputEditText>(R.id.mail).setText(it.escapeNullWithEmpty()) }
                    res.getStringWE("pla").let { findViewById<TextInputEditText>(R.id.pla).setText(it.escapeNullWithEmpty()) }
                    res.getStringWE("plu").let { findViewById<TextInputEditText>(R.id.plu).setText(it.escapeNullWithEmpty()) }

                    // JSONObject.isNull is true both for a missing key and for JSON null, so
                    // either case takes the else branch.
                    if (!res.isNull("second_sector")) {
                        val secondSector = res.getJSONObject("second_sector")
                        // A cached list is reused with the saved location_id preselected.
                        // Otherwise the list is fetched, and the callback stores it in locations
                        // for later loads.
                        locations?.let { findViewById<OnlineSpinner>(R.id.secondSector_location_id).load(this, it, secondSector.getIntWE("location_id")) } ?: run {
                            findViewById<OnlineSpinner>(R.id.secondSector_location_id).load(this, httpGet("/formData/locations"), secondSector.getIntWE("location_id")) {
                                locations = it
                            }
                        }
                        secondSector.getStringWE("pax_jcl").let { findViewById<TextInputEditText>(R.id.secondSector_pax_jcl).setText(it.escapeNullWithEmpty()) }
                        secondSector.getStringWE("pax_ycl").let { findViewById<TextInputEditText>(R.id.secondSector_pax_ycl).setText(it.escapeNullWithEmpty()) }
                        secondSector.getStringWE("infant").let { findViewById<TextInputEditText>(R.id.secondSector_infant).setText(it.escapeNullWithEmpty()) }
                        secondSector.getStringWE("cargo").let { findViewById<TextInputEditText>(R.id.secondSector_cargo).setText(it.escapeNullWithEmpty()) }
                        secondSector.getStringWE("mail").let { findViewById<TextInputEditText>(R.id.secondSector_mail).setText(it.escapeNullWithEmpty()) }
                    } else {
                        // With no second sector, the spinner is still loaded with nothing
                        // preselected, so the user can add one.
                        findViewById<OnlineSpinner>(R.id.secondSector_location_id).load(this, httpGet("/formData/locations")) {
                            locations = it
                        }
                    }
                    res.getStringWE("remarks").let { findViewById<TextInputEditText>(R.id.remarks).setText(it.escapeNullWithEmpty()) }

                    // The report stores only a file name, which is appended to the uploads path.
                    // Picasso shows the loading drawable first and swaps in the failure drawable
                    // if the load fails.
                    if (!res.isNull("image")) {
                        Picasso.get().load("https://reports.example/uploads/${res.getString("image")}")
                            .placeholder(R.drawable.loading)
                            .error(R.drawable.failed_image_load)
                            .into(findViewById<AppCompatImageView>(R.id.image), object : Callback {
                                override fun onSuccess() {
                                }

                                override fun onError(e: Exception?) {
                                }
                            })
                    }
                } catch (e: Exception) {
                    // Fields set before the failing key keep their values. The user is told that
                    // loading went wrong.
                    hideLoader()
                    snackbarLong("Something went wrong!")
                }
            } else {
                // The spinner is loaded here as well, so the second sector location stays
                // selectable when the report could not be read.
                findViewById<OnlineSpinner>(R.id.secondSector_location_id).load(this, httpGet("/formData/locations")) {
                    locations = it
                }
            }
        }
    }

    override fun submitData() {
        showLoader()
        // Posts multipart data to the same path loadData reads from. The second sector fields are
        // sent whether or not the report had a second sector, and the location is sent as the
        // spinner's selected item id.
        httpUpload("/reports/traffic/flight/dep/$flightId", listOf(
            "atd" to findViewById<TextInputEditText>(R.id.atd).text,
            "ac_reg" to findViewById<TextInputEditText>(R.id.ac_reg).text,

            "pax_jcl" to findViewById<TextInputEditText>(R.id.pax_jcl).text,
            "pax_ycl" to findViewById<TextInputEditText>(R.id.pax_ycl).text,
            "infant" to findViewById<TextInputEditText>(R.id.infant).text,
            "mail" to findViewById<TextInputEditText>(R.id.mail).text,
            "cargo" to findViewById<TextInputEditText>(R.id.cargo).text,

            "pla" to findViewById<TextInputEditText>(R.id.pla).text,
            "plu" to findViewById<TextInputEditText>(R.id.plu).text,

            "secondSector_location_id" to findViewById<OnlineSpinner>(R.id.secondSector_location_id).selectedItemId,
            "secondSector_pax_jcl" to findViewById<TextInputEditText>(R.id.secondSector_pax_jcl).text,
            "secondSector_pax_ycl" to findViewById<TextInputEditText>(R.id.secondSector_pax_ycl).text,
            "secondSector_infant" to findViewById<TextInputEditText>(R.id.secondSector_infant).text,
            "secondSector_mail" to findViewById<TextInputEditText>(R.id.secondSector_mail).text,
            "secondSector_cargo" to findViewById<TextInputEditText>(R.id.secondSector_cargo).text,
            "remarks" to findViewById<TextInputEditText>(R.id.remarks).text

        )).withDataParts { _, _ ->
            if (photo != null)
                // The content type matches the WEBP format that onActivityResult asks Compressor
                // to produce. Once the upload returns, the loader is hidden whatever the response.
                listOf(FileDataPart(photo!!, name = "image", contentType = "image/webp"))
            else listOf()
        }.raw { request, response, result ->
            hideLoader()
        }
    }

    private fun takePhotoFromCamera() {
        // EXTRA_OUTPUT below makes the camera write its full-size image into capture through a
        // FileProvider content Uri. Because of that, onActivityResult reads the file and ignores
        // the returned Intent.
        val takePhotoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        capture =
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "$CAMERA_REQUEST_CODE.webp")
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
            FileProvider.getUriForFile(this, "net.excellent_soft.ghreport.provider", capture!!))
        startActivityForResult(takePhotoIntent, CAMERA_REQUEST_CODE)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled capture leaves photo and the preview as they were, so an earlier photo is
        // still uploaded.
        if (resultCode == Activity.RESULT_CANCELED) {
        } else if (requestCode == CAMERA_REQUEST_CODE) {
            // The image is scaled to fit 640 by 480 at quality 50 and written as WEBP into
            // Pictures. For example, a 4000 by 3000 capture ends up no larger than 640 by 480
            // before upload.
            photo = Compressor(this).setMaxWidth(640).setMaxHeight(480).setQuality(50)
                .setCompressFormat(Bitmap.CompressFormat.WEBP)
                .setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath)
                .compressToFile(capture)
            // The preview is decoded from the compressed file, so it shows the same image that
            // submitData will send.
            findViewById<AppCompatImageView>(R.id.image).setImageBitmap(BitmapFactory.decodeFile(photo?.path))
        }
    }

}
