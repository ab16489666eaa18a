package com.weldenia.eventguest

import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.weldenia.eventguest.api.Api
import com.weldenia.eventguest.api.executeForBody
import com.weldenia.eventguest.api.model.Event
import com.weldenia.eventguest.api.model.PublishContent
import com.weldenia.eventguest.utils.background.Background
import com.weldenia.eventguest.utils.background.Call

import io.realm.Realm

/**
 * A simple [Fragment] subclass.
 * Use the [TextFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class TextFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_text_note, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<EditText>(R.id.editNote).typeface = Typeface.createFromAsset(context!!.assets, "fonts/PFDinTextPro-Medium.ttf")
        // Any editor action publishes, and the text is sent as typed, even when empty.
        requireView().findViewById<EditText>(R.id.editNote).setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            publish()
            true
        })

    }

    /**
     * Publishes the note as text only, then closes the host activity. When the request fails, a
     * toast says so and the note stays, to be sent again.
     */
    private fun publish() {
                Background.execute(object : Call<Any?> {
                    override fun call(): Any? {
                        val realm = Realm.getDefaultInstance();
                        // The first stored Event supplies the title and code; this throws if no
                        // event is stored.
                        val event: Event = realm.copyFromRealm(realm.where(Event::class.java).findFirst()!!)
                        realm.close()
                        // The photo is null because this note has text only.
                        return Api.get().publishText(event.titre, event.code, PublishContent(requireView().findViewById<EditText>(R.id.editNote).text.toString(), null))?.executeForBody()
                    }
                }).forCallback(object : Call.Callback<Any?> {
                    override fun onResult(result: Any?) {
                        // The type is always "text", unlike the picture screen, which chooses
                        // between two types.
                        Answers.getInstance().logCustom(CustomEvent("Added content").putCustomAttribute("type", "text"))

                        // This requires the fragment to still be attached, or activity!! throws.
                        activity!!.setResult(AppCompatActivity.RESULT_OK);
                        activity!!.finish();
                    }

                    override fun onError(exception: Exception?) {
                        exception?.printStackTrace()
                        Toast.makeText(context, R.string.error_loading_messages, Toast.LENGTH_SHORT).show()
                    }
                }).withTag(this)

    }

    override fun onDestroyView() {
        // A publish still running is dropped, since its callbacks need the host activity.
        Background.cancelTasksWithTag(this)
        super.onDestroyView()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment TextFragment.
         */
        fun newInstance(): TextFragment {
            // Takes no arguments, since the note is read from the edit field at publish time.
            return TextFragment()
        }
    }

}// Required empty public constructor
