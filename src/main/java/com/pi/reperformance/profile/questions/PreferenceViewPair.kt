/*
 * Binds a preference key to its view and marks JSON-stored values.
 */
package com.pi.reperformance.profile.questions

import android.view.View

class PreferenceViewPair(val preferenceKey: String, val view: View, isSpinnerEdit: Boolean) {
    val jsonStored = isSpinnerEdit
}
