/*
 * Runs the second login step: a six-digit code, typed by the user or delivered through the
 * OTPListener callback, is posted with the step id from the launching intent to the verify
 * endpoint. A 200 reply stores the returned token in prefs and opens LoginActivity. The resend
 * button posts the same id with the email or phone channel, and on success hides itself behind a
 * sixty-second countdown driven by a Handler. Both requests report through the LoadingButton's
 * success or failure animation, and any navigation waits for that animation to end.
 */
package net.torsalor.ghreport

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.RadioButton
import android.widget.Toast
import android.view.inputmethod.InputMethodManager

import com.dx.dxloadingbutton.lib.LoadingButton
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_login_two_step.*

import net.torsalor.ghreport.interfaces.OTPListener
import net.torsalor.ghreport.utils.gone
import net.torsalor.ghreport.utils.isNetworkAvailable
import net.torsalor.ghreport.utils.visible

/**
 * As the OTPListener, it lets a code delivered from outside fill the field and start verification
 * without typing.
 */
class LoginTwoStepActivity : BaseActivity(), OTPListener {

    /**
     * Step id from the launching intent's "TWO_STEP_ID" extra, where 0 means absent; it is sent as
     * "two_step_id" with both the verify and resend requests.
     */
    private var twoStepId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_two_step)

        val bundle = intent.extras
        // With no extras at all, the !! throws here before the zero check is reached.
        twoStepId = bundle!!.getInt("TWO_STEP_ID", 0)

        if (twoStepId == 0) {
            finish()
        }

        // onResume repeats this focus and also forces the soft keyboard open.
        codeView.requestFocus()
        codeView.performClick()
        /*Verify on "Enter Press" of Keyboard*/

        codeView.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
                attemptVerify()
                return@setOnEditorActionListener true
            }

            false
        }

        verifyBtn.setOnClickListener {
            attemptVerify()
        }

        sendBtn.setOnClickListener {
            attemptResend()
        }
    }

    override fun otpReceived(code: Int?) {
        // Forwards to the Int overload below; a null code makes the !! throw, so -1 is the value
        // that means "no code".
        otpReceived(code!!)
    }

    private fun attemptResend() {
        sendBtn.startLoading()

        val radioEmail = findViewById<RadioButton>(R.id.radioEmail)
        // Any radio state other than email checked is sent as "phone".
        val type = if (radioEmail.isChecked) "email" else "phone"

        val data = listOf("two_step_id" to twoStepId, "type" to type)

        "https://ghreport.example/api/resend/otp".httpPost(data)
                .response { _, response, _ ->
                    if (response.statusCode == 200) {
                        sendBtn.loadingSuccessful()
                        sendBtn.setAnimationEndListener(object : LoadingButton.AnimationEndListener {
                            override fun onAnimationEnd(animationType: LoadingButton.AnimationType) {
                                showResend()
                            }
                        })
                    } else if (response.statusCode == 401) {
                        sendBtn.loadingFailed()
                        Toast.makeText(this, "Something went wrong!", Toast.LENGTH_LONG).show()
                        // Back to the login screen, clearing the task
                        sendBtn.setAnimationEndListener(object : LoadingButton.AnimationEndListener {
                            override fun onAnimationEnd(animationType: LoadingButton.AnimationType) {
                                val intent = Intent(applicationContext, LoginActivity::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                go(intent)
                                finish()
                            }
                        })
                    } else if (response.statusCode == 503) {
                        snackbarLong("Error! Can't send the code, try switching Email/Phone sending option.")
                        sendBtn.loadingFailed()
                    } else {
                        sendBtn.loadingFailed()
                        // Any other status, including no response, picks its message from
                        // isNetworkAvailable, and RETRY calls attemptResend again.
                        val message = if (isNetworkAvailable())
                            "Can't connect to the server right now, please retry sometimes later!"
                        else
                            "No internet connection!"
                        Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG)
                                .setAction("RETRY") { attemptResend() }
                                .show()
                    }
                }
    }

    /**
     * Seconds left before resend is offered again; showResend sets it to 60 and the countdown
     * lowers it to 0.
     */
    internal var resendTimer = 60

    private fun showResend() {
        sendBtn.reset()

        sendBtn.gone()
        resendInTextView.visible()
        resendTimer = 60

        // Handler() binds to the calling thread's Looper, so each countdown step runs on the
        // thread that called showResend.
        val handler = Handler()
        // Counts down once per second until the resend button shows again
        val countdown: Runnable = object : Runnable {
            override fun run() {
                // Trace: the first run, one second after start, shows 60 and leaves 59; the
                // sixtieth run shows 1 and leaves 0; the run at about 61 seconds brings the button
                // back and resets the timer to 60.
                if (resendTimer == 0) {
                    runOnUiThread {
                        sendBtn.visible()
                        resendInTextView.gone()
                    }
                    resendTimer = 60
                } else {
                    // If the send button is already visible, the Runnable ends without posting
                    // itself again.
                    if (sendBtn.visibility == View.GONE) {
                        resendInTextView.text = "You can Resend in " + resendTimer + " Seconds..."
                        resendTimer--
                        handler.postDelayed(this, TimeUnit.SECONDS.toMillis(1))
                    }
                }
            }
        }

        handler.postDelayed(countdown, TimeUnit.SECONDS.toMillis(1))
    }

    private fun attemptVerify() {
        val code = codeView.text.toString()
        // Only the length is checked, so "12a456" passes and goes to the server as typed.
        if (code.length != 6) {
            Snackbar.make(coordinatorLayout, "Please Enter 6-Digits Code First!", Snackbar.LENGTH_LONG).show()
            return
        }

        verifyBtn.startLoading()

        val data = listOf("two_step_id" to twoStepId, "code" to code)

        "https://ghreport.example/api/verify/two-step".httpPost(data)
                .responseJson { _, response, result ->
                    if (response.statusCode == 200) {
                        val token = result.get().obj().getString("token")
                        prefs.edit().putString("TOKEN", token).apply()
                        verifyBtn.loadingSuccessful()
                        verifyBtn.setAnimationEndListener(object : LoadingButton.AnimationEndListener {
                            override fun onAnimationEnd(animationType: LoadingButton.AnimationType) {
                                val intent = Intent(applicationContext, LoginActivity::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                                go(intent)
                                finish()
                            }
                        })
                    } else if (response.statusCode == 401) {
                        verifyBtn.loadingFailed()
                        Snackbar.make(coordinatorLayout, "Your entered Code was invalid/expired!.", Snackbar.LENGTH_LONG)
                                .setAction("RETRY") { attemptVerify() }
                                .show()
                    } else {
                        verifyBtn.loadingFailed()
                        val message = if (isNetworkAvailable())
                            "Can't connect to the server right now, please retry sometimes later!"
                        else
                            "No internet connection!"
                        Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG)
                                .setAction("RETRY") { attemptVerify() }
                                .show()
                    }
                }
    }

    override fun onResume() {
        super.onResume()
        codeView.requestFocus()
        codeView.performClick()

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Runs on every return to the screen; SHOW_FORCED keeps the keyboard up until it is hidden
        // explicitly.
        imm.showSoftInput(codeView, InputMethodManager.SHOW_FORCED)
    }

    fun otpReceived(code: Int) {
        // -1 is treated as "no code". Any other value fills the field as six digits, leading zeros
        // put back, and the button click runs attemptVerify.
        if (code != -1) {
            // For example, 4521 becomes "004521", which meets the six-character check in
            // attemptVerify; performClick goes through the same listener as a tap.
            codeView.setText(code.toString().padStart(6, '0'))
            verifyBtn.performClick()
        }
    }
}
