package com.app.comroads.comroads.utils;

import java.io.IOException;

public class RequestInterceptors {

  // Passes the request on unchanged.
  private static okhttp3.ac proceedWithRequest(okhttp3.u.a_2 chain) throws IOException {
    return chain.a(chain.a());
  }

  public static okhttp3.u interceptor() {
    // okhttp3.u has a single abstract method, so this method reference implements it.
    return RequestInterceptors::proceedWithRequest;
  }
}
