package com.lanvilix.stub;

import static com.lanvilix.stub.WebServiceStub.reply;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The web-service stand-in's endpoints, each doing its work on the in-memory state.
 */
class Endpoints {

    static final JsonObject LOGGED_OUT = reply(-10, "Your session has expired. Please log in again.", null);

    static void register(final WebServiceStub stub) {
        final JsonObject state = stub.state;

        stub.on("CheckAppVersionUpdate", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                return reply(1, "success", state.getAsJsonObject("app"));
            }
        });

        stub.on("GetNotificationStatus", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                JsonObject user = Users.signedIn(state, call, "user_id");
                if (user == null) return LOGGED_OUT;
                JsonObject data = new JsonObject();
                data.add("notification_on", user.get("notification_on"));
                return reply(1, "success", data);
            }
        });

        stub.on("login", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                JsonObject user = Users.findBy(state, "email", call.param("email", ""));
                if (user == null || !user.get("password").getAsString().equals(call.param("password", ""))) {
                    return reply(-1, "Invalid email or password", null);
                }
                user.addProperty("auth_token", Users.newToken());
                user.addProperty("device_token", call.param("device_token", ""));
                return reply(1, "Logged in", Users.session(user));
            }
        });

        stub.on("register", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                String email = call.param("email", "");
                if (Users.findBy(state, "email", email) != null) {
                    return reply(-1, "This email is already registered", null);
                }
                JsonObject user = new JsonObject();
                user.addProperty("user_id", String.valueOf(state.getAsJsonArray("users").size() + 1));
                user.addProperty("email", email);
                user.addProperty("mobile", call.param("mobile", ""));
                user.addProperty("password", call.param("password", ""));
                user.addProperty("first_name", "");
                user.addProperty("last_name", "");
                user.addProperty("country_code", "");
                user.addProperty("verified", "0");
                user.addProperty("is_admin", "0");
                user.addProperty("notification_on", 0);
                user.addProperty("auth_token", Users.newToken());
                user.addProperty("otp", Users.newCode());
                user.addProperty("device_token", call.param("device_token", ""));
                state.getAsJsonArray("users").add(user);
                return reply(1, "A verification code has been sent to your mobile", Users.session(user));
            }
        });

        stub.on("twitterSignIn", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                String verifier = Users.newToken();
                state.getAsJsonArray("twitter_verifiers").add(verifier);
                return "<html><body><a href=\"http://www.callback-host.example/?oauth_verifier=" + verifier
                        + "\">Authorize app</a></body></html>";
            }
        });

        stub.on("twitterLogin", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                if (!state.getAsJsonArray("twitter_verifiers").remove(new com.google.gson.JsonPrimitive(call.param("oauth_verifier", "")))) {
                    return reply(-1, "Twitter sign-in failed", null);
                }
                JsonObject user = Users.findBy(state, "email", state.get("twitter_account").getAsString());
                user.addProperty("auth_token", Users.newToken());
                return reply(1, "Logged in", Users.session(user));
            }
        });

        stub.on("verifyUser", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                JsonObject user = Users.findBy(state, "email", call.param("email", ""));
                if (user == null) return reply(-1, "Account not found", null);
                if (!user.get("otp").getAsString().equals(call.param("verification_code", "").trim())) {
                    return reply(2, "The verification code is not valid", null);
                }
                user.addProperty("verified", "1");
                return reply(1, "Your account is verified", null);
            }
        });

        stub.on("resendOTP", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                JsonObject user = Users.findBy(state, "email", call.param("email", ""));
                if (user == null) return reply(-1, "Account not found", null);
                user.addProperty("otp", Users.newCode());
                return reply(1, "A new verification code has been sent", null);
            }
        });

        stub.on("getForgetPasswordLink", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                if (Users.findBy(state, "email", call.param("email", "")) == null) {
                    return reply(-1, "This email is not registered with us", null);
                }
                state.getAsJsonArray("reset_links_sent").add(call.param("email", ""));
                return reply(1, "A link to reset your password has been sent to your email", null);
            }
        });

        stub.on("KhnaDanCoupon", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                JsonObject user = Users.signedIn(state, call, "userid");
                if (user == null) return LOGGED_OUT;
                Calendar expiry = Calendar.getInstance();
                expiry.add(Calendar.YEAR, 1);
                JsonObject data = new JsonObject();
                data.addProperty("couponCode", "BIT" + user.get("user_id").getAsString() + Users.newCode());
                data.addProperty("couponExpDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(expiry.getTime()));
                return reply(1, "success", data);
            }
        });

        stub.on("logout", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                JsonObject user = Users.signedIn(state, call, "user_id");
                if (user == null) return LOGGED_OUT;
                user.addProperty("auth_token", Users.newToken());
                return reply(1, "Logged out", null);
            }
        });

        stub.on("pushNotificationOnOff", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                JsonObject user = Users.signedIn(state, call, "user_id");
                if (user == null) return LOGGED_OUT;
                user.addProperty("notification_on", Integer.parseInt(call.param("notification_on", "0")));
                JsonObject data = new JsonObject();
                data.add("notification_on", user.get("notification_on"));
                return reply(1, "Notification setting saved", data);
            }
        });

        stub.on("myProfile", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                JsonObject user = Users.signedIn(state, call, "user_id");
                if (user == null) return LOGGED_OUT;
                JsonObject data = new JsonObject();
                for (String key : new String[]{"first_name", "last_name", "email", "mobile", "country_code", "profile_image"}) {
                    if (user.has(key)) data.add(key, user.get(key));
                }
                return reply(1, "success", data);
            }
        });

        stub.on("updateProfile", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                JsonObject user = Users.signedIn(state, call, "user_id");
                if (user == null) return LOGGED_OUT;
                user.addProperty("first_name", call.param("first_name", ""));
                user.addProperty("last_name", call.param("Last_name", ""));
                user.addProperty("email", call.param("email", ""));
                user.addProperty("mobile", call.param("mobile", ""));
                user.addProperty("country_code", call.param("country_code", ""));
                if (call.files.containsKey("profile_image")) {
                    String url = stub.keepFile("profile_" + user.get("user_id").getAsString() + ".jpg",
                            call.files.get("profile_image").get(0));
                    JsonObject image = new JsonObject();
                    image.addProperty("image_url", url);
                    image.addProperty("image_thumb_url", url);
                    user.add("profile_image", image);
                }
                return reply(1, "Your profile has been updated", null);
            }
        });

        stub.on("submitFeedback", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                JsonObject user = Users.signedIn(state, call, "user_id");
                if (user == null) return LOGGED_OUT;
                if (call.param("feedback_text", "").trim().isEmpty()) return reply(-1, "Please enter your feedback", null);
                JsonObject feedback = new JsonObject();
                feedback.add("user_id", user.get("user_id"));
                feedback.addProperty("text", call.param("feedback_text", ""));
                feedback.addProperty("rate", call.param("feedback_rate", "0"));
                state.getAsJsonArray("feedback").add(feedback);
                return reply(1, "Thank you for your feedback", null);
            }
        });

        stub.on("changePassword", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                JsonObject user = Users.signedIn(state, call, "user_id");
                if (user == null) return LOGGED_OUT;
                if (!user.get("password").getAsString().equals(call.param("current_password", ""))) {
                    return reply(-1, "Your current password is not correct", null);
                }
                user.addProperty("password", call.param("new_password", ""));
                return reply(1, "Your password has been changed", null);
            }
        });

        stub.on("fetchAboutUs", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                return reply(1, "success", state.get("about_us"));
            }
        });
    }
}
