/*
 * Shows the profile questions for one category, read from the ProfileCategory passed in the intent
 * under EXTRA_OPTION_SELECTED, by placing the matching AbstractProfileFragment into the content
 * frame. The fragment is added only on first creation, so after recreation the restored fragment
 * stays in place. Pressing Done schedules the initial profile update reminder, returns RESULT_OK
 * to the caller and closes the screen.
 */
package com.pi.reperformance.profile.questions

import android.app.Activity
import android.os.Bundle

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar

import com.pi.reperformance.AbstractBaseAppCompatActivity
import com.pi.reperformance.R
import com.pi.reperformance.models.ProfileCategory
import com.pi.reperformance.reminders.UpdateProfileJob

/**
 * This activity should be used to show the profile questions
 * of the category passed in the intent, with a Done button.
 */
class ProfileQuestionsActivity : AbstractBaseAppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_profile_questions_basic)
    val toolbar: Toolbar = findViewById(R.id.toolbar)
    setSupportActionBar(toolbar)

    // Opens the fragment based on the intent passed
    val selectedOption = intent.getSerializableExtra(EXTRA_OPTION_SELECTED) as ProfileCategory
    // A restored state means the fragment manager has already brought back the earlier fragment,
    // so adding another here would stack a duplicate over it.
    if (savedInstanceState == null) {
      when (selectedOption) {
        ProfileCategory.BASIC_INFO -> showFragment(ProfileBasicInfoFragment())
        ProfileCategory.NUTRITION -> showFragment(ProfileNutritionFragment())
        ProfileCategory.LIFE_STYLE -> showFragment(ProfileLifestyleFragment())
        ProfileCategory.EXERCISE -> showFragment(ProfileExerciseFragment())
      }
    }

    findViewById<AppCompatButton>(R.id.bProfileDone).setOnClickListener {
      UpdateProfileJob.scheduleInitialReminder()
      setResult(Activity.RESULT_OK)
      finish()
    }
  }

  private fun showFragment(fragment: AbstractProfileFragment) = showFragmentNoAnimation(fragment, R.id.flProfileContent, false)

  override fun getScreenNameForAnalytics(): String? = null

  companion object {
    const val EXTRA_OPTION_SELECTED = "EXTRA_OPTION_SELECTED"
  }
}
