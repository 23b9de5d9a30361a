/*
 * Holds a status code and a message. Gson fills it through the no-arg constructor, while
 * ErrorParser's fallback uses the package-private one, which sets the message to empty rather than
 * null.
 */
package com.app.comroads.comroads.domain.network;

public final class ErrorResponse {
    
    private int statusCode;
    private String message;

    public ErrorResponse() {
    }

    ErrorResponse(int statusCode) {
        this.statusCode = statusCode;
        this.message = "";
    }

    public String getMessage() {
        return message;
    }
}
