/*
 * Pages through every stored Message, newest first by "created", and opens on the one whose id
 * came in EXTRA_MESSAGE_ID. The messages are copied out of Realm into plain objects before the
 * Realm is closed, so the adapter can keep using them afterwards.
 */
package com.weldenia.eventguest

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem

import com.weldenia.eventguest.api.model.Message

import io.realm.Realm
import io.realm.Sort

class DetailActivity : AppCompatActivity() {
  companion object {
    val EXTRA_MESSAGE_ID = "EXTRA_MESSAGE_ID"
    val REQUEST_PERMISSION = 1
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_detail)
    setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
    supportActionBar!!.setDisplayHomeAsUpEnabled(true)

    val realm = Realm.getDefaultInstance()
    val messages = realm.copyFromRealm(realm.where(Message::class.java).findAllSorted("created", Sort.DESCENDING))
    realm.close()

    findViewById<ViewPager>(R.id.viewPager).adapter = MessageAdapter(this, messages, supportFragmentManager)
    // A missing extra reads as id 0; when no message matches, indexOfFirst gives -1 and the pager
    // shows the first page.
    findViewById<ViewPager>(R.id.viewPager).currentItem = messages.indexOfFirst { it.id == intent.getIntExtra(EXTRA_MESSAGE_ID, 0) }
  }

  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    // The Up arrow simply finishes this activity.
    return if (item?.itemId == android.R.id.home) {
      finish()
      true
    } else {
      super.onOptionsItemSelected(item)
    }
  }
}
