/*
 * Declares the Retrofit endpoints for login, registration, password reset, push token upload and
 * profile update, along with the Gson bodies each one sends or parses. Login, register and
 * password reset return RxJava Flowables that the caller must subscribe to. The token and profile
 * calls return Retrofit Calls that are enqueued with callbacks. Request bodies are immutable and
 * set only through constructors. Response classes are filled by Gson from the JSON keys named in
 * their SerializedName annotations.
 */
package com.app.comroads.comroads.domain.auth;

import com.google.gson.annotations.SerializedName;

import io.reactivex.Flowable;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface AuthApi {

    /**
     * Paths are relative, so they resolve against the base URL of the Retrofit instance that
     * creates this interface.
     */
    @POST("api/login")
    Flowable<LoginResponse> login (@Body LoginRequestBody body);

    @POST("api/register")
    Flowable<RegisterResponse> register(@Body RegisterRequestBody body);

    @POST("api/password_reset")
    Flowable<PasswordResetResponse> requestPasswordReset(@Body PasswordResetBody email);

    /**
     * Returns a Call with no body type, so callers learn the outcome only from the HTTP status or
     * a transport failure.
     */
    @POST("api/fcm_token_update")
    Call<Void> updateFcmToken(@Body FcmTokenBody body);

    @PUT("api/update_user_nickname_and_email")
    Call<WebIdResponse> updateNicknameAndEmail(@Body UserUpdateBody body);

    @SuppressWarnings({"SpellCheckingInspection", "unused"})
    class LoginRequestBody {

        public LoginRequestBody(String email, String password) {
            this.email = email;
            this.password = password;
        }

        @SerializedName("email")
        private final String email;

        @SerializedName("password")
        private final String password;

        public String getEmail() {
            return email;
        }

        public String getPassword() {
            return password;
        }

        @Override
        public String toString() {
            // The password is replaced by asterisks, so logging this body does not print the real
            // password.
            return "LoginRequestBody{" +
                    "email='" + email + '\'' +
                    ", password='****'" +
                    '}';
        }
    }

    @SuppressWarnings("unused")
    class LoginResponse {

        /**
         * Both ids are parsed as integers; a key missing from the JSON leaves its field at 0.
         */
        @SerializedName("user_id")
        private int userId;

        @SerializedName("web_id")
        private int webId;

        @SerializedName("user_id")
        public int getUserId() {
            return userId;
        }

        @SerializedName("web_id")
        public int getWebId() {
            return webId;
        }

        @Override
        public String toString() {
            return "LoginResponse{" +
                    "userId=" + userId +
                    ", webId=" + webId +
                    '}';
        }
    }

    @SuppressWarnings({"SpellCheckingInspection", "unused"})
    class RegisterRequestBody {

        public RegisterRequestBody(String email, String password, String firstName) {
            this.email = email;
            this.password = password;
            // Last name is always sent as an empty string because no constructor argument supplies
            // it.
            this.lastName = "";
            this.firstName = firstName;
        }

        @SerializedName("email")
        private final String email;

        @SerializedName("password")
        private final String password;

        @SerializedName("last_name")
        private final String lastName;

        @SerializedName("first_name")
        private final String firstName;

        public String getEmail() {
            return email;
        }

        public String getPassword() {
            return password;
        }

        public String getFirstName() {
            return firstName;
        }

        @Override
        public String toString() {
            // Example: email a and first name Bo give RegisterRequestBody{email='a',
            // password='****', first_name='Bo'}; with a null first name the output ends after
            // password='****'.
            final StringBuilder sb = new StringBuilder("RegisterRequestBody{");
            sb.append("email='").append(email).append('\'');
            sb.append(", password='").append("****");
            if (firstName != null)
                sb.append('\'').append(", first_name='").append(firstName);
            sb.append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Has no fields, so any JSON object in the reply is accepted and its content discarded; only
     * success or failure of the call matters.
     */
    class PasswordResetResponse {}

    class PasswordResetBody {

        /**
         * The constructor is private, so this factory is the only way to create the body.
         */
        public static PasswordResetBody fromEmail(String email) {
            return new PasswordResetBody(email);
        }

        private PasswordResetBody(String email) {
            this.email = email;
        }

        @SerializedName("email")
        private final String email;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PasswordResetBody that = (PasswordResetBody) o;

            // Equality and hash depend on the email alone and call its methods directly, so the
            // email must be non-null for either to work.
            return email.equals(that.email);
        }

        @Override
        public int hashCode() {
            return email.hashCode();
        }

        @Override
        public String toString() {
            return "LoginRequestBody{" +
                    "email='" + email + '\'' +
                    '}';
        }
    }

    @SuppressWarnings("unused")
    class RegisterResponse {

        /**
         * The token is parsed as an int, not a string, and AuthService passes it as the first
         * value of the register result.
         */
        @SerializedName("token")
        private int token;

        @SerializedName("web_id")
        private int webId;

        @SerializedName("token")
        public int getToken() {
            return token;
        }

        public int getWebId() {
            return webId;
        }
    }

    @SuppressWarnings("unused")
    class WebIdResponse {

        @SerializedName("web_id")
        private int webId;

        public int getWebId() {
            return webId;
        }
    }

    @SuppressWarnings("unused")
    class UserUpdateBody {
        /**
         * uid is sent under user_id and name under first_name, alongside the email and password.
         */
        public UserUpdateBody(String email, String password, int uid, String name) {
            this.email = email;
            this.password = password;
            this.userId = uid;
            this.firstName = name;
        }

        @SerializedName("email")
        private final String email;

        @SerializedName("password")
        private final String password;
        
        @SerializedName("user_id")
        private final int userId;

        @SerializedName("first_name")
        private final String firstName;
    }

    @SuppressWarnings({"SpellCheckingInspection", "unused"})
    class FcmTokenBody {

        // The token is stored as given, including null; Gson omits null fields when serializing by
        // default.
        public FcmTokenBody(int userId, String token) {
            this.userId = userId;
            fcmToken = token;
        }

        @SerializedName("user_id")
        private final int userId;

        @SerializedName("fcm_token")
        private final String fcmToken;

    }
}
