/*
 * Completes a password reset using a two-step id passed in the launching intent, a code and a new
 * password. onCreate reads the id and leaves the screen if it is missing. The change button calls
 * submitData, which checks the fields and sends a PATCH to "/password-reset/reset". A 200 response
 * plays the button's success animation and then goes to login; any other status shows the failed
 * state.
 */
package net.torsalor.ghreport

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.widget.EditText
import com.dx.dxloadingbutton.lib.LoadingButton
import net.torsalor.ghreport.utils.afterTextChanged

class ResetPasswordActivityActivity : BaseActivity()   {

    /**
     * Zero means no id was supplied, since getInt falls back to 0.
     */
    private var mTwoStepId : Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password_activity)
        try {
            // If the intent has no extras, assigning null to this non-null Bundle throws. That
            // case and an id of 0 both end in the catch block, which calls onBackPressed.
            val bundle : Bundle = intent.extras
            mTwoStepId = bundle.getInt("two_step_id",0)

            if(mTwoStepId == 0) {
                throw Exception()
            }
        } catch (e: Exception) {
            onBackPressed()
        }

        val changeBtn = findViewById<LoadingButton>(R.id.changeBtn)
        changeBtn.setOnClickListener {
            submitData()
        }
    }

    override fun submitData() {
        // check if fields are empty
        val code = findViewById<TextInputEditText>(R.id.code).text!!
        if(code.isEmpty()) {return}
        val password = findViewById<EditText>(R.id.password).text
        if(password.isEmpty()) {return}

        if(findViewById<EditText>(R.id.password_confirmation).text.isEmpty()) {
            return
        }

        // When the fields differ, the error is shown on the confirmation field. A text listener
        // clears it as soon as the two fields match.
        if(findViewById<EditText>(R.id.password_confirmation).text.toString() != findViewById<EditText>(R.id.password).text.toString()) {
            findViewById<EditText>(R.id.password_confirmation).error =
                    "Password Confirmation does not match!"
            findViewById<EditText>(R.id.password_confirmation).afterTextChanged {
                if(findViewById<EditText>(R.id.password_confirmation).text.toString() == findViewById<EditText>(R.id.password).text.toString()) {
                    findViewById<EditText>(R.id.password_confirmation).error = null
                }
            }
            return
        }

        showLoader()
        findViewById<LoadingButton>(R.id.changeBtn).startLoading()

        // The id is sent as an Int, while the code and password are sent as the fields' current
        // Editable values.
        val parameters = listOf(
                "two_step_id" to mTwoStepId,
                "code" to findViewById<TextInputEditText>(R.id.code).text,
                "password" to findViewById<EditText>(R.id.password).text
        )

        httpPatch("/password-reset/reset", parameters).json { request, response, result ->
            when(response.statusCode) {
                200 -> {
                    findViewById<LoadingButton>(R.id.changeBtn).loadingSuccessful()
                    // Login opens only once the success animation has finished.
                    findViewById<LoadingButton>(R.id.changeBtn).setAnimationEndListener {
                        goLogin(false)
                    }
                }
                else -> {
                    findViewById<LoadingButton>(R.id.changeBtn).loadingFailed()
                }
            }

            // The loader is hidden for every status code.
            hideLoader()
        }

    }
}
