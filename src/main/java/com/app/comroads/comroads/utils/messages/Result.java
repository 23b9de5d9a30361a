/*
 * Success-or-failure message with no payload, built only through the success and failure factories
 * because the constructor is private.
 */
package com.app.comroads.comroads.utils.messages;

public class Result {
    private boolean success;

    public static Result success() {
        return new Result(true);
    }

    public static Result failure() {
        return new Result(false);
    }

    private Result(final boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        // Prints the success flag inside FormatResultMsg{...}.
        return "FormatResultMsg{" +
                "success=" + success +
                '}';
    }
}
