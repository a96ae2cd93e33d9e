/*
 * Asks the server to send a password-reset code to the entered account by email or by phone, then
 * opens ResetPasswordActivityActivity with the returned two_step_id. submitData locks the input
 * and starts the button animation. Its callback ends the animation as a success or a failure and
 * unlocks the input. Moving to the next screen waits until the success animation has finished.
 */
package net.torsalor.ghreport

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.widget.RadioButton

import com.dx.dxloadingbutton.lib.LoadingButton

import net.torsalor.ghreport.utils.disable
import net.torsalor.ghreport.utils.enable

class ForgotPasswordActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        findViewById<LoadingButton>(R.id.sendBtn).setOnClickListener { submitData() }
    }

    /**
     * The field is disabled so the submitted value cannot change while the request runs.
     */
    override fun submitData() {
        showLoader()
        findViewById<TextInputEditText>(R.id.username).disable()
        findViewById<LoadingButton>(R.id.sendBtn).startLoading()

        // The "email" field always carries the username text, even when the phone option is
        // selected; only "type" tells the two apart.
        json(httpPost("/password-reset/send", listOf(
                "email" to findViewById<TextInputEditText>(R.id.username).text,
                "type" to (if (findViewById<RadioButton>(R.id.radioEmail).isChecked) "email" else "phone")
        ))) { _, response, result ->
            if (response.statusCode == 201) {
                // A 201 response without two_step_id is still treated as a failure.
                val data = result.get().obj()

                if (data.has("two_step_id")) {
                    findViewById<LoadingButton>(R.id.sendBtn).loadingSuccessful()

                    // Navigation waits for the success animation to end. finish() then takes this
                    // screen off the back stack.
                    findViewById<LoadingButton>(R.id.sendBtn).setAnimationEndListener(object : LoadingButton.AnimationEndListener {
                        override fun onAnimationEnd(animationType: LoadingButton.AnimationType) {
                            go(Intent(this@ForgotPasswordActivity, ResetPasswordActivityActivity::class.java).apply {
                                putExtra("two_step_id", data.getInt("two_step_id"))
                            })

                            finish()
                        }
                    })
                } else {
                    findViewById<LoadingButton>(R.id.sendBtn).loadingFailed()
                    snackbarLong("Something went wrong!")
                }
            } else {
                // Any status other than 201 only marks the button as failed; no message is shown.
                findViewById<LoadingButton>(R.id.sendBtn).loadingFailed()
            }

            // This runs after every outcome, including success, where the input is re-enabled
            // before the animation ends.
            findViewById<TextInputEditText>(R.id.username).enable()
            hideLoader()
        }
    }
}
