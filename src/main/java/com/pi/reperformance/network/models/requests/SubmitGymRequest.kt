/*
 * Copies region, place ID and name out of a Gym into flat fields, so the serialized body holds
 * those three values plus the token instead of a nested gym object.
 */
package com.pi.reperformance.network.models.requests

import com.google.gson.annotations.SerializedName
import com.pi.reperformance.managers.UserManager
import com.pi.reperformance.models.Gym

/**
 * gym is only a constructor parameter, so its values are copied once; later changes to that Gym do
 * not reach this request.
 */
class SubmitGymRequest(
    gym: Gym,
    val token: String = UserManager.token
) {
    @SerializedName("region")
    var region: String?     = gym.region
    @SerializedName("place_id")
    var placeId: String?    = gym.placeId
    @SerializedName("name")
    var name: String?       = gym.name
}
