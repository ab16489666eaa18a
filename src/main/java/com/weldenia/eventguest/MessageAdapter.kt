/*
 * Pages through a list of messages, building a PictureDetailFragment for a message with a photo
 * and a TextDetailFragment for any other.
 */
package com.weldenia.eventguest

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import com.weldenia.eventguest.api.model.Message

class MessageAdapter(val context: Context, private var messages: List<Message>, supportFragmentManager: FragmentManager) : FragmentStatePagerAdapter(supportFragmentManager) {


    override fun getCount(): Int {
        return messages.size
    }

    /**
     * The FragmentStatePagerAdapter calls this on demand for each page it needs to create.
     */
    override fun getItem(position: Int): Fragment? {
        val message = messages.get(position)
        if (message.photo != null) {
            return PictureDetailFragment.newInstance(message)
        } else {
            return TextDetailFragment.newInstance(message)
        }
    }

}
