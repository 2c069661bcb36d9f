/*
 * Builds the basic-info profile screen. It loads a country and region list from a raw JSON
 * resource and fills the country picker, then rebuilds the state/province choices each time the
 * country text changes. The height-units spinner attaches or detaches an imperial-height watcher
 * on the height field. Each field is paired with a preference key in getPreferenceViews; those
 * pairs drive both restoring values when the view is created and writing them back in
 * saveValuesToPreferences. The country subscription lives in onDestroyViewDisposable and ends in
 * onDestroyView; onViewCreated sets up the location fields before restoring values, so the country
 * listener is already live during the restore.
 */
package com.pi.reperformance.profile.questions

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import androidx.appcompat.widget.AppCompatSpinner
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.jakewharton.rxbinding2.widget.RxTextView
import com.pi.general.KeyboardUtils
import com.pi.reperformance.R
import com.pi.reperformance.managers.UserManager
import com.pi.reperformance.models.Country
import com.pi.reperformance.models.ProfileOption
import com.pi.reperformance.utils.ImperialHeightTextWatcher
import com.pi.reperformance.views.SpinnerEditText
import com.pi.rx.disposeWith
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import timber.log.Timber

class ProfileBasicInfoFragment : AbstractProfileFragment() {

    /**
     * Assigned in onViewCreated, before the units listener that adds and removes it is installed.
     * The same instance is needed for both calls, because removeTextChangedListener only detaches
     * the exact object that was added.
     */
    private lateinit var imperialHeightTextWatcher: ImperialHeightTextWatcher
    /**
     * Cleared in onDestroyView: the country listener is set up with the view, so it must outlive
     * a stop.
     */
    private val onDestroyViewDisposable = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile_basic_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        shouldOverrideActionBar = true

        // Created before setupViewOptions runs, because the units spinner's callback uses this
        // field and would fail on an uninitialised lateinit.
        imperialHeightTextWatcher = ImperialHeightTextWatcher(this.view!!.findViewById<TextInputEditText>(R.id.etProfileHeight))

        setupLocationFields()
        setupViewOptions()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        onDestroyViewDisposable.clear()
    }

    private fun setupLocationFields() {
        val gson = Gson()
        val dataStream = resources.openRawResource(R.raw.locations)
        // The whole resource is read into one string and parsed as an array of Country. Each entry
        // carries a name, a code and its regions, which are used below.
        val countries = gson.fromJson(readTextFile(dataStream), Array<Country>::class.java)

        // Set up country spinner
        countries.sortedBy { it.name }
                .map { ProfileOption(it.name, 0, it.code) }
                .let {
                    // Items are ProfileOption(name, 0, code), sorted by country name. The list is
                    // built once per view.
                    view!!.findViewById<SpinnerEditText>(R.id.spProfileCountry).setItems(it)
                }

        // RxTextView.textChanges emits the current text as soon as it is subscribed, so the
        // province field's visibility is set straight away, even before the user picks anything.
        val countryChanges = RxTextView.textChanges(view!!.findViewById<SpinnerEditText>(R.id.spProfileCountry))
                .map {
                    it.toString()
                }

        // On each country text, the province layout is hidden when the text is empty. Regions come
        // from countries whose name equals the text exactly, so text that matches no name gives an
        // empty province list while the layout stays visible.
        countryChanges.subscribeBy(
                onError = {
                    Timber.e(it)
                },
                onNext = {
                    view!!.findViewById<TextInputLayout>(R.id.tilProfileStateProvince).visibility = if (it == "") View.GONE else View.VISIBLE

                    // Update provinces for the selected country
                    countries
                            .filter { country ->
                                country.name == it
                            }
                            .flatMap { country -> country.regions }
                            .sortedBy { region -> region.name }
                            .map { region -> ProfileOption(region.name, 0, region.code) }
                            .toList()
                            .let {
                        // The new region list replaces the old one, and the text is cleared so a
                        // region from the previous country is not left showing. Because of this, a
                        // province value written before the country would be wiped.
                        view!!.findViewById<SpinnerEditText>(R.id.spProfileStateProvince).setItems(it)
                        view!!.findViewById<SpinnerEditText>(R.id.spProfileStateProvince).setText("")
                    }
                }
        ).disposeWith(onDestroyViewDisposable)
    }

    /**
     * Copies the stream into memory in 1024-byte chunks until read returns -1, then turns the
     * bytes into a string. The first read sits outside the try, so an IOException there reaches
     * the caller. A later one is logged, and whatever was read so far is returned.
     */
    private fun readTextFile(inputStream: InputStream): String {
        val outputStream = ByteArrayOutputStream()

        val buf = ByteArray(1024)
        var len = inputStream.read(buf)
        try {
            while (len != -1) {
                outputStream.write(buf, 0, len)
                len = inputStream.read(buf)
            }
            outputStream.close()
            inputStream.close()
        } catch (e: IOException) {
            Timber.e(e)
        }

        return outputStream.toString()
    }

    private fun setupViewOptions() {
        view!!.findViewById<AppCompatSpinner>(R.id.spProfileHeightUnits)
                .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 attaches the watcher and position 1 detaches it. Any other position
                // leaves the field unchanged.
                when (position) {
                    0 -> {
                        this@ProfileBasicInfoFragment.view!!.findViewById<TextInputEditText>(R.id.etProfileHeight).addTextChangedListener(imperialHeightTextWatcher)
                    }
                    1 -> {
                        this@ProfileBasicInfoFragment.view!!.findViewById<TextInputEditText>(R.id.etProfileHeight).removeTextChangedListener(imperialHeightTextWatcher)
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        // The units listener is attached before values are restored, so a units selection set
        // during the restore goes through that listener.
        getPreferenceViews().forEach {
            setupValueFromPreference(it)
        }

        // Selecting a value in these pickers hides the soft keyboard first, so the keyboard does
        // not cover the choices.
        listOf(
                view!!.findViewById<SpinnerEditText>(R.id.spProfileGender),
                view!!.findViewById<SpinnerEditText>(R.id.spProfileWorkoutLocation),
                view!!.findViewById<SpinnerEditText>(R.id.spProfileCountry),
                view!!.findViewById<SpinnerEditText>(R.id.spProfileStateProvince)
        ).forEach {
            // set click listeners for SpinnerEditTexts to ensure the keyboard is dismissed when the user is picking a value
            it.setOnViewClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    KeyboardUtils.hideKeyboard(parentActivity)
                }

            })
        }
    }

    /**
     * Builds new pairs on every call, looking each view up in the current view, so it may only be
     * called while the view exists. Only country and state/province are marked jsonStored; country
     * comes before state/province so that restoring the country, which clears the province,
     * happens first.
     */
    internal fun getPreferenceViews(): List<PreferenceViewPair> {
        return listOf(
                PreferenceViewPair(UserManager.PREFERENCE_PROFILE_BASIC_INFO_HEIGHT,
                        view!!.findViewById<TextInputEditText>(R.id.etProfileHeight),
                        false),
                PreferenceViewPair(UserManager.PREFERENCE_PROFILE_BASIC_INFO_HEIGHT_UNITS,
                        view!!.findViewById<AppCompatSpinner>(R.id.spProfileHeightUnits),
                        false),
                PreferenceViewPair(UserManager.PREFERENCE_PROFILE_BASIC_INFO_WEIGHT,
                        view!!.findViewById<TextInputEditText>(R.id.etProfileWeight),
                        false),
                PreferenceViewPair(UserManager.PREFERENCE_PROFILE_BASIC_INFO_WEIGHT_UNITS,
                        view!!.findViewById<AppCompatSpinner>(R.id.spProfileWeightUnits),
                        false),
                PreferenceViewPair(UserManager.PREFERENCE_PROFILE_BASIC_INFO_AGE,
                        view!!.findViewById<TextInputEditText>(R.id.etProfileAge),
                        false),
                PreferenceViewPair(UserManager.PREFERENCE_PROFILE_BASIC_INFO_GENDER,
                        view!!.findViewById<SpinnerEditText>(R.id.spProfileGender),
                        false),
                PreferenceViewPair(UserManager.PREFERENCE_PROFILE_BASIC_INFO_WORKOUT_LOCATION,
                        view!!.findViewById<SpinnerEditText>(R.id.spProfileWorkoutLocation),
                        false),
                PreferenceViewPair(UserManager.PREFERENCE_PROFILE_BASIC_INFO_COUNTRY,
                        view!!.findViewById<SpinnerEditText>(R.id.spProfileCountry),
                        true),
                PreferenceViewPair(UserManager.PREFERENCE_PROFILE_BASIC_INFO_STATE_PROVINCE,
                        view!!.findViewById<SpinnerEditText>(R.id.spProfileStateProvince),
                        true)
        )
    }

    /**
     * Pairs marked jsonStored are cast to SpinnerEditText and saved as option objects. Other pairs
     * are dispatched on their runtime type, and a view that is neither an EditText nor an
     * AppCompatSpinner is not saved. The two branches look alike, but the smart cast in each one
     * gives the call a different static type.
     */
    override fun saveValuesToPreferences() {
        getPreferenceViews().forEach {
            if (it.jsonStored) {
                saveOptionObject(it.preferenceKey, it.view as SpinnerEditText)
            } else {
                when (it.view) {
                    is EditText -> {
                        saveOptionText(it.preferenceKey, it.view)
                    }
                    is AppCompatSpinner -> {
                        saveOptionText(it.preferenceKey, it.view)
                    }
                }
            }
        }
    }

    /**
     * The title is read from the context passed in, so it does not depend on this fragment being
     * attached.
     */
    override fun getFragmentTitle(c: Context) = c.getString(R.string.basic_info)

    override fun getScreenNameForAnalytics() = "Profile - Basic Info"
}
