// Stand-in for the maker's com.pi.general library (not served): text field helpers.
package com.pi.general

import android.widget.EditText

fun EditText.getString(): String = text.toString()

fun EditText.clear() = setText("")
