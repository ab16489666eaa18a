package com.weldenia.eventguest

import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.weldenia.eventguest.api.model.Message

/**
 * A simple [Fragment] subclass.
 * Use the [TextDetailFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class TextDetailFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_text_detail, container, false)
    }

    /**
     * Expects the "message" argument set by newInstance; without it the !! or the cast throws.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The font file must exist in the assets, or createFromAsset throws.
        requireView().findViewById<TextView>(R.id.noteTextOnly).typeface = Typeface.createFromAsset(context!!.assets, "fonts/PFDinTextPro-Medium.ttf")
        val message = arguments!!.getSerializable("message") as Message
        requireView().findViewById<TextView>(R.id.noteTextOnly).text = message.texte
        // The card colour comes from the message itself.
        requireView().findViewById<CardView>(R.id.card).setCardBackgroundColor(message.getColor(requireContext()))
    }


    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param message Message to show
         * @return A new instance of fragment TextDetailFragment.
         */
        fun newInstance(message : Message): TextDetailFragment {
            val fragment = TextDetailFragment()
            val args = Bundle()
            // This key must match the one read in onViewCreated, and Message must be Serializable.
            args.putSerializable("message", message)
            fragment.arguments = args
            return fragment
        }
    }

}// Required empty public constructor
