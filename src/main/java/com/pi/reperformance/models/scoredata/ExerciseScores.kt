package com.pi.reperformance.models.scoredata

/**
 * Base class for storing types of scores in each test.
 */
abstract class ExerciseScores
