/*
 * Turns a failed Retrofit response into an ErrorResponse by reading its error body with the API
 * host's Gson converter, even when the response came from the web host.
 */
package com.app.comroads.comroads.domain.network;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Response;

public final class ErrorParser {

    public static ErrorResponse parseError(Response<?> response) {
        Converter<ResponseBody, ErrorResponse> converter = ServiceLocator.createService(ErrorResponse.class);
        try {
            return converter.convert(response.errorBody());
        } catch (IOException | RuntimeException error) { // also a body that is not JSON (JsonSyntaxException)
            // Any failure falls back to the HTTP status code alone, with an empty message.
            return new ErrorResponse(response.code());
        }
    }
}
