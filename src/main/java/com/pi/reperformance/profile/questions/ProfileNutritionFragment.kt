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
 * the nutrition part of the profile questions.
 */
class ProfileNutritionFragment : AbstractProfileFragment() {

  /**
   * Aux function to wrap all preference view pairs to improve readability
   */
  private fun getPreferenceViews(): List<PreferenceViewPair> = listOf(
    PreferenceViewPair(UserManager.PREFERENCE_PROFILE_NUTRITION_PACK_FOOD, view = requireView().findViewById<SpinnerEditText>(R.id.spProfileDaysPackFood), isSpinnerEdit = true),
    PreferenceViewPair(UserManager.PREFERENCE_PROFILE_NUTRITION_NUTRITIONAL_INTAKE, view = requireView().findViewById<SpinnerEditText>(R.id.spProfileNutritionalIntake), isSpinnerEdit = true),
    PreferenceViewPair(UserManager.PREFERENCE_PROFILE_NUTRITION_PROTEIN, view = requireView().findViewById<SpinnerEditText>(R.id.spProfileProtein), isSpinnerEdit = true),
    PreferenceViewPair(UserManager.PREFERENCE_PROFILE_NUTRITION_DESSERT, view = requireView().findViewById<SpinnerEditText>(R.id.spProfileSnacks), isSpinnerEdit = true),
    PreferenceViewPair(UserManager.PREFERENCE_PROFILE_NUTRITION_APPETITE, view = requireView().findViewById<SpinnerEditText>(R.id.spProfileAppetite), isSpinnerEdit = true),
    PreferenceViewPair(UserManager.PREFERENCE_PROFILE_NUTRITION_EAT_OUT, view = requireView().findViewById<SpinnerEditText>(R.id.spProfileEatOut), isSpinnerEdit = true),
    PreferenceViewPair(UserManager.PREFERENCE_PROFILE_NUTRITION_WATER_INTAKE, view = requireView().findViewById<SpinnerEditText>(R.id.spProfileWaterIntake), isSpinnerEdit = true)
  )

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_profile_nutrition, container, false)
  }

  /**
   * getPreferenceViews looks the views up anew through requireView() on every call. It only works
   * between onCreateView and onDestroyView, and outside that window it throws
   * IllegalStateException.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    shouldOverrideActionBar = true
    // Fill the views with the stored values
    getPreferenceViews().forEach {
      // Keys and views come from the same list used by saveValuesToPreferences, keeping each
      // stored answer tied to the spinner that produced it.
      setupValueFromPreference(it)
    }
  }

  /**
   * The cast relies on every entry in getPreferenceViews being a SpinnerEditText. Adding a
   * different view type there would throw ClassCastException here.
   */
  override fun saveValuesToPreferences() {
    // Saves each view one by one
    getPreferenceViews().forEach {
      // We know they're spinner edits, so no need to check
      saveOptionObject(it.preferenceKey, it.view as SpinnerEditText)
    }
  }

  override fun getFragmentTitle(c: Context): String = c.getString(R.string.nutrition)

  override fun getScreenNameForAnalytics(): String = "Profile - Nutrition"
}
