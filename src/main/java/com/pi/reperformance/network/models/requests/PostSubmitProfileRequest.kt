package com.pi.reperformance.network.models.requests

import com.google.gson.annotations.SerializedName
import com.pi.reperformance.managers.PreferencesManager.getPreferences
import com.pi.reperformance.managers.UserManager
import com.pi.reperformance.models.Lifestyle

/**
 * The stored profile as it is when this object is created: every answer under its preference key
 * (basic info as typed, the chosen options as ProfileOption JSON), and the lifestyle they give.
 */
class PostSubmitProfileRequest : BaseRequest() {
    val token: String = UserManager.token

    @SerializedName("lifestyle_category")
    val lifestyle: Lifestyle? = UserManager.lifestyle

    val answers: Map<String, String?> = (UserManager.PREFERENCE_PROFILE_BASIC_INFO_KEYS +
        UserManager.PREFERENCE_PROFILE_BASIC_INFO_HEIGHT_UNITS + UserManager.PREFERENCE_PROFILE_EXERCISE_KEYS +
        UserManager.PREFERENCE_PROFILE_LIFESTYLE_KEYS + UserManager.PREFERENCE_PROFILE_NUTRITION_KEYS)
        .associateWith { getPreferences().getString(it, null) }
}
