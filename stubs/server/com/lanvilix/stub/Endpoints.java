package com.lanvilix.stub;

import com.google.gson.JsonObject;

import static com.lanvilix.stub.WebServiceStub.reply;

/**
 * The web-service stand-in's endpoints, each doing its work on the in-memory state.
 */
class Endpoints {

    static void register(final WebServiceStub stub) {
        final JsonObject state = stub.state;

        stub.on("CheckAppVersionUpdate", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                return reply(1, "success", state.getAsJsonObject("app"));
            }
        });

        stub.on("GetNotificationStatus", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                JsonObject user = Users.find(state, call.param("user_id", ""));
                if (user == null) return reply(-1, "User not found", null);
                JsonObject data = new JsonObject();
                data.addProperty("notification_on", user.get("notification_on").getAsInt());
                return reply(1, "success", data);
            }
        });
    }
}
