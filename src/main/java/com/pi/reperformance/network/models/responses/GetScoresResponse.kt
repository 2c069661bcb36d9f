/*
 * Response whose JSON "data" object is read straight into a ScoreData.
 */
package com.pi.reperformance.network.models.responses

import com.pi.reperformance.models.scoredata.ScoreData

class GetScoresResponse(val data: ScoreData) : BaseResponse()
