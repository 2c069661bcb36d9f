/*
 * Profile sections, each pairing a title string resource and an icon drawable with the list of
 * preference keys that UserManager defines for that section. Each list is read from a UserManager
 * static field when this enum first initializes.
 */
package com.pi.reperformance.models;

import com.pi.reperformance.R;
import com.pi.reperformance.managers.UserManager;

import java.util.List;

public enum ProfileCategory {
    BASIC_INFO(R.string.profile_category_basic, R.drawable.ic_profile_basic_info, UserManager.PREFERENCE_PROFILE_BASIC_INFO_KEYS),
    NUTRITION(R.string.profile_category_nutrition, R.drawable.ic_profile_nutrition, UserManager.PREFERENCE_PROFILE_NUTRITION_KEYS),
    LIFE_STYLE(R.string.lifestyle, R.drawable.ic_profile_life_style, UserManager.PREFERENCE_PROFILE_LIFESTYLE_KEYS),
    EXERCISE(R.string.exercise, R.drawable.ic_profile_exercise, UserManager.PREFERENCE_PROFILE_EXERCISE_KEYS);

    public final int title;
    public final int icon;
    /**
     * The list held here is the one taken from UserManager for this section.
     */
    public final List<String> profileCategoryPreferenceKeys;

    ProfileCategory(int title, int icon, List<String> profileCategoryPreferenceKeys) {
        this.title = title;
        this.icon = icon;
        this.profileCategoryPreferenceKeys = profileCategoryPreferenceKeys;
    }
}
