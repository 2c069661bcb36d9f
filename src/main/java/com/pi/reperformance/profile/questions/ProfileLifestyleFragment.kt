package com.pi.reperformance.profile.questions

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.pi.reperformance.R
import com.pi.reperformance.managers.UserManager
import com.pi.reperformance.views.SpinnerEditText

/**
 * A simple [Fragment] subclass than handles
 * the lifestyle part of the profile questions.
 */
class ProfileLifestyleFragment : AbstractProfileFragment() {

  /**
   * Aux function to wrap all preference view pairs to improve readability
   */
  private fun getPreferenceViews(): List<PreferenceViewPair> = listOf(
    PreferenceViewPair(UserManager.PREFERENCE_PROFILE_LIFESTYLE_SLEEP, view = requireView().findViewById<SpinnerEditText>(R.id.spProfileSleep), isSpinnerEdit = true),
    PreferenceViewPair(UserManager.PREFERENCE_PROFILE_LIFESTYLE_STRESSED, view = requireView().findViewById<SpinnerEditText>(R.id.spProfileStressed), isSpinnerEdit = true),
    PreferenceViewPair(UserManager.PREFERENCE_PROFILE_LIFESTYLE_ALCOHOL, view = requireView().findViewById<SpinnerEditText>(R.id.spProfileAlcohol), isSpinnerEdit = true),
    PreferenceViewPair(UserManager.PREFERENCE_PROFILE_LIFESTYLE_SPORTS, view = requireView().findViewById<SpinnerEditText>(R.id.spProfileSports), isSpinnerEdit = true),
    PreferenceViewPair(UserManager.PREFERENCE_PROFILE_LIFESTYLE_SMOKE, view = requireView().findViewById<SpinnerEditText>(R.id.spProfileSmoke), isSpinnerEdit = true),
    PreferenceViewPair(UserManager.PREFERENCE_PROFILE_LIFESTYLE_SPORT_PROFESSIONAL, view = requireView().findViewById<SpinnerEditText>(R.id.spProfileProfessionalSports), isSpinnerEdit = true)
  )

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_profile_lifestyle, container, false)
  }

  /**
   * getPreferenceViews calls requireView(), so this and saveValuesToPreferences may only run while
   * the view exists, between onCreateView returning it and its destruction. Otherwise
   * requireView() throws IllegalStateException.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    shouldOverrideActionBar = true
    // Fill the views with the stored values
    getPreferenceViews().forEach {
      // Loading and saving walk the same key-to-view list, so each answer is read back into the
      // spinner it was saved from.
      setupValueFromPreference(it)
    }
  }

  /**
   * Every pair is built from a SpinnerEditText. A pair added with another view type would make the
   * cast below throw ClassCastException.
   */
  override fun saveValuesToPreferences() {
    // Saves each view one by one
    getPreferenceViews().forEach {
      // We know they're spinner edits, so no need to check
      saveOptionObject(it.preferenceKey, it.view as SpinnerEditText)
    }
  }

  override fun getFragmentTitle(c: Context): String = c.getString(R.string.lifestyle)

  override fun getScreenNameForAnalytics(): String = "Profile - Lifestyle"
}
