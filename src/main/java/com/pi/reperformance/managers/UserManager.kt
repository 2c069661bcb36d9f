/*
 * UserManager stores the signed-in user's identity, session token and profile questionnaire
 * answers in the shared preferences from PreferencesManager, and derives state from them. Every
 * property reads or writes preferences on each access, so nothing is cached here and other code
 * using the same keys sees changes at once. Each questionnaire answer is a JSON ProfileOption
 * string under one of the section keys. Completeness requires every section key to be non-empty,
 * and scoring sums the points of the exercise, lifestyle and nutrition answers into a Lifestyle
 * tier. submitProfile records PROFILE_VERSION on success, and isProfileUploadRequired compares
 * against it; logout wipes most keys and restarts at login.
 */
package com.pi.reperformance.managers

import android.content.Context
import android.content.Intent
import android.text.TextUtils

import com.annimon.stream.Stream
import com.google.gson.Gson
import com.pi.reperformance.login.LoginActivity
import com.pi.reperformance.managers.PreferencesManager.getPreferences
import com.pi.reperformance.models.Gender
import com.pi.reperformance.models.Lifestyle
import com.pi.reperformance.models.ProfileOption
import com.pi.reperformance.network.NetworkManager
import com.pi.reperformance.network.models.requests.PostSubmitProfileRequest
import com.pi.reperformance.network.models.responses.PostSubmitProfileResponse

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

object UserManager {

  const val PREFERENCE_LAST_NAME = "PREFERENCE_LAST_NAME"
  const val PREFERENCE_FIRST_NAME = "PREFERENCE_FIRST_NAME"
  const val PREFERENCE_USER_ID = "PREFERENCE_USER_ID"
  const val PREFERENCE_TOKEN = "PREFERENCE_TOKEN"
  const val PREFERENCE_DEVICE_TOKEN = "PREFERENCE_DEVICE_TOKEN"
  const val PREFERENCE_PUBLIC_PROFILE = "PREFERENCE_PUBLIC_PROFILE"
  const val PREFERENCE_PROFILE_HAS_BEEN_COMPLETED = "PREFERENCE_PROFILE_HAS_BEEN_COMPLETED"
  const val PREFERENCE_PROFILE_HAS_BEEN_SUBMITTED = "PREFERENCE_PROFILE_HAS_BEEN_SUBMITTED"
  /**
   * Stored data is found by this string value, not the constant's name, so changing the string
   * would lose every previously saved upload version.
   */
  private const val PREFERENCE_LAST_UPLOADED_PROFILE_VERSION = "PREFERENCE_LAST_PROFILE_UPDATE_VERSION"
  /**
   * clearPreferences matches stored keys by substring of this exact value, so it must stay
   * unchanged for the flag to survive logout.
   */
  const val PREFERENCE_LEADERBOARD_VIEWED = "PREFERENCE_LEADERBOARD_VIEWD"
  const val PREFERENCE_REPORT_CARD_VIEWED = "PREFERENCE_REPORT_CARD_VIEWED"
  const val PREFERENCE_KEY_TERMS_CONDITIONS = "PREFERENCE_KEY_TERMS_CONDITIONS"
  const val PREFERENCE_PROFILE_BASIC_INFO_HEIGHT = "PREFERENCE_PROFILE_BASIC_INFO_HEIGHT"
  const val PREFERENCE_PROFILE_BASIC_INFO_HEIGHT_UNITS = "PREFERENCE_PROFILE_BASIC_INFO_HEIGHT_UNITS"
  const val PREFERENCE_PROFILE_BASIC_INFO_WEIGHT = "PREFERENCE_PROFILE_BASIC_INFO_WEIGHT"
  const val PREFERENCE_PROFILE_BASIC_INFO_WEIGHT_UNITS = "PREFERENCE_PROFILE_BASIC_INFO_WEIGHT_UNITS"
  const val PREFERENCE_PROFILE_BASIC_INFO_GENDER = "PREFERENCE_PROFILE_BASIC_INFO_GENDER"
  const val PREFERENCE_PROFILE_BASIC_INFO_AGE = "PREFERENCE_PROFILE_BASIC_INFO_AGE"
  const val PREFERENCE_PROFILE_BASIC_INFO_WORKOUT_LOCATION = "PREFERENCE_PROFILE_BASIC_INFO_WORKOUT_LOCATION"
  const val PREFERENCE_PROFILE_BASIC_INFO_COUNTRY = "PREFERENCE_PROFILE_BASIC_INFO_COUNTRY"
  const val PREFERENCE_PROFILE_BASIC_INFO_STATE_PROVINCE = "PREFERENCE_PROFILE_BASIC_INFO_STATE_PROVINCE"

  const val PREFERENCE_PROFILE_EXERCISE_HOW_LONG = "PREFERENCE_PROFILE_EXERCISE_HOW_LONG"
  const val PREFERENCE_PROFILE_EXERCISE_TIMES_PER_WEEK = "PREFERENCE_PROFILE_EXERCISE_TIMES_PER_WEEK"
  const val PREFERENCE_PROFILE_EXERCISE_INTENSITY = "PREFERENCE_PROFILE_EXERCISE_INTENSITY"
  const val PREFERENCE_PROFILE_EXERCISE_LENGTH = "PREFERENCE_PROFILE_EXERCISE_LENGTH"
  const val PREFERENCE_PROFILE_EXERCISE_INCLUDES = "PREFERENCE_PROFILE_EXERCISE_INCLUDES"
  const val PREFERENCE_PROFILE_EXERCISE_DESCRIBE = "PREFERENCE_PROFILE_EXERCISE_DESCRIBE"

  const val PREFERENCE_PROFILE_NUTRITION_PACK_FOOD = "PREFERENCE_PROFILE_NUTRITION_PACK_FOOD"
  const val PREFERENCE_PROFILE_NUTRITION_NUTRITIONAL_INTAKE = "PREFERENCE_PROFILE_NUTRITION_NUTRITIONAL_INTAKE"
  const val PREFERENCE_PROFILE_NUTRITION_PROTEIN = "PREFERENCE_PROFILE_NUTRITION_PROTEIN"
  const val PREFERENCE_PROFILE_NUTRITION_DESSERT = "PREFERENCE_PROFILE_NUTRITION_DESSERT"
  const val PREFERENCE_PROFILE_NUTRITION_APPETITE = "PREFERENCE_PROFILE_NUTRITION_APPETITE"
  const val PREFERENCE_PROFILE_NUTRITION_EAT_OUT = "PREFERENCE_PROFILE_NUTRITION_EAT_OUT"
  const val PREFERENCE_PROFILE_NUTRITION_WATER_INTAKE = "PREFERENCE_PROFILE_NUTRITION_WATER_INTAKE"

  const val PREFERENCE_PROFILE_LIFESTYLE_SLEEP = "PREFERENCE_PROFILE_LIFESTYLE_SLEEP"
  const val PREFERENCE_PROFILE_LIFESTYLE_STRESSED = "PREFERENCE_PROFILE_LIFESTYLE_STRESSED"
  const val PREFERENCE_PROFILE_LIFESTYLE_ALCOHOL = "PREFERENCE_PROFILE_LIFESTYLE_ALCOHOL"
  const val PREFERENCE_PROFILE_LIFESTYLE_SPORTS = "PREFERENCE_PROFILE_LIFESTYLE_SPORTS"
  const val PREFERENCE_PROFILE_LIFESTYLE_SMOKE = "PREFERENCE_PROFILE_LIFESTYLE_SMOKE"
  const val PREFERENCE_PROFILE_LIFESTYLE_SPORT_PROFESSIONAL = "PREFERENCE_PROFILE_LIFESTYLE_SPORT_PROFESSIONAL"
  /**
   * Raising this makes isProfileUploadRequired true for every user whose stored version is lower,
   * until their next successful submitProfile.
   */
  private const val PROFILE_VERSION = 3

  /**
   * Required for isProfileComplete but not scored; the height units key is not listed, so it is
   * not needed for completeness.
   */
  @JvmField
  val PREFERENCE_PROFILE_BASIC_INFO_KEYS = arrayListOf(
      PREFERENCE_PROFILE_BASIC_INFO_HEIGHT,
      PREFERENCE_PROFILE_BASIC_INFO_WEIGHT,
      PREFERENCE_PROFILE_BASIC_INFO_WEIGHT_UNITS,
      PREFERENCE_PROFILE_BASIC_INFO_AGE,
      PREFERENCE_PROFILE_BASIC_INFO_GENDER,
      PREFERENCE_PROFILE_BASIC_INFO_WORKOUT_LOCATION,
      PREFERENCE_PROFILE_BASIC_INFO_COUNTRY,
      PREFERENCE_PROFILE_BASIC_INFO_STATE_PROVINCE
  )

  @JvmField
  val PREFERENCE_PROFILE_EXERCISE_KEYS = arrayListOf(
      PREFERENCE_PROFILE_EXERCISE_HOW_LONG,
      PREFERENCE_PROFILE_EXERCISE_TIMES_PER_WEEK,
      PREFERENCE_PROFILE_EXERCISE_INTENSITY,
      PREFERENCE_PROFILE_EXERCISE_LENGTH,
      PREFERENCE_PROFILE_EXERCISE_INCLUDES,
      PREFERENCE_PROFILE_EXERCISE_DESCRIBE
  )

  @JvmField
  val PREFERENCE_PROFILE_LIFESTYLE_KEYS = arrayListOf(
      PREFERENCE_PROFILE_LIFESTYLE_SLEEP,
      PREFERENCE_PROFILE_LIFESTYLE_STRESSED,
      PREFERENCE_PROFILE_LIFESTYLE_ALCOHOL,
      PREFERENCE_PROFILE_LIFESTYLE_SPORTS,
      PREFERENCE_PROFILE_LIFESTYLE_SMOKE,
      PREFERENCE_PROFILE_LIFESTYLE_SPORT_PROFESSIONAL
  )

  @JvmField
  val PREFERENCE_PROFILE_NUTRITION_KEYS = arrayListOf(
      PREFERENCE_PROFILE_NUTRITION_PACK_FOOD,
      PREFERENCE_PROFILE_NUTRITION_NUTRITIONAL_INTAKE,
      PREFERENCE_PROFILE_NUTRITION_PROTEIN,
      PREFERENCE_PROFILE_NUTRITION_DESSERT,
      PREFERENCE_PROFILE_NUTRITION_APPETITE,
      PREFERENCE_PROFILE_NUTRITION_EAT_OUT,
      PREFERENCE_PROFILE_NUTRITION_WATER_INTAKE
  )

  /**
   * Returns "" when no token is stored; the value also suffixes screen-viewed flag keys, making
   * those flags per token.
   */
  var token: String
    get() = getPreferences().getString(PREFERENCE_TOKEN, "").orEmpty()
    set(token) = getPreferences().edit().putString(PREFERENCE_TOKEN, token).apply()
  var deviceToken: String?
    get() = getPreferences().getString(PREFERENCE_DEVICE_TOKEN, null)
    set(deviceToken) = getPreferences().edit().putString(PREFERENCE_DEVICE_TOKEN, deviceToken).apply()
  var userId: String?
    get() = getPreferences().getString(PREFERENCE_USER_ID, null)
    set(userId) = getPreferences().edit().putString(PREFERENCE_USER_ID, userId).apply()
  var firstName: String?
    get() = getPreferences().getString(PREFERENCE_FIRST_NAME, null)
    set(name) = getPreferences().edit().putString(PREFERENCE_FIRST_NAME, name).apply()
  var lastName: String?
    get() = getPreferences().getString(PREFERENCE_LAST_NAME, null)
    set(name) = getPreferences().edit().putString(PREFERENCE_LAST_NAME, name).apply()
  /**
   * Stored as the Gender's toString output and read back through Gender.getFromValue.
   */
  var gender: Gender?
    get() = Gender.getFromValue(getPreferences().getString(PREFERENCE_PROFILE_BASIC_INFO_GENDER, null))
    set(gender) = getPreferences().edit().putString(PREFERENCE_PROFILE_BASIC_INFO_GENDER, gender?.toString()).apply()
  val weightString: String?
    get() = getPreferences().getString(PREFERENCE_PROFILE_BASIC_INFO_WEIGHT, null)
  var weightUnits: String?
    get() = getPreferences().getString(PREFERENCE_PROFILE_BASIC_INFO_WEIGHT_UNITS, null)
    set(weightUnits) = getPreferences().edit().putString(PREFERENCE_PROFILE_BASIC_INFO_WEIGHT_UNITS, weightUnits).apply()
  /**
   * Weight is saved as a string; the getter parses it with toInt, so a stored non-numeric string
   * throws NumberFormatException. Setting null passes null to putString, which removes the key.
   */
  var weight: Int?
    get() = if (weightString != null) weightString!!.toInt() else null
    set(weight) = getPreferences().edit().putString(PREFERENCE_PROFILE_BASIC_INFO_WEIGHT, weight?.toString()).apply()
  val lifestyle: Lifestyle?
    get() = calculateLifestylePreferences()
  /**
   * True only when every key of all four section lists holds a non-empty string.
   */
  val isProfileComplete: Boolean
    @JvmStatic
    get() = allProfilePreferenceKeysStream.allMatch(::isProfilePreferenceEntered)
  /**
   * Both names non-empty gives "Ann Lee"; otherwise firstName is returned, falling back to
   * lastName only when firstName is null, so an empty firstName yields "".
   */
  @JvmStatic
  val displayName: String?
    get() = if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) "$firstName $lastName" else firstName
        ?: lastName
  /**
   * Null points count as 0 in the reduce; the trailing ?: 0 covers a lone null element, which
   * reduce returns unchanged. Example: points 2, null, 5 give 7.
   */
  private val totalPoints: Int
    get() = allProfileScorePreferenceKeysStream
        .map(::getScoreForProfilePreference)
        .reduce { a, b -> (a ?: 0) + (b ?: 0) }
        .orElse(0) ?: 0

  /**
   * Builds a new concatenated list on every access.
   */
  private val allProfilePreferenceKeysStream: Stream<String>
    get() = (PREFERENCE_PROFILE_BASIC_INFO_KEYS + PREFERENCE_PROFILE_EXERCISE_KEYS +
        PREFERENCE_PROFILE_LIFESTYLE_KEYS + PREFERENCE_PROFILE_NUTRITION_KEYS).toAnnimonStream()

  /**
   * Basic info answers are excluded, so they never affect the Lifestyle tier.
   */
  private val allProfileScorePreferenceKeysStream: Stream<String>
    get() = (PREFERENCE_PROFILE_EXERCISE_KEYS + PREFERENCE_PROFILE_LIFESTYLE_KEYS + PREFERENCE_PROFILE_NUTRITION_KEYS).toAnnimonStream()

  /**
   * Defaults to public when the flag has never been written, including after logout clears it.
   */
  val isProfilePublic: Boolean
    get() = getPreferences().getBoolean(PREFERENCE_PUBLIC_PROFILE, true)

  /**
   * Defaults are the current stored values, so callers pass only what changes; each setter applies
   * separately. The weight default parses stored weight, so it can throw as the weight getter
   * does.
   */
  fun updateUser(
    token: String = UserManager.token,
    deviceToken: String? = UserManager.deviceToken,
    userId: String? = UserManager.userId,
    firstName: String? = UserManager.firstName,
    lastName: String? = UserManager.lastName,
    gender: Gender? = UserManager.gender,
    weight: Int? = UserManager.weight,
    weightUnits: String? = UserManager.weightUnits
  ) {
    UserManager.token = token
    UserManager.deviceToken = deviceToken
    UserManager.userId = userId
    UserManager.firstName = firstName
    UserManager.lastName = lastName
    UserManager.gender = gender
    UserManager.weight = weight
    UserManager.weightUnits = weightUnits
  }

  /**
   * Example: with token "abc" the key is "PREFERENCE_REPORT_CARD_VIEWED" + "abc", so a new token
   * reads every flag as not viewed.
   */
  @JvmStatic
  fun hasViewedScreen(screenViewedPreference: String): Boolean = getPreferences().getBoolean(screenViewedPreference + token, false)

  @JvmStatic
  fun setViewedScreen(screenViewedPreference: String) = putBoolean(getPreferences(), screenViewedPreference + token, true)

  /**
   * True once the profile is complete, then false after setProfileHasBeenCompleted stores the
   * per-token flag.
   */
  @JvmStatic
  fun hasFirstCompletedProfile(): Boolean = isProfileComplete && !hasViewedScreen(PREFERENCE_PROFILE_HAS_BEEN_COMPLETED)

  @JvmStatic
  fun setProfileHasBeenCompleted() = setViewedScreen(PREFERENCE_PROFILE_HAS_BEEN_COMPLETED)

  /**
   * Unlike the viewed flags, this key has no token suffix and is removed on logout.
   */
  @JvmStatic
  fun hasProfileHasBeenSubmitted(): Boolean = getPreferences().getBoolean(PREFERENCE_PROFILE_HAS_BEEN_SUBMITTED, false)

  @JvmStatic
  fun setProfileHasBeenSubmitted(hasBeenSubmitted: Boolean) = putBoolean(getPreferences(), PREFERENCE_PROFILE_HAS_BEEN_SUBMITTED, hasBeenSubmitted)

  /**
   * Returns -1 when nothing has been uploaded, which is below PROFILE_VERSION and so forces an
   * upload.
   */
  @JvmStatic
  fun getLastUploadedProfileVersion(): Int = getPreferences().getInt(PREFERENCE_LAST_UPLOADED_PROFILE_VERSION, -1)

  @JvmStatic
  fun setLastUploadedProfileVersion() = putInt(getPreferences(), PREFERENCE_LAST_UPLOADED_PROFILE_VERSION, PROFILE_VERSION)

  /**
   * Null until the profile is complete, which also guarantees every scored key holds JSON before
   * totalPoints parses it. Ceilings are tested in ascending order: with ceilings 10, 20 and 30, a
   * total of 15 gives FIT and 31 gives ELITE. totalPoints is recomputed for each comparison.
   */
  private fun calculateLifestylePreferences(): Lifestyle? = if (isProfileComplete) {
    when {
      totalPoints <= Lifestyle.ACTION.scoreCeiling -> Lifestyle.ACTION
      totalPoints <= Lifestyle.FIT.scoreCeiling -> Lifestyle.FIT
      totalPoints <= Lifestyle.ATHLETE.scoreCeiling -> Lifestyle.ATHLETE
      else -> Lifestyle.ELITE
    }
  } else null

  /**
   * An empty key list returns true, since allMatch on an empty stream matches.
   */
  @JvmStatic
  fun isProfileSectionComplete(profileKeyList: List<String>): Boolean = Stream.of(profileKeyList).allMatch(::isProfilePreferenceEntered)

  @JvmStatic
  fun isProfileUploadRequired(): Boolean {
    return getLastUploadedProfileVersion() < PROFILE_VERSION
  }

  fun setProfilePublic(isPublic: Boolean) = putBoolean(getPreferences(), PREFERENCE_PUBLIC_PROFILE, isPublic)

  /**
   * A missing key and an empty string both count as not entered.
   */
  private fun isProfilePreferenceEntered(preferenceKey: String): Boolean = !TextUtils.isEmpty(getPreferences().getString(preferenceKey, null))

  /**
   * Reached only through totalPoints, after isProfileComplete has confirmed the key is non-empty;
   * a new Gson is created per call.
   */
  private fun getScoreForProfilePreference(preferenceKey: String): Int? =
      Gson()
          .fromJson(getPreferences().getString(preferenceKey, ""), ProfileOption::class.java)
          .points

  /**
   * The key should already hold a ProfileOption JSON string; the result is that option's name
   * field.
   */
  @JvmStatic
  fun getSpinnerPreferenceName(preferenceKey: String): String? =
      Gson()
          .fromJson<ProfileOption>(getPreferences().getString(preferenceKey, ""), ProfileOption::class.java)
          .name

  /**
   * NEW_TASK with CLEAR_TASK finishes the existing activities in the task, so Back cannot return
   * to a signed-in screen, and allows starting from a non-activity context.
   */
  @JvmStatic
  fun logout(context: Context) {
    clearPreferences()

    context.startActivity(Intent(context, LoginActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    })
  }

  // Screen-viewed and profile-completed flags survive a logout
  @JvmStatic
  private fun clearPreferences() {
    val editor = getPreferences().edit()
    // Substring matching is needed because setViewedScreen appends the token to these keys. The
    // token, identity, answers, public flag, submitted flag and upload version are all removed;
    // apply is called after each removal on the shared editor.
    Stream.of(getPreferences().all)
        .filter { !it.key.contains(PREFERENCE_REPORT_CARD_VIEWED) &&
            !it.key.contains(PREFERENCE_PROFILE_HAS_BEEN_COMPLETED) &&
            !it.key.contains(PREFERENCE_LEADERBOARD_VIEWED) }
        .forEach{ editor.remove(it.key).apply() }
  }

  /**
   * Side effects run only when the returned Single is subscribed and succeeds; a failed call
   * leaves both flags untouched, so isProfileUploadRequired stays true and a retry is possible.
   */
  @JvmStatic
  fun submitProfile(): Single<PostSubmitProfileResponse> {
    return NetworkManager.API
        .submitProfile(PostSubmitProfileRequest())
        .subscribeOn(Schedulers.io())
        .doOnSuccess {
          setProfileHasBeenSubmitted(true)
          // Records PROFILE_VERSION, which makes isProfileUploadRequired false until the version
          // constant is raised.
          setLastUploadedProfileVersion()
        }
  }
}
