/*
 * Declares the app's HTTP endpoints as a Retrofit service interface. Retrofit builds the
 * implementation, and each method returns an RxJava Single that makes its request when subscribed
 * and emits either the parsed response or an error. Relative paths resolve against the base URL of
 * the Retrofit instance, while the absolute place-search and place-detail URLs bypass it. Where a
 * token query parameter has a default, the default is UserManager.token. Body-based POST calls
 * send a request model that the configured converter serializes.
 */
package com.pi.reperformance.network

import com.pi.reperformance.managers.UserManager
import com.pi.reperformance.models.Gender
import com.pi.reperformance.models.Lifestyle
import com.pi.reperformance.network.models.requests.ForgotPasswordRequest
import com.pi.reperformance.network.models.requests.GetLeaderboardRequest
import com.pi.reperformance.network.models.requests.PostFacebookLoginRequest
import com.pi.reperformance.network.models.requests.PostLoginRequest
import com.pi.reperformance.network.models.requests.PostRegisterRequest
import com.pi.reperformance.network.models.requests.PostSetVisibilityRequest
import com.pi.reperformance.network.models.requests.PostSubmitExerciseRequest
import com.pi.reperformance.network.models.requests.PostSubmitProfileRequest
import com.pi.reperformance.network.models.requests.PurchaseRewardRequest
import com.pi.reperformance.network.models.requests.RedeemRewardRequest
import com.pi.reperformance.network.models.requests.SubmitGymRequest
import com.pi.reperformance.network.models.responses.BaseResponse
import com.pi.reperformance.network.models.responses.ForgotPasswordResponse
import com.pi.reperformance.network.models.responses.GetAchievementsResponse
import com.pi.reperformance.network.models.responses.GetAuthTokenResponse
import com.pi.reperformance.network.models.responses.GetChallengeLeaderboardResponse
import com.pi.reperformance.network.models.responses.GetChallengesResponse
import com.pi.reperformance.network.models.responses.GetConferenceModeResponse
import com.pi.reperformance.network.models.responses.GetCreditsResponse
import com.pi.reperformance.network.models.responses.GetLeaderboardResponse
import com.pi.reperformance.network.models.responses.GetProfileImageResponse
import com.pi.reperformance.network.models.responses.GetReportCardResponse
import com.pi.reperformance.network.models.responses.GetRewardsResponse
import com.pi.reperformance.network.models.responses.GetScoresResponse
import com.pi.reperformance.network.models.responses.PostLoginResponse
import com.pi.reperformance.network.models.responses.PostRegisterResponse
import com.pi.reperformance.network.models.responses.PostSubmitExerciseResponse
import com.pi.reperformance.network.models.responses.PostSubmitProfileResponse
import com.pi.reperformance.network.models.responses.PurchaseRewardResponse
import com.pi.reperformance.network.models.responses.RecommendedWeightsResponse
import com.pi.reperformance.places.models.details.PlaceDetailsResponse
import com.pi.reperformance.places.models.search.nearby.NearbyPlaceSearchResponse

import io.reactivex.Single

import okhttp3.MultipartBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface REPerformanceAPI {
    /**
     * The default token argument is evaluated on every Kotlin call, so each request uses whatever
     * UserManager.token holds at that moment, not the value it held when the service was created.
     */
    @GET("get-rewards/")
    fun getRewards(@Query("token") token: String = UserManager.token): Single<GetRewardsResponse>

    @GET("get-credits/")
    fun getCredits(@Query("token") token: String = UserManager.token): Single<GetCreditsResponse>

    @POST("purchase-reward/")
    fun purchaseRewards(@Body purchaseRewardRequest: PurchaseRewardRequest): Single<PurchaseRewardResponse>

    @POST("redeem-reward/")
    fun redeemReward(@Body redeemRewardRequest: RedeemRewardRequest): Single<PurchaseRewardResponse>

    @POST("submit-gym/")
    fun submitGym(@Body request: SubmitGymRequest): Single<BaseResponse>

    /**
     * Both login overloads post to the same path. The Kotlin type of the body picks the overload,
     * and the converter writes that model's own fields, so the JSON sent differs by login kind.
     */
    @POST("login/")
    fun login(@Body postFacebookLoginRequest: PostFacebookLoginRequest): Single<PostLoginResponse>

    @POST("login/")
    fun login(@Body postLoginRequest: PostLoginRequest): Single<PostLoginResponse>

    @POST("create-account/")
    fun register(@Body postRegisterRequest: PostRegisterRequest): Single<PostRegisterResponse>

    /**
     * The fixed device_type=2 stays in the relative URL, and Retrofit appends the annotated
     * queries after it, giving for example
     * unregister_notifications/?device_type=2&device_token=abc&token=xyz; registerDevice below
     * builds its URL the same way.
     */
    @GET("unregister_notifications/?device_type=2")
    fun unregisterDevice(@Query("device_token") deviceToken: String,
                         @Query("token") token: String = UserManager.token): Single<PostLoginResponse>

    @GET("register_notifications/?device_type=2")
    fun registerDevice(@Query("device_token") deviceToken: String,
                       @Query("token") token: String = UserManager.token): Single<PostLoginResponse>

    /**
     * This is a POST with no body: the token travels only as a query parameter, and callers must
     * pass it explicitly because this method has no default.
     */
    @POST("auth-token/")
    fun getAuthToken(@Query("token") token: String): Single<GetAuthTokenResponse>

    @POST("submit-profile/")
    fun submitProfile(@Body request: PostSubmitProfileRequest): Single<PostSubmitProfileResponse>

    /**
     * Lifestyle and Gender values become query text through Retrofit's string conversion, which
     * uses toString() unless a converter supplies another form. Renaming their values can
     * therefore change what is sent.
     */
    @GET("exercise-weights/")
    fun getRecommendedWeights(@Query("lifestyle_category") lifestyleCategory: Lifestyle,
                              @Query("gender") gender: Gender,
                              @Query("weight") weight: Int,
                              @Query("exercise") exercise: String,
                              @Query("token") token: String = UserManager.token): Single<RecommendedWeightsResponse>

    /**
     * Retrofit substitutes the id into the path and URL-encodes it, so an id of 42 gives
     * profile-image/42/.
     */
    @GET("profile-image/{athlete_id}/")
    fun getProfileImage(@Path("athlete_id") userId: String,
                        @Query("token") token: String = UserManager.token): Single<GetProfileImageResponse>

    @Multipart
    @POST("submit-profile-image/")
    fun submitProfileImage(@Part image: MultipartBody.Part,
                           @Query("token") token: String = UserManager.token): Single<GetProfileImageResponse>

    @POST("submit-exercise/")
    fun submitExercise(@Body request: PostSubmitExerciseRequest): Single<PostSubmitExerciseResponse>

    @GET("report-card/{athlete_id}/")
    fun getAthleteReportCard(@Path("athlete_id") userId: String,
                             @Query("token") token: String = UserManager.token): Single<GetReportCardResponse>

    @GET("report-card/")
    fun getUserReportCard(@Query("token") token: String = UserManager.token): Single<GetReportCardResponse>

    /**
     * Although this call reads data, it uses POST, so the leaderboard filters travel in the
     * GetLeaderboardRequest body instead of the URL.
     */
    @POST("leader-board/")
    fun getLeaderboard(@Body getLeaderboardRequest: GetLeaderboardRequest): Single<GetLeaderboardResponse>

    @GET("scores/")
    fun getMyScores(@Query("token") token: String = UserManager.token): Single<GetScoresResponse>

    @GET("scores/{athlete_id}/")
    fun getAthleteScores(@Path("athlete_id") athleteId: String,
                         @Query("token") token: String = UserManager.token): Single<GetScoresResponse>

    @GET("get-achievements/")
    fun getUserAchievements(@Query("token") token: String = UserManager.token): Single<GetAchievementsResponse>

    @GET("get-achievements/{athlete_id}/")
    fun getAthleteAchievements(@Path("athlete_id") athleteId: String,
                               @Query("token") token: String = UserManager.token): Single<GetAchievementsResponse>

    @POST("reset-password/")
    fun resetPassword(@Body forgotPasswordRequest: ForgotPasswordRequest): Single<ForgotPasswordResponse>

    @GET("challenges/")
    fun getChallenges(@Query("token") token: String = UserManager.token): Single<GetChallengesResponse>

    /**
     * Join and leave change state yet use GET; the Long id is formatted into the path, for example
     * challenges/7/join/.
     */
    @GET("challenges/{challenge_id}/join/")
    fun joinChallenge(@Path("challenge_id") challengeId: Long,
                      @Query("token") token: String = UserManager.token): Single<BaseResponse>

    @GET("challenges/{challenge_id}/leave/")
    fun leaveChallenge(@Path("challenge_id") challengeId: Long,
                       @Query("token") token: String = UserManager.token): Single<BaseResponse>

    /**
     * No token is sent here. A null gymId makes Retrofit drop gym_id entirely, so the URL is just
     * challenges/7/leaderboard/ instead of ending in ?gym_id=null.
     */
    @GET("challenges/{challenge_id}/leaderboard/")
    fun getChallengeLeaderboard(@Path("challenge_id") challengeId: Long,
                                @Query("gym_id") gymId: Long?): Single<GetChallengeLeaderboardResponse>

    /**
     * An absolute URL in the annotation replaces the Retrofit base URL. This request therefore
     * goes straight to the places service with key, type and rankby fixed, and only the location
     * query is appended.
     */
    @GET("https://maps.googleapis.com/maps/api/place/nearbysearch/json?key=YOUR_PLACES_API_KEY&type=gym&rankby=distance")
    fun getPlacesGymsNearby(@Query("location") location: String): Single<NearbyPlaceSearchResponse>

    /**
     * This overload sends the same request plus a keyword parameter. Callers choose between the
     * two by passing searchText or leaving it out.
     */
    @GET("https://maps.googleapis.com/maps/api/place/nearbysearch/json?key=YOUR_PLACES_API_KEY&type=gym&rankby=distance")
    fun getPlacesGymsNearby(@Query("location") location: String,
                            @Query("keyword") searchText: String): Single<NearbyPlaceSearchResponse>

    @POST("report-card/visibility/")
    fun setProfileVisibility(@Body request: PostSetVisibilityRequest): Single<BaseResponse>

    /**
     * Also absolute, so the base URL is not used.
     */
    @GET("https://maps.googleapis.com/maps/api/place/details/json?key=YOUR_PLACES_API_KEY")
    fun getPlaceDetails(@Query("placeid") placeId: String): Single<PlaceDetailsResponse>

    /**
     * This method takes no arguments, so no token query parameter goes with the request.
     */
    @GET("get-conference-mode/")
    fun getConferenceMode(): Single<GetConferenceModeResponse>
}
