/*
 * Shows the image whose URI arrived in the intent, lets the user add a caption, and uploads both
 * to the stored event. The send button or an editor action starts publish, which opens a modal
 * dialog and runs the upload as a background task tagged with this activity. On success it logs an
 * analytics event and finishes with RESULT_OK; on error errorPublishing finishes with
 * RESULT_CANCELED. The progress field is shared by publish, both callbacks and onDestroy, which
 * cancels the tagged task.
 */
package com.weldenia.eventguest

import android.app.ProgressDialog
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.Base64
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.weldenia.eventguest.api.Api
import com.weldenia.eventguest.api.executeForBody
import com.weldenia.eventguest.api.model.Event
import com.weldenia.eventguest.api.model.Photo
import com.weldenia.eventguest.api.model.PublishContent
import com.weldenia.eventguest.utils.background.Background
import com.weldenia.eventguest.utils.background.Call

import io.realm.Realm

class PublishPictureActivity : AppCompatActivity() {
    /**
     * Null until the first publish; set by publish and dismissed on success, on error and in
     * onDestroy.
     */
    private var progress: ProgressDialog? = null;
    override  fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publish_picture)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true);
        findViewById<ImageView>(R.id.image).setImageURI(intent.data);
        findViewById<FloatingActionButton>(R.id.send).setOnClickListener { publish() }
        findViewById<EditText>(R.id.editText).setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            publish()
            // Returning true consumes the action, and actionId is not checked, so any editor
            // action publishes.
            true
        })
    }

    private fun publish() {
        progress = ProgressDialog.show(this, null, getString(R.string.publishing_picture), true, false);
        // Tagging the task with this activity is what lets onDestroy cancel it.
        Background.execute(object : Call<Any?> {
            override fun call(): Any? {
                val realm = Realm.getDefaultInstance();
                // copyFromRealm detaches the event so its fields stay readable after close; the !!
                // throws when no Event is stored.
                val event: Event = realm.copyFromRealm(realm.where(Event::class.java).findFirst()!!)
                realm.close()
                // The whole image is held in memory, and Base64 grows it by about a third, so 3 MB
                // of bytes becomes about 4 MB of text.
                val content: ByteArray = contentResolver.openInputStream(intent.data).use { it.readBytes() }
                return  Api.get().publishPicture(event.titre, event.code,
                        PublishContent(findViewById<EditText>(R.id.editText).text.toString(), Photo(Base64.encodeToString(content, Base64.DEFAULT))))?.executeForBody()
            }
        }).forCallback(object : Call.Callback<Any?> {
            override fun onResult(result: Any?) {
                // The caption is read again here: empty gives "picture", anything else
                // "picture_with_text".
                Answers.getInstance().logCustom(CustomEvent("Added content").putCustomAttribute("type", if (TextUtils.isEmpty(findViewById<EditText>(R.id.editText).text.toString())) "picture" else "picture_with_text"))
                progress?.dismiss()
                setResult(AppCompatActivity.RESULT_OK);
                finish();
            }

            override fun onError(exception: Exception?) {
                errorPublishing()
            }
        }).withTag(this)
    }

    /**
     * Shows a short toast, hides the progress dialog and closes the screen, telling the caller
     * nothing was published.
     */
    private fun errorPublishing() {
        Toast.makeText(this, R.string.error_loading_messages, Toast.LENGTH_SHORT).show();
        progress?.dismiss();
        setResult(AppCompatActivity.RESULT_CANCELED);
        finish();
    }

    // An upload still running when the screen goes is dropped with its dialog.
    override fun onDestroy() {
        Background.cancelTasksWithTag(this)
        progress?.dismiss()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Leaving by the up arrow sets no result, so the caller receives the default
        // RESULT_CANCELED.
        if (item?.itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item)
    }

}
