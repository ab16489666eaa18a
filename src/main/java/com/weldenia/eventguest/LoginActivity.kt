/*
 * Runs a sign-in screen. It checks the email and password fields locally, then sends them to
 * Api.auth as a network background task. On success it stores the returned Event in Realm, fetches
 * the timeline messages with the same two values and closes with RESULT_OK. One progress dialog
 * covers the whole chain, from login() until onLoginFinish() or the auth error path dismisses it.
 * Each task is tagged with the activity, so onDestroy can cancel any that are still running.
 */
package com.weldenia.eventguest

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.weldenia.eventguest.api.Api
import com.weldenia.eventguest.api.Timeline
import com.weldenia.eventguest.api.model.Event
import com.weldenia.eventguest.utils.background.Background
import com.weldenia.eventguest.utils.background.Call

import io.realm.Realm

class LoginActivity : AppCompatActivity() {

    /**
     * Kept as a field so that the callbacks of both requests, and onDestroy, can dismiss the same
     * dialog.
     */
    private var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // The keyboard action on the password field submits the form; returning true consumes the
        // event.
        findViewById<EditText>(R.id.password).setOnEditorActionListener(TextView.OnEditorActionListener { textView, id, keyEvent ->
            attemptLogin()
            true
        })

        findViewById<Button>(R.id.email_sign_in_button).setOnClickListener { _: View -> attemptLogin() }
        findViewById<Button>(R.id.learnmore).setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.learn_more_link)))) }
    }


    /**
     * Both checks run before deciding. If the password is "ab" and the email is empty, both errors
     * show and focus goes to the email field, because that check runs last. An empty password
     * skips validation and goes straight to login().
     */
    fun attemptLogin() {
        findViewById<TextInputLayout>(R.id.codeLayout).error = null
        findViewById<TextInputLayout>(R.id.passwordLayout).error = null

        val emailString = findViewById<EditText>(R.id.email).text.toString()
        val passwordString = findViewById<EditText>(R.id.password).text.toString()

        var cancel = false
        var focusView: View? = null


        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(passwordString) && !isPasswordValid(passwordString)) {
            findViewById<TextInputLayout>(R.id.passwordLayout).error = getString(R.string.error_invalid_password)
            focusView = findViewById<EditText>(R.id.password)
            cancel = true
        }

        // Check that the email field isn't empty.
        if (TextUtils.isEmpty(emailString)) {
            findViewById<TextInputLayout>(R.id.codeLayout).error = getString(R.string.error_field_required)
            focusView = findViewById<EditText>(R.id.email)
            cancel = true
        }

        // focusView is never null here, since every branch that sets cancel also sets focusView.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView!!.requestFocus()
        } else {
            login()
        }
    }

    private fun login() {
        // The dialog is indeterminate and stays up across both requests.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true)
        Background.withNetwork().execute(object : Call<Event> {
                override fun call(): Event? {
                    // The fields are read again when the call runs. A null at any step of the
                    // chain yields a null Event.
                    return Api.get().auth(findViewById<EditText>(R.id.email).text.toString(), findViewById<EditText>(R.id.password).text.toString())?.execute()?.body()
                }
            })
            .forCallback(object : Call.Callback<Event> {
                override fun onResult(result: Event?) {
                    // A null body is routed to onError, so it is handled like a failed request.
                    if (result == null) {
                        onError(Exception())
                    } else {
                        onLoginSuccess(result)
                    }
                }

                override fun onError(exception: Exception) {
                    progressDialog?.dismiss()
                    // Every failure, whether from the network or from the credentials, is shown as
                    // an incorrect password.
                    findViewById<TextInputLayout>(R.id.passwordLayout).setError(getString(R.string.error_incorrect_password))
                    findViewById<EditText>(R.id.password).requestFocus()
                }
            })
            .withTag(this)
    }

    /**
     * The password text is saved as the event's code. copyToRealmOrUpdate replaces any stored
     * Event with the same primary key, and use closes the Realm instance afterwards.
     */
    private fun onLoginSuccess(result: Event) {
        Realm.getDefaultInstance().use { r -> r.executeTransaction { realm ->
            result.code = findViewById<EditText>(R.id.password).text.toString()
            realm.copyToRealmOrUpdate(result)
        } }
        // This runs only after the Event is written, and it sends the same email and password
        // again.
        Background.withNetwork().execute(object : Call<Timeline> {
            override fun call(): Timeline? {
                return Api.get().getMessages(findViewById<EditText>(R.id.email).text.toString(), findViewById<EditText>(R.id.password).text.toString())?.execute()?.body()
            }
        })
                .forCallback(object : Call.Callback<Timeline> {
                    override fun onResult(result: Timeline?) {
                        // Only messages that have a photo or a non-empty texte are stored. For
                        // example, a message with no photo and an empty texte is dropped.
                        Realm.getDefaultInstance().use { r -> r.executeTransaction { realm ->
                            if (result?.messages?.size != 0) realm.copyToRealmOrUpdate(result?.messages?.filter { it.photo != null || !TextUtils.isEmpty(it.texte) })
                        } }
                        // Both outcomes finish the login, so a failed message fetch still returns
                        // RESULT_OK.
                        onLoginFinish()
                    }

                    override fun onError(exception: Exception) {
                        onLoginFinish()
                    }
                })
                .withTag(this)

    }

    // A login still running when the screen goes is dropped with its dialog.
    override fun onDestroy() {
        Background.cancelTasksWithTag(this)
        progressDialog?.dismiss()
        super.onDestroy()
    }

    private fun onLoginFinish() {
        progressDialog?.dismiss()
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun isPasswordValid(password: String): Boolean {
        // "ab" is rejected and "abc" is accepted.
        return password.length > 2
    }
}
