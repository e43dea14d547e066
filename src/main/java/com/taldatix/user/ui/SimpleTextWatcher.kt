package com.taldatix.user.ui

import android.text.Editable
import android.text.TextWatcher

/**
 * A TextWatcher that hands each change of the text on as a plain String.
 */
class SimpleTextWatcher(
    private val onTextChanged: (String) -> Unit
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        onTextChanged(s?.toString().orEmpty())
    }
}
