/*
 * Builds the add-content screen as a toolbar over a two-page ViewPager with matching tabs: page 0
 * holds CameraFragment and page 1 holds TextFragment. hasCameraPermission checks only the camera
 * grant. askPermission asks for camera and external-storage write together, under the request code
 * kept in the companion object.
 */
package com.weldenia.eventguest

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar

/**
 * Only CAMERA is checked here, so a true result says nothing about WRITE_EXTERNAL_STORAGE, which
 * askPermission requests as well.
 */
fun hasCameraPermission(activity: AppCompatActivity): Boolean =
    ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

/**
 * Ajout de contenu : deux onglets, la photo (CameraFragment) et la note (TextFragment).
 */
class AddContentActivity : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_add_content)
    setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

    // The array length sets the page count, and each position doubles as the index of its title,
    // so a new page needs both an entry here and a branch in getItem.
    val titles = arrayOf(R.string.tab_photo, R.string.tab_text)
    val viewPager = findViewById<ViewPager>(R.id.viewPager)
    viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
      override fun getCount(): Int = titles.size

      // Any position other than 0 gives TextFragment; with getCount at 2, that is only position 1.
      override fun getItem(position: Int): Fragment =
          if (position == 0) CameraFragment.newInstance() else TextFragment.newInstance()

      override fun getPageTitle(position: Int): CharSequence = getString(titles[position])
    }
    // The tab labels come from getPageTitle of the adapter set above, one tab per page.
    findViewById<TabLayout>(R.id.tabs).setupWithViewPager(viewPager)
  }

  // La photo prise est enregistrée dans Pictures : il faut aussi le droit d'écrire
  fun askPermission() {
    ActivityCompat.requestPermissions(this,
        arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_PERMISSION)
  }

  companion object {
    /**
     * Sent with the permission request and handed back with its result, so the result can be told
     * apart from other requests.
     */
    private const val REQUEST_PERMISSION = 2
  }
}
