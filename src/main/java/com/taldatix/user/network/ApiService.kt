/*
 * Declares the HTTP endpoints as Retrofit calls, each returning an unexecuted Call that the caller
 * must execute or enqueue to send the request. Paths are relative and resolve against the base URL
 * of the Retrofit instance that builds this interface. The calls cover OTP login, home content,
 * services, addresses, bookings and estimates, rentals, wallet and ratings. Null @Query arguments
 * are left out of the URL, so optional filters change only the query string.
 */
package com.taldatix.user.network

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    /**
     * The content type header matches the JSON body built from RequestOtpBody; the reply is a
     * plain BaseResponse.
     */
    @Headers("Content-Type: application/json")
    @POST("request_otp.php")
    fun requestOtp(@Body body: RequestOtpBody): Call<BaseResponse>

    /**
     * Same header and body style as requestOtp, but the reply is typed as LoginResponse.
     */
    @Headers("Content-Type: application/json")
    @POST("verify_otp.php")
    fun verifyOtp(@Body body: VerifyOtpBody): Call<LoginResponse>

    // 🔹 Home
    @GET("get_banners.php")
    fun getBanners(
        @Query("zone_id") zoneId: Int? = null
    ): Call<BannersResponse>

    /**
     * Callers who omit limit send limit=10, and a null zoneId drops zone_id from the query.
     */
    @GET("popular_services.php")
    fun getPopularServices(
        @Query("limit") limit: Int = 10,
        @Query("zone_id") zoneId: Int? = null
    ): Call<ServicesResponse>

    /**
     * Both coordinates are required, so this call always sends lat and lng.
     */
    @GET("get_zone_by_location.php")
    fun getZoneByLocation(
        @Query("lat") lat: Double,
        @Query("lng") lng: Double
    ): Call<ZoneDetectResponse>

    /**
     * Takes no parameters, so every call requests the same URL.
     */
    @GET("categories.php")
    fun getCategories(): Call<CategoriesResponse>

    /**
     * Every filter is optional: with all four null the request is plain services.php, and
     * categoryId=3 alone gives services.php?category_id=3.
     */
    @GET("services.php")
    fun getServices(
        @Query("category_id") categoryId: Int? = null,
        @Query("sub_category_id") subCategoryId: Int? = null,
        @Query("q") query: String? = null,
        @Query("zone_id") zoneId: Int? = null
    ): Call<ServicesResponse>

    @GET("home_highlight_categories.php")
    fun getHomeHighlightGroups(
        @Query("zone_id") zoneId: Int? = null
    ): Call<HomeHighlightGroupsResponse>

    /**
     * categoryId is required here, unlike the optional category filter of getServices.
     */
    @GET("sub_categories.php")
    fun getSubCategories(@Query("category_id") categoryId: Int): Call<SubCategoriesResponse>

    @GET("service_details.php")
    fun getServiceDetails(@Query("service_id") serviceId: Int): Call<ServiceDetailsResponse>

    /**
     * q is required; limit defaults to 30 rather than the 10 of getPopularServices.
     */
    @GET("search_services.php")
    fun searchServices(
        @Query("q") q: String,
        @Query("zone_id") zoneId: Int? = null,
        @Query("limit") limit: Int = 30
    ): Call<SearchServicesResponse>

    // 🔹 Profile FCM (Android)
    @Headers("Content-Type: application/json")
    @POST("user_update_fcm_token.php")
    fun saveUserFcmToken(@Body body: SaveFcmTokenRequest): Call<BaseResponse>

    // ===========================================
// Notifications (Android)
// ===========================================
    @GET("get_notifications.php")
    fun getNotifications(
        @Query("user_id") userId: Int,
        @Query("limit") limit: Int = 50
    ): Call<NotificationsResponse>

    @GET("user_addresses.php")
    fun getUserAddresses(@Query("user_id") userId: Int): Call<UserAddressesResponse>

    /**
     * The reply is AddAddressResponse, not BaseResponse, so the caller can read the new
     * address_id.
     */
    @Headers("Content-Type: application/json")
    @POST("add_user_address.php")
    fun addUserAddress(@Body body: AddAddressRequest): Call<AddAddressResponse>

    /**
     * Edits and deletes reply with BaseResponse only.
     */
    @Headers("Content-Type: application/json")
    @POST("update_user_address.php")
    fun updateUserAddress(@Body body: UpdateAddressRequest): Call<BaseResponse>

    @Headers("Content-Type: application/json")
    @POST("delete_user_address.php")
    fun deleteUserAddress(@Body body: DeleteAddressRequest): Call<BaseResponse>

    @Headers("Content-Type: application/json")
    @POST("create_booking.php")
    fun createBooking(@Body body: CreateBookingRequest): Call<CreateBookingResponse>

    @Headers("Content-Type: application/json")
    @POST("create_rent_booking.php")
    fun createRentBooking(@Body body: CreateRentBookingRequest): Call<CreateRentBookingResponse>

    @Headers("Content-Type: application/json")
    @POST("rent_quote.php")
    fun rentQuote(@Body body: RentQuoteRequest): Call<RentQuoteResponse>

    @GET("rent_items.php")
    fun getRentItems(): Call<RentItemsResponse>

    @GET("my_rent_bookings.php")
    fun getMyRentBookings(
        @Query("user_id") userId: Int
    ): Call<MyRentBookingsResponse>

    @GET("my_bookings.php")
    fun getMyBookings(
        @Query("user_id") userId: Int
    ): Call<MyBookingsResponse>

    /**
     * Both identifiers are optional; passing only bookingCode sends user_id and booking_code with
     * no booking_id.
     */
    @GET("booking_status.php")
    fun getBookingStatus(
        @Query("user_id") userId: Int,
        @Query("booking_id") bookingId: Int? = null,
        @Query("booking_code") bookingCode: String? = null
    ): Call<BookingStatusResponse>

    /**
     * Both ids are required, unlike getBookingStatus.
     */
    @GET("booking_services.php")
    fun getBookingServices(
        @Query("user_id") userId: Int,
        @Query("booking_id") bookingId: Int
    ): Call<BookingServicesResponse>

    /**
     * Both ids are required; the estimate it returns is then answered through acceptEstimate or
     * rejectEstimate.
     */
    @GET("get_booking_estimate.php")
    fun getBookingEstimate(
        @Query("user_id") userId: Int,
        @Query("booking_id") bookingId: Int
    ): Call<GetBookingEstimateResponse>

    /**
     * user_id goes in the query string, while booking_id goes in the JSON body from
     * AcceptEstimateRequest.
     */
    @Headers("Content-Type: application/json")
    @POST("user_accept_estimate.php")
    fun acceptEstimate(
        @Query("user_id") userId: Int,
        @Body body: AcceptEstimateRequest
    ): Call<BaseResponse>

    /**
     * Same split as acceptEstimate: user_id in the query, the rest in RejectEstimateRequest.
     */
    @Headers("Content-Type: application/json")
    @POST("user_reject_estimate.php")
    fun rejectEstimate(
        @Query("user_id") userId: Int,
        @Body body: RejectEstimateRequest
    ): Call<BaseResponse>

    @GET("get_user_wallet.php")
    fun getUserWallet(
        @Query("user_id") userId: Int
    ): Call<UserWalletResponse>

    /**
     * Also puts user_id in the query and the rating details in the body; the reply type is
     * SubmitRatingResponse.
     */
    @Headers("Content-Type: application/json")
    @POST("user_submit_rating.php")
    fun submitRating(
        @Query("user_id") userId: Int,
        @Body body: SubmitRatingRequest
    ): Call<SubmitRatingResponse>
}
