/*
 * Base activity that wraps each screen's layout in a shared container, loads the stored API token
 * and sends authenticated HTTP calls through Fuel. Each request built by the
 * httpGet/httpPost/httpPut/httpPatch/httpUpload helpers gets a bearer header from preRequest. The
 * json and raw wrappers then run preResponse before the caller's handler. preResponse reacts to
 * status codes by logging out, showing snackbars and calling the overridable loadData or
 * submitData. Snackbars and the loader look up views in activity_base, so they depend on the
 * layout being set through the overridden setContentView.
 */
package net.torsalor.ghreport

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.Toast

import com.github.kittinunf.fuel.json.FuelJson as Json
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.fuel.core.DataPart
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.requests.UploadRequest
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPatch
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.httpPut
import com.github.kittinunf.fuel.httpUpload
import com.github.kittinunf.result.Result
import com.kotlinpermissions.KotlinPermissions

import io.github.iamriajul.blurview.BlurView

import java.net.URL

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

import net.torsalor.ghreport.utils.getIntWE
import net.torsalor.ghreport.utils.gone
import net.torsalor.ghreport.utils.visible

/**
 * Subclasses set isScrollable before calling setContentView, and override loadData and submitData
 * to take part in the shared reload and retry handling.
 */
abstract class BaseActivity : AppCompatActivity() {
    protected lateinit var prefs: SharedPreferences
    protected var token: String? = null

    protected open var isScrollable = false
    protected open var showSubtitle = true

    /**
     * Mirrors the GOT_PERMISSIONS preference and decides in onCreate whether the permission prompt
     * is shown.
     */
    private var gotPermissions = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = getSharedPreferences("settings", Context.MODE_PRIVATE)
        token = prefs.getString("TOKEN", null)

        // Clears Fuel's global response interceptors on the shared FuelManager instance, so they
        // are cleared again every time any subclass is created.
        FuelManager.instance.removeAllResponseInterceptors()

        gotPermissions = prefs.getBoolean("GOT_PERMISSIONS", false)
        if(!gotPermissions)
            getPermissions()

        // Runs before the request below but does not wait for it; both calls are asynchronous.
        saveFCMToken()

        // With a stored token, requests the API base path and caches carrier_id on a 200 response.
        // Without a token no request is made and CARRIER_ID keeps its previous value.
        token?.apply {
            httpGet("").json { _, response, result ->
                if (response.statusCode == 200) {
                    prefs.edit().putInt("CARRIER_ID", result.get().obj().getIntWE("carrier_id"))
                        .apply()
                }
            }
        }
    }

    /**
     * Sends a pending Firebase token only when both the API token and a non-empty FIREBASE_TOKEN
     * exist. The key is removed after a 200 response, so a failed upload is tried again on the
     * next onCreate.
     */
    private fun saveFCMToken() {
        token?.apply {
            prefs.getString("FIREBASE_TOKEN", null)?.takeIf { it.isNotEmpty() }?.apply {
                // This local shadows the API token field, but only inside this block; the
                // Authorization header still comes from the field via preRequest.
                val token = prefs.getString("FIREBASE_TOKEN", "none")
                httpPost(
                    "/fcm/update",
                    listOf("token" to token)
                ).response { _, response, _ ->
                    if (response.statusCode == 200) {
                        prefs.edit().remove("FIREBASE_TOKEN").apply()
                    }
                }
            }
        }
    }

    private fun getPermissions() {
        // The flag is set before asking, and the denial callbacks reset it to false, so the prompt
        // comes back on a later onCreate only after a denial.
        prefs.edit().putBoolean("GOT_PERMISSIONS", true).apply()
        KotlinPermissions
            .with(this)
            .permissions(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_SMS,
                Manifest.permission.RECEIVE_SMS
            )
            .onAccepted {

            }
            .onDenied {
                prefs.edit().putBoolean("GOT_PERMISSIONS", false).apply()
            }.onForeverDenied {
                prefs.edit().putBoolean("GOT_PERMISSIONS", false).apply()
            }
            .ask()
    }

    /**
     * Each http* helper adds the caller's uri to the fixed API base and passes params to Fuel. For
     * example, "/fcm/update" becomes the base followed by /fcm/update.
     */
    fun httpGet(
        uri: String,
        params: List<Pair<String, Any?>>? = null
    ): Request =

        ("https://service.example/api" + uri).httpGet(params).preRequest()


    fun httpPost(
        uri: String,
        params: List<Pair<String, Any?>>? = null
    ): Request =
        ("https://service.example/api" + uri).httpPost(params).preRequest()


    fun httpPut(
        uri: String,
        params: List<Pair<String, Any?>>? = null
    ): Request =
        ("https://service.example/api" + uri).httpPut(params).preRequest()


    fun httpPatch(
        uri: String,
        params: List<Pair<String, Any?>>? = null
    ): Request =
        ("https://service.example/api" + uri).httpPatch(params).preRequest()


    fun httpUpload(
        uri: String,
        params: List<Pair<String, Any?>>? = null
    ): UploadRequest =
        ("https://service.example/api" + uri).httpUpload(params, Method.POST).preRequest()

    /** Fuel 2 form of the 1.x `dataParts` callback: adds the parts it returns to the upload. */
    fun UploadRequest.withDataParts(parts: (Request, URL) -> Iterable<DataPart>): UploadRequest =
        add(*parts(this, url).toList().toTypedArray())

    /**
     * Adds the Accept header, then runs the shared preResponse handling before the caller's
     * handler. A 401, for example, starts logout even though the handler still runs afterwards.
     */
    fun Request.json(
        customError: Boolean = false,
        handler: (Request, Response, Result<Json, FuelError>) -> Unit
    ) {
        header("Accept" to "application/json")
        responseJson { req, res, result ->
            preResponse(req, res, customError)
            handler(req, res, result)
        }
    }

    /**
     * The non-extension form takes the request as an argument and has its own JVM name, so it does
     * not clash on the JVM with the extension of the same name.
     */
    @JvmName("jsonOf")
    fun json(request: Request, customError: Boolean = false, handler: (Request, Response, Result<Json, FuelError>) -> Unit) =
        request.json(customError, handler)

    fun Request.raw(
        customError: Boolean = false,
        handler: (Request, Response, Result<ByteArray, FuelError>) -> Unit
    ) {
        response { req, res, result ->
            preResponse(req, res, customError)
            handler(req, res, result)
        }
    }

    @JvmName("rawOf")
    fun raw(request: Request, customError: Boolean = false, handler: (Request, Response, Result<ByteArray, FuelError>) -> Unit) =
        request.raw(customError, handler)

    /**
     * Generic over T, so an UploadRequest stays an UploadRequest and the helpers above can return
     * the concrete type.
     */
    private fun <T : Request> T.preRequest(): T {

        header("Authorization" to "Bearer $token")

        return this
    }

    /**
     * customError turns off only the connection and server-error snackbar; the 401, success and
     * 429 handling still run.
     */
    fun preResponse(
        request: Request,
        response: Response,
        customError: Boolean = false
    ) {

        Log.d("HttpDebug", "${request.method.name} ${request.url} = ${response.statusCode} : ${response.responseMessage}")

        if (response.statusCode == 401)
            logout()

        if (request.method == Method.POST || request.method == Method.PUT) {

            // Any status from 200 to 230 on a POST or PUT counts as success. For example, a 201
            // shows "Success" and calls loadData to refresh the screen.
            if (response.statusCode in 200..230) {
                snackbarShort("Success")

                loadData()
            }
        }


        if (response.statusCode == 429) {
            snackbarIndefinite("Too Many Requests! Please wait some time.")
        }

        // Status -1 or any status of 500 and above is reported with the no-internet text. The
        // RETRY action calls submitData for a POST and loadData for every other method, including
        // PUT.
        if (!customError && (response.statusCode == -1 || response.statusCode >= 500)) {
            if (request.method == Method.POST)
                Snackbar.make(
                    findViewById<CoordinatorLayout>(R.id.container),
                    getNoInternetText(),
                    Snackbar.LENGTH_INDEFINITE
                ).setAction("RETRY") { submitData() }
                    .show()
            else
                Snackbar.make(
                    findViewById<CoordinatorLayout>(R.id.container),
                    getNoInternetText(),
                    Snackbar.LENGTH_INDEFINITE
                ).setAction("RETRY") { loadData() }
                    .show()
        }
    }

    /**
     * Inflates the subclass layout into the CoordinatorLayout with id container inside
     * activity_base. Snackbars, the loader views and the retry bars all rely on this wrapper.
     */
    override fun setContentView(layoutResID: Int) {

        val container = layoutInflater.inflate(R.layout.activity_base, null, false)

        // The flag is read while the layout is being inflated, so a subclass must set it before it
        // calls setContentView.
        if (isScrollable) {
            val sv = ScrollView(this)
            sv.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            layoutInflater.inflate(layoutResID, sv, true)
            container.findViewById<CoordinatorLayout>(R.id.container).addView(sv)
        } else
            layoutInflater.inflate(layoutResID, container.findViewById<CoordinatorLayout>(R.id.container), true)

        super.setContentView(container)
    }

    override fun onResume() {
        super.onResume()
        if (showSubtitle)
            // Any exception from setting the subtitle, for example when there is no action bar, is
            // ignored so that onResume still finishes.
            try {
                supportActionBar?.subtitle = resources.getString(R.string.app_name)
            } catch (ignore: Exception) {
            }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super.onBackPressed, which usually finishes the activity, and replaces the
        // default exit animation.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    protected fun getNoInternetText(): String = net.torsalor.ghreport.utils.getNoInternetText(this)

    /**
     * Removes only TOKEN from preferences. The in-memory token field and other keys such as
     * CARRIER_ID are left as they are.
     */
    fun logout(
        message: String = "Session Expired!"
    ) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

        prefs.edit()
            .remove("TOKEN")
            .apply()

        goLogin()
    }

    open fun hideLoader() {
        findViewById<MaterialProgressBar>(R.id.progressBar).gone()
        findViewById<BlurView>(R.id.blurView).gone()
    }

    open fun showLoader() {
        findViewById<MaterialProgressBar>(R.id.progressBar).visible()
        findViewById<BlurView>(R.id.blurView).visible()
    }

    protected fun goHome() {

        val go = Intent(this, MenuActivity::class.java)
        go.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        go.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)

        // The flags clear the task, so MenuActivity becomes the new root; finish then also closes
        // this activity.
        go(go)

        finish()
    }

    protected fun goLogin(
        returnAfterSuccess: Boolean = true
    ) {

        val go = Intent(this, LoginActivity::class.java)
        if (returnAfterSuccess)
            // The class name of the current subclass lets the login screen know which activity to
            // open after a successful login.
            go.putExtra("On_Login_Success_Redirect_To", javaClass.name)
        go.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        go.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)

        go(go)

        finish()
    }

    fun go(intent: Intent) {
        startActivity(intent)
        overridePendingTransition(R.anim.enter, R.anim.exit)
    }

    fun go(cls: Class<*>) {
        startActivity(Intent(this, cls))
        overridePendingTransition(R.anim.enter, R.anim.exit)
    }

    fun snackbarShort(message: String) {
        Snackbar.make(findViewById<CoordinatorLayout>(R.id.container), message, Snackbar.LENGTH_SHORT).show()
    }

    fun snackbarLong(message: String) {
        Snackbar.make(findViewById<CoordinatorLayout>(R.id.container), message, Snackbar.LENGTH_LONG).show()
    }

    fun snackbarIndefinite(message: String) {
        Snackbar.make(findViewById<CoordinatorLayout>(R.id.container), message, Snackbar.LENGTH_INDEFINITE).show()
    }

    /**
     * With no token the options menu is not shown at all, so the logout item is available only
     * when a token is loaded.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (token == null) {

            return false
        }

        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.logout -> {
                // The explicit return exits the function directly; the value of the when
                // expression is used only by the else branch.
                logout("Logout Success")
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    //Override if needed
    open fun loadData() {

    }

    //Override if needed
    protected open fun submitData() {

    }
}
