/*
 * Declares a Retrofit call that posts a login request and suspends until the parsed login response
 * arrives.
 */
package com.midevan.app.remote

import com.midevan.app.model.request.LoginApiRequestModel
import com.midevan.app.model.result.LoginResponseModel
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

interface ApiService {
    @POST
    suspend fun login(@Url path: String, @Body request: LoginApiRequestModel): LoginResponseModel
}
