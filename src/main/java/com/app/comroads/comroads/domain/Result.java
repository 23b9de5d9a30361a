/*
 * Holds one of three states of a load, namely a value, a failure or loading, built only through
 * the static factories and with no setters. equals, hashCode and toString all look at the value,
 * the loading flag and the error together.
 */
package com.app.comroads.comroads.domain;

import java.util.Objects;

public class Result<T> {
  /**
   * success(null) leaves all three fields empty: it equals failure(null), and its toString is
   * "Strange state".
   */
  public static <T> Result<T> success(T value) {
    return new Result<>(value, false, null);
  }

  public static <T> Result<T> failure(Throwable error) {
    return new Result<>(null, false, error);
  }

  /**
   * All loading results are equal to each other and hash to 528.
   */
  public static <T> Result<T> loading() {
    return new Result<>(null, true, null);
  }

  private T value;
  private boolean loading;
  private Throwable error;

  public boolean isLoading() {
    return loading;
  }

  /**
   * A failure built with a null throwable reports false here.
   */
  public boolean isError() {
    return error != null;
  }

  public Throwable getError() {
    return error;
  }

  public T getValue() {
    return value;
  }

  private Result(T value, boolean loading, Throwable error) {
    this.value = value;
    this.loading = loading;
    this.error = error;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Result<T> result = (Result<T>) o;

    // The null presence of value and error must match on both sides before Objects.equals compares
    // the contents and the loading flags.
    if (value != null && result.value == null) {
      return false;
    }

    if (value == null && result.value != null) {
      return false;
    }

    if (error != null && result.error == null) {
      return false;
    }

    if (error == null && result.error != null) {
      return false;
    }

    return loading == result.loading
        && Objects.equals(value, result.value)
        && Objects.equals(error, result.error);
  }

  @Override
  public int hashCode() {
    // Starts from 17 and folds in each part by multiplying by 31. loading() gives 31*17+1 = 528. A
    // present value adds its hash to 527 before the loading step, and an error hash is added last,
    // only when present.
    int result = value != null ? 31 * 17 + Objects.hashCode(value) : 17;
    result = 31 * result + (loading ? 1 : 0);
    if (error != null) {
      result = 31 * result + error.hashCode();
    }
    return result;
  }

  @Override
  public String toString() {
    // Checked in order, so loading wins over a value or an error, and a value wins over an error.
    if (loading) {
      return "Loading";
    } else if (value != null) {
      return "Load success";
    } else if (error != null) {
      return "Error " + error.getMessage();
    }
    return "Strange state";
  }
}
