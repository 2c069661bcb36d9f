/*
 * Body for submitting an exercise result with its test format, an optional score and an optional
 * vimeo_id, authenticated by the UserManager token.
 */
package com.pi.reperformance.network.models.requests

import com.google.gson.annotations.SerializedName
import com.pi.reperformance.managers.UserManager
import com.pi.reperformance.models.Exercise
import com.pi.reperformance.models.TestFormat

/**
 * All fields are private, so Gson reaches them by reflection when serializing, but Kotlin callers
 * cannot read them back.
 */
class PostSubmitExerciseRequest(
    private val exercise: Exercise,
    @SerializedName("test_format")
    private val testFormat: TestFormat,
    private val score: Long?,
    @SerializedName("vimeo_id")
    private val vimeoId: String?,
    private val token: String = UserManager.token
) : BaseRequest()
