/*
 * Supplies an OkHttp interceptor that forwards each request down the chain, changing neither the
 * request nor the response.
 */
package com.app.comroads.comroads.utils;

import java.io.IOException;

public class RequestInterceptors {

  // Passes the request on unchanged.
  private static okhttp3.Response proceedWithRequest(okhttp3.Interceptor.Chain chain) throws IOException {
    return chain.proceed(chain.request());
  }

  public static okhttp3.Interceptor interceptor() {
    return RequestInterceptors::proceedWithRequest;
  }
}
