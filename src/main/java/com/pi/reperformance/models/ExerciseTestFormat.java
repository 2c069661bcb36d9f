package com.pi.reperformance.models;

/**
 * Represents a Test Format for any given Exercise.
 */
public class ExerciseTestFormat {
    /**
     * The format this exercise is tested in.
     */
    public final TestFormat testFormat;

    public ExerciseTestFormat(TestFormat testFormat) {
        this.testFormat = testFormat;
    }
}
