/*
 * Immutable holder for a login response's user id, web id, email and password, with value
 * equality.
 */
package com.app.comroads.comroads.ui.screens.loginregister.login;

public class LoginResponseDto {

    public final int userId;
    public final int webId;
    public final String email;
    public final String password;

    public LoginResponseDto(int userId, int webId, String email, String password) {
        this.userId = userId;
        this.webId = webId;
        this.email = email;
        this.password = password;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LoginResponseDto that = (LoginResponseDto) o;

        if (userId != that.userId) return false;
        if (!email.equals(that.email)) return false;
        return password.equals(that.password);
    }

    @Override
    public int hashCode() {
        // Uses the usual 17/31 scheme over the same three fields as equals.
        int result = 17;
        result = 31 * result + userId;
        result = 31 * result + email.hashCode();
        result = 31 * result + password.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "LoginResponseDto{" +
                "UserId=" + userId +
                ", WebId=" + webId +
                ", Email='" + email + '\'' +
                ", Password='" + password + '\'' +
                '}';
    }
}
