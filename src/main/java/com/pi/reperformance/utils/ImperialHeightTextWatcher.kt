/*
 * Each edit is cut to at most three digits and rewritten as feet and inches, with the caret moved
 * to the end.
 */
package com.pi.reperformance.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Writes the digits typed as feet and inches: "5" gives 5', "511" gives 5'11". Deleting a mark
 * deletes the digit before it.
 */
class ImperialHeightTextWatcher(private val editText: EditText) : TextWatcher {
    /**
     * Set around setText, which fires this watcher again; the guard keeps that inner call from
     * reformatting.
     */
    private var formatting = false
    private var before = ""

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        before = s.toString()
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        if (formatting) return
        var digits = s.filter { it.isDigit() }.take(3).toString()
        // Shorter text with unchanged digits means only a ' or " mark was deleted: 5'11" losing
        // its " keeps digits 511, which drop to 51 and show 5'1".
        if (s.length < before.length && digits == before.filter { it.isDigit() }) {
            digits = digits.dropLast(1)
        }
        val formatted = when {
            digits.isEmpty() -> ""
            digits.length == 1 -> "${digits}'"
            else -> "${digits[0]}'${digits.substring(1)}\""
        }
        if (formatted != s.toString()) {
            formatting = true
            editText.setText(formatted)
            editText.setSelection(formatted.length)
            formatting = false
        }
    }
}
