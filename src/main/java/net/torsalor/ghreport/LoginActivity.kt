/*
 * Runs a login screen that first tries to reuse a stored token and otherwise collects an email and
 * password. On create, attemptAutoLogin checks an existing token with a request; a 200 answer
 * forwards to onLoginSuccess, and any other answer brings the form back. attemptLogin checks the
 * fields locally, disables them and sends the credentials to a token endpoint. A returned token is
 * saved under "TOKEN" and checked again through attemptAutoLogin, and a reply without a token
 * opens the two-step screen. On failure the fields are enabled again: a 401 marks the password,
 * and other statuses show a retry snackbar.
 */
package net.torsalor.ghreport

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v4.widget.NestedScrollView
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import com.dx.dxloadingbutton.lib.LoadingButton
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.fuel.core.extensions.authenticate
import com.github.kittinunf.fuel.httpGet

class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_login);
        title = "Login";

        // Runs before the listeners are attached and does nothing while token is null, so a user
        // with no saved token just sees the form.
        attemptAutoLogin()

        // The keyboard's done action, or IME_NULL from an enter key, submits the same way as the
        // button; returning true consumes the event.
        findViewById<EditText>(R.id.password).setOnEditorActionListener({ textView, id, keyEvent ->
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                attemptLogin()
                true
            } else {
                false
            }
        })

        findViewById<LoadingButton>(R.id.login_button).setOnClickListener {
            attemptLogin()
        }

        findViewById<Button>(R.id.forgot_pass).setOnClickListener {
            go(ForgotPasswordActivity::class.java)
        }
    }

    private fun onLoginSuccess() {
        try {
            val extras = intent.extras
            // The caller can name the activity to open next in the "On_Login_Success_Redirect_To"
            // extra, and MenuActivity is the default; if any step here throws, such as a class
            // name that does not resolve, goHome is used instead.
            val redirectToClassName = extras.getString("On_Login_Success_Redirect_To", MenuActivity::class.java.name)
            val clazz = Class.forName(redirectToClassName)
            val redirect = Intent(this, clazz)
            redirect.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // CLEAR_TASK together with NEW_TASK starts the target as the root of a fresh task, so
            // Back cannot return to this login screen.
            redirect.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            go(redirect)
            finish()
        } catch (e: Exception) {
            goHome()
        }
    }

    internal fun attemptAutoLogin() {
        if (token != null) {
            showProgress(true)
            // Only a 200 counts as a valid token; any other status shows the form again and leaves
            // token as it is.
            raw(httpGet("", null), true) { _, response, _ ->
                if (response.statusCode == 200) {
                    onLoginSuccess()
                } else {
                    showProgress(false)
                }
            }
        }
    }

    internal fun attemptLogin() {
        // Reset errors.
        findViewById<AutoCompleteTextView>(R.id.email).error = null;
        findViewById<EditText>(R.id.password).error = null;

        // Store values at the time of the login attempt.
        val email = findViewById<AutoCompleteTextView>(R.id.email).text.toString();
        val password = findViewById<EditText>(R.id.password).text.toString();

        var cancel = false;
        var focusView: View? = null;


        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            findViewById<EditText>(R.id.password).error = getString(R.string.error_invalid_password);
            focusView = findViewById<EditText>(R.id.password);
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            findViewById<AutoCompleteTextView>(R.id.email).error = getString(R.string.error_field_required);
            focusView = findViewById<AutoCompleteTextView>(R.id.email);
            cancel = true;
        } else if (!isEmailValid(email)) {
            findViewById<AutoCompleteTextView>(R.id.email).error = getString(R.string.error_invalid_email);
            focusView = findViewById<AutoCompleteTextView>(R.id.email);
            cancel = true;
        }

        // cancel is true if either check failed; then no request is sent.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView?.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            findViewById<LoadingButton>(R.id.login_button).startLoading();
            // The inputs stay disabled while the request runs; every branch that does not leave
            // the screen enables them again.
            findViewById<AutoCompleteTextView>(R.id.email).isEnabled = false
            findViewById<EditText>(R.id.password).isEnabled = false

            "https://api.example/api/get-token".httpGet().authenticate(email, password).responseJson { request, response, result ->
                if (response.statusCode == 200) {
                    val resultObj = result.get().obj()
                    // A 200 reply carrying "token" completes the login; a 200 reply without it is
                    // read as a two-step challenge identified by "two_step_id".
                    if (resultObj.has("token")) {
                        token = resultObj.getString("token")
                        // The token is saved with apply, which writes in the background. After the
                        // success animation, attemptAutoLogin checks the new token and navigates
                        // on a 200.
                        prefs.edit().putString("TOKEN", token).apply()
                        findViewById<LoadingButton>(R.id.login_button).loadingSuccessful()
                        findViewById<LoadingButton>(R.id.login_button).setAnimationEndListener({
                            attemptAutoLogin()
                        })
                    } else {
                        // two-step authentication
                        findViewById<LoadingButton>(R.id.login_button).loadingSuccessful()
                        // The form is reset before the two-step screen opens, so returning to this
                        // activity shows usable fields.
                        findViewById<LoadingButton>(R.id.login_button).setAnimationEndListener({
                            findViewById<AutoCompleteTextView>(R.id.email).isEnabled = true
                            findViewById<EditText>(R.id.password).isEnabled = true
                            findViewById<LoadingButton>(R.id.login_button).reset()
                            val twoStepId = resultObj.getInt("two_step_id")
                            val twoStep = Intent(this, LoginTwoStepActivity::class.java)
                            twoStep.putExtra("TWO_STEP_ID", twoStepId)
                            go(twoStep)
                        })
                    }
                } else if (response.statusCode == 401) {
                    findViewById<AutoCompleteTextView>(R.id.email).isEnabled = true
                    findViewById<EditText>(R.id.password).isEnabled = true
                    findViewById<LoadingButton>(R.id.login_button).loadingFailed()
                    findViewById<EditText>(R.id.password).error = getString(R.string.error_incorrect_password);
                    findViewById<EditText>(R.id.password).requestFocus();
                } else {
                    findViewById<AutoCompleteTextView>(R.id.email).isEnabled = true
                    findViewById<EditText>(R.id.password).isEnabled = true
                    findViewById<LoadingButton>(R.id.login_button).loadingFailed()
                    // Any other status shows a snackbar that stays until dismissed; RETRY calls
                    // attemptLogin again, which reads the current field values.
                    Snackbar.make(findViewById<CoordinatorLayout>(R.id.container), getNoInternetText(), Snackbar.LENGTH_INDEFINITE).setAction("RETRY", {
                        attemptLogin()
                    }).show()
                }
            }
        }
    }

    private fun isEmailValid(email: String): Boolean {
        // Only the length is checked, with more than one character required: "a" fails and "ab"
        // passes. isPasswordValid applies the same rule.
        return email.length > 1;
    }

    private fun isPasswordValid(password: String): Boolean {
        return password.length > 1;
    }

    private fun showProgress(show: Boolean) {
        // Each view's visibility is set at once and set again in onAnimationEnd, so the final
        // state holds after the alpha fade; the form and the spinner always take opposite states.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong();

        findViewById<NestedScrollView>(R.id.login_form).setVisibility(if (show) View.GONE else View.VISIBLE);
        findViewById<NestedScrollView>(R.id.login_form).animate().setDuration(shortAnimTime).alpha(if (show) 0f else 1f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<NestedScrollView>(R.id.login_form).setVisibility(if (show) View.GONE else View.VISIBLE);
                    }
                });

        // The spinner mirrors the form: visible and fading in to alpha 1 when show is true, gone
        // and fading out otherwise.
        findViewById<ProgressBar>(R.id.login_progress).setVisibility(if (show) View.VISIBLE else View.GONE);
        findViewById<ProgressBar>(R.id.login_progress).animate().setDuration(shortAnimTime).alpha(if (show) 1f else 0f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<ProgressBar>(R.id.login_progress).setVisibility(if (show) View.VISIBLE else View.GONE);
                    }
                });
    }
}
