/*
 * Response whose JSON "data" object is read straight into a ReportCard.
 */
package com.pi.reperformance.network.models.responses

import com.pi.reperformance.models.ReportCard

class GetReportCardResponse(val data: ReportCard) : BaseResponse()
