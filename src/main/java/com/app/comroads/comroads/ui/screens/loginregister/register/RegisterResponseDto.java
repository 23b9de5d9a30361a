/*
 * Value object for a registration response. It pairs the server's user id and status with the
 * email, password and first name taken from the request body. Equality and hashing use the id,
 * email, password and a null-tolerant first name, and ignore status.
 */
package com.app.comroads.comroads.ui.screens.loginregister.register;

import com.app.comroads.comroads.domain.auth.AuthApi;

public class RegisterResponseDto {
	public final int userId;
	public final int status;
	public final String email;
	public final String password;
	public final String firstName;

	public RegisterResponseDto(int userId, int status, AuthApi.RegisterRequestBody fields) {
		this.userId = userId;
		this.status = status;
		// The text fields come from the request body, so they echo what was sent rather than
		// server data.
		this.email = fields.getEmail();
		this.password = fields.getPassword();
		this.firstName = fields.getFirstName();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		RegisterResponseDto that = (RegisterResponseDto) o;

		// Status is not compared; email and password must be non-null here.
		boolean equal = userId == that.userId
				&& email.equals(that.email)
				&& password.equals(that.password);
		if (!equal) {
			return false;
		}

		// Two null first names count as equal; exactly one null makes the objects unequal.
		if (this.firstName != null && that.firstName != null) {
			return this.firstName.equals(that.firstName);
		} else if (this.firstName != null && that.firstName == null) {
			return false;
		} else if (this.firstName == null && that.firstName != null) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Uses the 17/31 scheme; a null first name skips its step, which stays consistent with
		// equals treating two nulls as equal.
		int result = 17;
		result = 31 * result + userId;
		result = 31 * result + email.hashCode();
		result = 31 * result + password.hashCode();
		if (this.firstName != null) {
			result = 31 * result + this.firstName.hashCode();
		}
		return result;
	}

	@Override
	public String toString() {
		// The first-name part appears only when it is non-null.
		return "LoginResponseDto{" +
				"UserId=" + userId +
				", Email='" + email + '\'' +
				", Password='" + password + '\'' +
				(firstName != null ? "FirstName='" + firstName + "'" : "") +
				'}';
	}
}
