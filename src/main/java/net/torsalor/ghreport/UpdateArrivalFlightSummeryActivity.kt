/*
 * Loads, shows and edits the arrival summary of one flight, and can attach a new camera photo
 * before uploading. onCreate reads flight_id from the intent extras, wires the image and update
 * views, then calls loadData. loadData fills the read-only schedule fields and the editable counts
 * from the server, and preselects the aircraft type in the online spinner. Tapping the image
 * starts a capture into capture. onActivityResult compresses that capture into photo, which
 * submitData sends as a file part next to the form fields.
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
import io.github.iamriajul.onlinespinner.OnlineSpinner
import java.io.File
import net.torsalor.ghreport.utils.UI
import net.torsalor.ghreport.utils.escapeNullWithEmpty
import net.torsalor.ghreport.utils.getIntWE
import net.torsalor.ghreport.utils.getStringWE
import org.json.JSONArray

class UpdateArrivalFlightSummeryActivity : BaseActivity(), ActivityWithOnlineSpinner {

    override var isScrollable: Boolean = true
    private var flightId: Int = 0
    private var acTypes: JSONArray? = null
    private var photo: File? = null
    /** Where the camera writes; photo changes only once a capture comes back. */
    private var capture: File? = null
    /**
     * Serves both as the activity request code and as the capture file name, so every capture is
     * written to the same file, 33.webp, and overwrites the one before.
     */
    private val CAMERA_REQUEST_CODE = 33

    override var fieldsLoaded = 0

    override var totalFieldsCount = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_arrival_flight_summery)

        try {
            // A missing extras bundle makes the !! throw, and a flight_id of 0 or an absent one is
            // rejected here. The catch below handles both by calling onBackPressed, so the screen
            // closes instead of loading an invalid flight.
            flightId = intent.extras!!.getInt("flight_id", 0)
            if (flightId == 0) throw Exception("Invalid Flight")

            findViewById<TextView>(R.id.flightNo).text =
                "Flight No: ${intent.extras!!.getString("flight_no")}"

            // Schedule, origin and destination come from the server and are not part of the
            // submitted list, so they are locked against editing.
            UI.setReadOnly(findViewById<TextInputEditText>(R.id.sta), true)
            UI.setReadOnly(findViewById<TextInputEditText>(R.id.from), true)
            UI.setReadOnly(findViewById<TextInputEditText>(R.id.to), true)

            findViewById<AppCompatImageView>(R.id.image).setOnClickListener {
                takePhotoFromCamera()
            }

            findViewById<Button>(R.id.update).setOnClickListener {
                submitData()
            }

            loadData()
        } catch (e: Exception) {
            onBackPressed()
        }
    }

    override fun loadData() {
        showLoader()
        // On a 200 reply every field is filled and the spinner is preselected. On any other status
        // only the spinner is loaded, with no preselected id, and the form fields stay empty.
        httpGet("/summery/arr/$flightId").json { request, response, result ->
            if (response.statusCode == 200) {
                result.get().obj().let {
                    findViewById<TextInputEditText>(R.id.sta).setText(it.getStringWE("sta"))
                    findViewById<TextInputEditText>(R.id.from).setText(it.getStringWE("origin_station"))
                    findViewById<TextInputEditText>(R.id.to).setText(it.getStringWE("destination"))
                    findViewById<TextInputEditText>(R.id.pax_jcl).setText(
                        it.getStringWE("pax_jcl").escapeNullWithEmpty()
                    )
                    findViewById<TextInputEditText>(R.id.pax_ycl).setText(
                        it.getStringWE("pax_ycl").escapeNullWithEmpty()
                    )
                    findViewById<TextInputEditText>(R.id.cargo).setText(
                        it.getStringWE("cargo").escapeNullWithEmpty()
                    )
                    findViewById<TextInputEditText>(R.id.mail).setText(
                        it.getStringWE("mail").escapeNullWithEmpty()
                    )
                    findViewById<TextInputEditText>(R.id.vip).setText(
                        it.getStringWE("vip").escapeNullWithEmpty()
                    )
                    findViewById<TextInputEditText>(R.id.wchr).setText(
                        it.getStringWE("wchr").escapeNullWithEmpty()
                    )
                    findViewById<TextInputEditText>(R.id.inad_depo).setText(
                        it.getStringWE("inad_depo").escapeNullWithEmpty()
                    )
                    findViewById<TextInputEditText>(R.id.um_yp).setText(
                        it.getStringWE("um_yp").escapeNullWithEmpty()
                    )
                    findViewById<TextInputEditText>(R.id.barding_gate).setText(
                        it.getStringWE("barding_gate").escapeNullWithEmpty()
                    )

                    // Unlike the count fields above, remarks are set without escapeNullWithEmpty.
                    findViewById<EditText>(R.id.remarks).setText(
                        it.getStringWE("remarks")
                    )

                    // Both branches preselect the saved ac_type_id. The first reuses the acTypes
                    // array, the second has the spinner fetch its list from /formData/acTypes.
                    if (acTypes != null)
                        findViewById<OnlineSpinner>(R.id.ac_type_id).let { os ->
                            os.load(
                                this,
                                acTypes!!,
                                it.getIntWE("ac_type_id")
                            )
                        }
                    else findViewById<OnlineSpinner>(R.id.ac_type_id).let { os ->
                        os.load(
                            this, httpGet("/formData/acTypes"), it.getIntWE("ac_type_id")
                        )
                    }
                    // The stored photo is fetched only when the image name is non-empty. Picasso
                    // shows the loading drawable while the download runs and the failed drawable
                    // if it fails, and the callbacks add nothing to that.
                    if (it.getStringWE("image").length > 0)
                        Picasso.get()
                            .load("https://reports.example/uploads/${it.getString("image")}")
                            .placeholder(R.drawable.loading).error(R.drawable.failed_image_load)
                            .into(findViewById<AppCompatImageView>(R.id.image),
                                object : Callback {
                                    override fun onSuccess() {

                                    }

                                    override fun onError(e: Exception?) {

                                    }
                                })
                }
            } else findViewById<OnlineSpinner>(R.id.ac_type_id).let { os ->
                os.load(this, httpGet("/formData/acTypes"))
            }
        }
    }

    /**
     * Sends the spinner's selected id and the current text of each editable field to the same path
     * that loadData reads. The sta, from and to fields are left out.
     */
    override fun submitData() {
        showLoader()
        httpUpload(
            "/summery/arr/$flightId",
            listOf(
                "ac_type_id" to findViewById<OnlineSpinner>(R.id.ac_type_id).selectedItemId,
                "pax_jcl" to findViewById<TextInputEditText>(R.id.pax_jcl).text,
                "pax_ycl" to findViewById<TextInputEditText>(R.id.pax_ycl).text,
                "cargo" to findViewById<TextInputEditText>(R.id.cargo).text,
                "mail" to findViewById<TextInputEditText>(R.id.mail).text,
                "vip" to findViewById<TextInputEditText>(R.id.vip).text,
                "wchr" to findViewById<TextInputEditText>(R.id.wchr).text,
                "inad_depo" to findViewById<TextInputEditText>(R.id.inad_depo).text,
                "um_yp" to findViewById<TextInputEditText>(R.id.um_yp).text,
                "barding_gate" to findViewById<TextInputEditText>(R.id.barding_gate).text,
                "remarks" to findViewById<EditText>(R.id.remarks).text
            )
        )
            .withDataParts { request, url ->
                if (photo != null) {
                    // The content type matches the WEBP format that onActivityResult compresses
                    // to. When no capture has come back, no file part is sent.
                    listOf(FileDataPart(photo!!, name = "image", contentType = "image/webp"))
                } else listOf()
            }.raw { request, response, result ->
                hideLoader()
            }
    }

    private fun takePhotoFromCamera() {
        val takePhotoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // The camera writes into the public DCIM directory.
        val storageDir =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)

        capture = File(storageDir, "${CAMERA_REQUEST_CODE}.webp")

        // The camera app receives a content URI rather than a file path. getUriForFile throws if
        // the capture's directory is not among the paths configured for that provider authority.
        takePhotoIntent.putExtra(
            MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                this, "net.excellent_soft.ghreport.provider", capture!!
            )
        )

        // The result comes back through onActivityResult with this same request code.
        startActivityForResult(takePhotoIntent, CAMERA_REQUEST_CODE)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // A cancelled capture returns early, so photo and the image shown keep their earlier
        // values.
        if (resultCode == Activity.RESULT_CANCELED) return

        when (requestCode) {
            CAMERA_REQUEST_CODE -> {
                // Scales the capture to fit within 640 by 480 at quality 50, in WEBP, and writes
                // it into the public Pictures directory. The result replaces photo, so the next
                // submitData uploads it.
                this.photo = Compressor(this)
                    .setMaxWidth(640)
                    .setMaxHeight(480)
                    .setQuality(50)
                    .setCompressFormat(Bitmap.CompressFormat.WEBP)
                    .setDestinationDirectoryPath(
                        Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES
                        ).absolutePath
                    )
                    .compressToFile(this.capture)

                // The preview is decoded from the compressed file, so it shows what will actually
                // be uploaded.
                findViewById<AppCompatImageView>(R.id.image).setImageBitmap(
                    BitmapFactory.decodeFile(photo?.path)
                )

            }
        }
    }

}
