/*
 * Response whose JSON "data" object is read straight into a ScoreBoard.
 */
package com.pi.reperformance.network.models.responses

import com.pi.reperformance.models.ScoreBoard

class PostSubmitExerciseResponse(@JvmField val data: ScoreBoard) : BaseResponse()
