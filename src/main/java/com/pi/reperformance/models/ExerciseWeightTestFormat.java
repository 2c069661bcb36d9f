package com.pi.reperformance.models;

/**
 * Some ExerciseTestFormats have an associated Weight multiplier, which differs by gender. This
 * class represents said ExerciseTestFormat with the extra info for its potential Weight Multiplier.
 */
public class ExerciseWeightTestFormat extends ExerciseTestFormat {

    public final float weightMultiplierMale;
    public final float weightMultiplierFemale;

    public ExerciseWeightTestFormat(TestFormat testFormat, float weightMultiplierMale, float weightMultiplierFemale) {
        super(testFormat);
        this.weightMultiplierMale = weightMultiplierMale;
        this.weightMultiplierFemale = weightMultiplierFemale;
    }

    /**
     * Any value other than Gender.MALE, null included, gets the female multiplier.
     */
    public float getWeightMultiplier(Gender gender) {
        return gender == Gender.MALE ? weightMultiplierMale : weightMultiplierFemale;
    }
}
