/*
 * Loads an arrival flight's requisition from the server, lets the user edit its staff counts and
 * remarks, take a new photo and upload them. onCreate reads the flight id from the intent and
 * calls loadData, which fills the form; the Update button calls submitData, which posts the edited
 * fields as multipart data. Tapping the image starts the camera, which writes to capture;
 * onActivityResult compresses that file into photo and previews it. submitData attaches photo only
 * once a capture has succeeded.
 */
package net.torsalor.ghreport

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment.DIRECTORY_DCIM
import android.os.Environment.DIRECTORY_PICTURES
import android.os.Environment.getExternalStoragePublicDirectory
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.content.Intent
import com.github.kittinunf.fuel.core.FileDataPart
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import id.zelory.compressor.Compressor
import io.github.iamriajul.onlinespinner.ActivityWithOnlineSpinner
import java.io.File
import kotlinx.android.synthetic.main.activity_update_arrival_flight_requisition.*
import net.torsalor.ghreport.utils.UI
import net.torsalor.ghreport.utils.getStringWE

class UpdateArrivalFlightRequisitionActivity : BaseActivity(), ActivityWithOnlineSpinner {
    override var fieldsLoaded: Int = 0
    override var totalFieldsCount: Int = 2
    private var flightId = 0
    override var isScrollable: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_arrival_flight_requisition)

        try {
            flightId = intent.extras!!.getInt("flight_id", 0)
            // A missing extras bundle fails at the !! and a zero or absent flight_id throws here;
            // both land in the catch below, which leaves the screen before any request is made.
            if (flightId == 0) throw Exception("Invalid Flight")

            flightNo.text = "Flight No: ${intent.extras!!.getString("flight_no")}"

            // These three fields are filled by loadData but are not part of the upload in
            // submitData.
            UI.setReadOnly(sta, true)
            UI.setReadOnly(from, true)
            UI.setReadOnly(to, true)


            image.setOnClickListener {
                takePhotoFromCamera()
            }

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
        // Fields are filled only on a 200 response; hideLoader runs whatever the status, so the
        // loader always clears once the callback fires.
        httpGet(
            "/requisition/arr/$flightId"
        ).json { _, response, result ->
            if (response.statusCode == 200) {
                val json = result.get().obj()
                sta.setText(json.getStringWE("sta"))
                from.setText(json.getStringWE("origin_station"))
                to.setText(json.getStringWE("destination"))
                spl_staff.setText(json.getStringWE("spl_staff"))
                wchr_staff.setText(json.getStringWE("wchr_staff"))
                off_load_supervisor_staff.setText(json.getStringWE("off_load_supervisor_staff"))
                off_load_helper_staff.setText(json.getStringWE("off_load_helper_staff"))
                remarks.setText(json.getStringWE("remarks"))

                // The image is requested only when the server returns a non-empty name, so a
                // flight with no stored photo leaves the view unchanged.
                if (json.getStringWE("image").length > 0) {
                    Picasso
                        .get().load("https://reports.example/uploads/${json.getString("image")}")
                        .placeholder(R.drawable.loading).error(R.drawable.failed_image_load)
                        .into(image,object :Callback{
                            override fun onSuccess() {

                            }

                            override fun onError(e: Exception?) {

                            }
                        })
                }

            }
            hideLoader()
        }
    }


    override fun submitData() {
        showLoader()
        // Sends each text field's current contents under the same key that loadData reads it from,
        // so the two sides of the form stay paired.
        httpUpload(
            "/requisition/arr/$flightId",
            listOf(
                "spl_staff" to (spl_staff.text),
                "wchr_staff" to (wchr_staff.text),
                "off_load_supervisor_staff" to (off_load_supervisor_staff.text),
                "off_load_helper_staff" to (off_load_helper_staff.text),
                "remarks" to (remarks.text)
            )
        )
            .withDataParts { _, _ ->
            // Attach the photo only when one was taken
            if(photo!=null){
                // photo is read when the request body is built, so a capture finished before
                // Update is pressed is included.
                listOf(
                    FileDataPart(
                        photo!!,
                        name = "image",
                        contentType = "image/webp")
                )
            }
            else listOf()
        }
            .raw { _, _, _ ->
                hideLoader()
            }
    }

    /**
     * Compressed WEBP ready for upload; null until a capture succeeds in onActivityResult.
     */
    private var photo: File? = null
    /** Where the camera writes; photo changes only once a capture comes back. */
    private var capture: File? = null
    /**
     * Also used as the capture file name, so every capture writes to the same 33.webp in DCIM.
     */
    private val CAMERA_REQUEST_CODE = 33
    private fun takePhotoFromCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        capture = File(
            getExternalStoragePublicDirectory(DIRECTORY_DCIM),
            "$CAMERA_REQUEST_CODE.webp"
        )
        // The camera app gets a content URI from FileProvider for this activity's provider
        // authority, not a raw file path, and writes the full image to capture.
        takePictureIntent.putExtra(
            MediaStore.EXTRA_OUTPUT,
            FileProvider.getUriForFile(
                this,
                "net.excellent_soft.ghreport.provider",
                capture!!
            )
        )
        startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled capture returns here, so any earlier photo stays attached.
        if (resultCode == Activity.RESULT_CANCELED) return

        if (requestCode == CAMERA_REQUEST_CODE) {
            // Shrinks the capture to fit within 640 by 480 at quality 50 and writes a WEBP copy
            // into Pictures.
            photo = Compressor(this)
                .setMaxWidth(640)
                .setMaxHeight(480)
                .setQuality(50)
                .setCompressFormat(Bitmap.CompressFormat.WEBP)
                .setDestinationDirectoryPath(
                    getExternalStoragePublicDirectory(DIRECTORY_PICTURES).absolutePath
                )
                .compressToFile(capture)
            // Previews the compressed file, not the raw capture, so the screen shows what will be
            // uploaded.
            image.setImageBitmap(
                BitmapFactory.decodeFile(photo?.path)
            )
        }
    }
}
