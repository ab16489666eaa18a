package com.weldenia.eventguest

import android.support.v4.app.Fragment
import android.view.View

/**
 * La vue du fragment ; lève IllegalStateException s'il n'en a pas (avant onCreateView ou après
 * onDestroyView).
 */
fun Fragment.requireView(): View =
    view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")
