/*
 * Shows a confirmation dialog with an optional title, a message, a positive button that runs the
 * given action and a cancel button that only closes it. The Fragment form forwards through the
 * fragment's context.
 */
package com.weldenia.eventguest.utils

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog

/**
 * Boîte de confirmation : le bouton positif lance l'action, annuler ferme la boîte.
 */
fun Context.alert(title: Int? = null, message: Int, positiveText: Int = android.R.string.ok, positive: () -> Unit) {
  val builder = AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(positiveText) { _, _ -> positive() }
      .setNegativeButton(android.R.string.cancel, null)
  if (title != null) builder.setTitle(title)
  builder.show()
}

/**
 * requireContext throws when the fragment is not attached, so this may only be called while it is.
 */
fun alert(fragment: Fragment, title: Int, message: Int, positiveText: Int, positive: () -> Unit) =
    fragment.requireContext().alert(title, message, positiveText, positive)
