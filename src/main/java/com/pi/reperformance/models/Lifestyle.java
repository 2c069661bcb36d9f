/*
 * Four lifestyle tiers, each carrying string resources for its title and description, drawables
 * for a background and a profile image, and a score ceiling. Gson maps the constants to lowercase
 * names, and toString returns those same names.
 */
package com.pi.reperformance.models;

import com.google.gson.annotations.SerializedName;
import com.pi.reperformance.R;

public enum Lifestyle {
    @SerializedName("action")
    ACTION(
            R.string.ld_action_title,
            R.string.ld_action_description,
            R.drawable.lifestyle_action,
            R.drawable.action_profile,
            58
    ),
    @SerializedName("fit")
    FIT(
            R.string.ld_fit_title,
            R.string.ld_fit_description,
            R.drawable.lifestyle_fit,
            R.drawable.fit_profile,
            108
    ),
    @SerializedName("athlete")
    ATHLETE(
            R.string.ld_athlete_title,
            R.string.ld_athlete_description,
            R.drawable.lifestyle_athlete,
            R.drawable.athlete_profile,
            147
    ),
    @SerializedName("elite")
    ELITE(
            R.string.ld_elite_title,
            R.string.ld_elite_description,
            R.drawable.lifestyle_elite,
            R.drawable.elite_profile,
            Integer.MAX_VALUE
    );

    /**
     * Boxed Integer resource ids, assigned once in the constructor.
     */
    public final Integer title;
    public final Integer description;
    public final Integer background;
    public final Integer profileHeroImage;
    /**
     * Ceilings rise 58, 108, 147, and ELITE uses Integer.MAX_VALUE, so no int score is above the
     * last tier's ceiling.
     */
    public final Integer scoreCeiling;

    Lifestyle(Integer title, Integer description, Integer background, Integer profileHeroImage, Integer scoreCeiling) {
        this.title = title;
        this.description = description;
        this.background = background;
        this.profileHeroImage = profileHeroImage;
        this.scoreCeiling = scoreCeiling;
    }

    /**
     * Returns the same strings as SerializedName, so the string form matches the JSON value; the
     * default branch is reached only by a constant not listed here.
     */
    @Override
    public String toString() {
        switch (this) {
            case ACTION:
                return "action";
            case FIT:
                return "fit";
            case ATHLETE:
                return "athlete";
            case ELITE:
                return "elite";
            default:
                return "";
        }
    }
}
