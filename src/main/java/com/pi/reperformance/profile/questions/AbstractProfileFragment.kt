/*
 * Restores saved answers into profile question fields and writes them back to shared preferences.
 * Subclasses pass each field as a PreferenceViewPair to setupValueFromPreference, which fills an
 * EditText or selects a spinner entry. They also implement saveValuesToPreferences, which onPause
 * calls after the superclass, and which can use the saveOption helpers. An empty value removes the
 * key instead of storing an empty string. SpinnerEditText choices are saved as ProfileOption JSON,
 * and a pair marked jsonStored shows only the stored name.
 */
package com.pi.reperformance.profile.questions

import android.text.TextUtils
import android.widget.EditText

import androidx.appcompat.widget.AppCompatSpinner

import com.annimon.stream.Stream
import com.google.gson.Gson
import com.pi.reperformance.AbstractBaseFragment
import com.pi.reperformance.managers.PreferencesManager
import com.pi.reperformance.models.ProfileOption
import com.pi.reperformance.views.SpinnerEditText

abstract class AbstractProfileFragment : AbstractBaseFragment<ProfileQuestionsActivity>() {

    override fun onPause() {
        super.onPause()
        saveValuesToPreferences()
    }

    abstract fun saveValuesToPreferences()

    /**
     * Views other than EditText or AppCompatSpinner are left untouched.
     */
    protected fun setupValueFromPreference(preferenceView: PreferenceViewPair) {
        val view = preferenceView.view
        when {
            view is EditText -> setupValueFromPreference(preferenceView.preferenceKey, view, preferenceView.jsonStored)
            view is AppCompatSpinner -> setupValueFromPreference(preferenceView.preferenceKey, view)
        }
    }

    private fun setupValueFromPreference(preferenceKey: String, editText: EditText, shouldRestoreJson: Boolean) {
        var storedValue = PreferencesManager.getPreferences().getString(preferenceKey, "")

        // A missing key yields an empty string, which Gson parses to null, so the field stays
        // empty.
        if (shouldRestoreJson) {
            val option = Gson().fromJson<ProfileOption>(storedValue, ProfileOption::class.java)
            if (option != null) {
                storedValue = option.name
            }
        }
        editText.setText(storedValue)
    }

    /**
     * Picks the first adapter position whose item equals the stored string; with no match the
     * current selection stays.
     */
    private fun setupValueFromPreference(preferenceKey: String, spinner: AppCompatSpinner) {
        val storedValue = PreferencesManager.getPreferences().getString(preferenceKey, "")
        val adapter = spinner.adapter

        Stream.range(0, adapter.count)
            .filter { position -> storedValue == adapter.getItem(position) }
            .findFirst()
            .ifPresent { position -> spinner.setSelection(position) }
    }

    internal fun saveOptionText(key: String, editText: EditText) {
        saveStringToPreferences(key, editText.text.toString())
    }

    internal fun saveOptionText(key: String, spinner: AppCompatSpinner) {
        // The selected item is saved as text, which the spinner restore compares by equality.
        val item = spinner.adapter.getItem(spinner.selectedItemPosition)
        saveStringToPreferences(key, item as String)
    }

    /**
     * Text that matches no item gives an empty name, so the key is removed rather than saved.
     */
    internal fun saveOptionObject(key: String, editText: SpinnerEditText) {
        val item = getItem(editText)
        if (!TextUtils.isEmpty(item.name)) {
            PreferencesManager.getPreferences().edit()
                .putString(key, Gson().toJson(item))
                .apply()
        } else {
            PreferencesManager.getPreferences().edit()
                .remove(key)
                .apply()
        }
    }

    private fun saveStringToPreferences(key: String, value: String) {
        if (value.isEmpty()) {
            PreferencesManager.getPreferences().edit().remove(key).apply()
        } else {
            PreferencesManager.getPreferences().edit().putString(key, value).apply()
        }
    }

    /**
     * A SpinnerEditText resolves to the item whose name equals its text, or ProfileOption("", 0)
     * when none does; other EditTexts wrap their text with 0.
     */
    private fun getItem(editText: EditText): ProfileOption {
        return if (editText is SpinnerEditText) {
            val items = editText.items
            items.firstOrNull { item -> item.name == editText.text.toString() }
                ?: ProfileOption("", 0)
        } else {
            ProfileOption(editText.text.toString(), 0)
        }
    }
}
