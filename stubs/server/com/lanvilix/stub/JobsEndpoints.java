package com.lanvilix.stub;

import static com.lanvilix.stub.Endpoints.LOGGED_OUT;
import static com.lanvilix.stub.WebServiceStub.reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The web-service stand-in's jobs endpoints, each doing its work on the in-memory state: jobs and
 * auditions (listed newest first, paged by timestamp or page_no, applications stored), Khandaan
 * coupons (paged by page_no), the user's Dropbox files and Drive's files API (v2, under drive/v2/).
 */
class JobsEndpoints {

    static final int PAGE = 5;

    static void register(final WebServiceStub stub) {
        final JsonObject state = stub.state;

        stub.on("ListJobs", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                if (Users.findBy(state, "auth_token", call.headers.getOrDefault("auth-token", "-")) == null) return LOGGED_OUT;
                return page(state.getAsJsonArray("jobs"), call, "job_data", "modified_on", "No jobs found");
            }
        });

        stub.on("ApplyJob", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                JsonObject personal = JsonParser.parseString(call.param("personal", "{}")).getAsJsonObject();
                call.params.put("user_id", personal.has("user_id") ? personal.get("user_id").getAsString() : "");
                JsonObject user = Users.signedIn(state, call, "user_id");
                if (user == null) return LOGGED_OUT;
                String jobId = personal.has("job_id") ? personal.get("job_id").getAsString() : "";
                if (find(state.getAsJsonArray("jobs"), "job_data", "job_id", jobId) == null) return reply(-1, "This job is no longer open", null);
                JsonArray educational = JsonParser.parseString(call.param("educational", "[]")).getAsJsonArray();
                if (educational.size() == 0) return reply(-1, "Please add your education", null);
                List<byte[]> resume = call.files.get("resume");
                if (resume == null) return reply(-1, "Please add your resume", null);
                JsonObject application = new JsonObject();
                application.add("personal", personal);
                application.add("educational", educational);
                String employment = call.param("employment", "");
                application.add("employment", employment.isEmpty() ? new JsonArray() : JsonParser.parseString(employment));
                application.addProperty("resume", stub.keepFile("resume_" + jobId + "_" + user.get("user_id").getAsString()
                        + "_" + state.getAsJsonArray("job_applications").size(), resume.get(0)));
                state.getAsJsonArray("job_applications").add(application);
                return reply(1, "Your application has been sent", null);
            }
        });

        stub.on("WsListAuditions", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                if (Users.findBy(state, "auth_token", call.headers.getOrDefault("auth-token", "-")) == null) return LOGGED_OUT;
                return page(state.getAsJsonArray("auditions"), call, null, "created_on", "No auditions found");
            }
        });

        stub.on("ApplyAudition", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                JsonObject user = Users.signedIn(state, call, "userId");
                if (user == null) return LOGGED_OUT;
                String auditionId = call.param("auditionId", "");
                if (find(state.getAsJsonArray("auditions"), null, "audition_id", auditionId) == null) return reply(-1, "This audition is closed", null);
                List<byte[]> images = call.files.get("images[]");
                if (images == null || images.size() > 3) return reply(-1, "Please add one to three photos", null);
                JsonObject application = new JsonObject();
                for (String key : new String[]{"userId", "auditionId", "first_name", "last_name", "email", "mobile", "youtubeChannel"}) {
                    application.addProperty(key, call.param(key, ""));
                }
                JsonArray photos = new JsonArray();
                for (byte[] image : images) {
                    photos.add(stub.keepFile("audition_" + auditionId + "_" + state.getAsJsonArray("audition_applications").size()
                            + "_" + photos.size() + ".jpg", image));
                }
                application.add("photos", photos);
                state.getAsJsonArray("audition_applications").add(application);
                return reply(1, "Your audition application has been sent", null);
            }
        });

        final byte[] png = solidPng();
        stub.on("wsListCoupons", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                if (Users.signedIn(state, call, "userid") == null) return LOGGED_OUT;
                JsonArray coupons = state.getAsJsonArray("coupons");
                int from = Integer.parseInt(call.param("page_no", "0")) * PAGE;
                JsonArray data = new JsonArray();
                for (int i = from; i < coupons.size() && i < from + PAGE; i++) {
                    JsonObject coupon = coupons.get(i).getAsJsonObject().deepCopy();
                    JsonObject image = new JsonObject();
                    image.addProperty("image_thumb_url", stub.keepFile("coupon_" + i + "_" + call.param("width", "0") + ".png", png));
                    coupon.add("couponImage", WebServiceStub.array(image));
                    data.add(coupon);
                }
                return data.size() == 0 ? reply(-1, "No coupons found", null) : reply(1, "success", data);
            }
        });

        stub.on("ListDropboxFiles", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                JsonObject user = Users.signedIn(state, call, "user_id");
                if (user == null) return LOGGED_OUT;
                JsonArray data = new JsonArray();
                JsonElement files = state.getAsJsonObject("dropbox_files").get(user.get("user_id").getAsString());
                for (JsonElement file : files == null ? new JsonArray() : files.getAsJsonArray()) {
                    JsonObject entry = new JsonObject();
                    entry.add("name", file.getAsJsonObject().get("name"));
                    data.add(entry);
                }
                return data.size() == 0 ? reply(-1, "Your Dropbox has no files", null) : reply(1, "success", data);
            }
        });

        stub.on("DownloadDropboxFile", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) throws Exception {
                JsonObject user = Users.signedIn(state, call, "user_id");
                if (user == null) return LOGGED_OUT;
                JsonElement files = state.getAsJsonObject("dropbox_files").get(user.get("user_id").getAsString());
                for (JsonElement file : files == null ? new JsonArray() : files.getAsJsonArray()) {
                    if (file.getAsJsonObject().get("name").getAsString().equals(call.param("name", ""))) {
                        return file.getAsJsonObject().get("content").getAsString();
                    }
                }
                throw new FileNotFoundException(call.param("name", ""));
            }
        });

        // Drive's files.get (fields downloadUrl, title, mimeType) for each seeded Drive file; the
        // content is served from downloadUrl. Calls need the bearer token the app's credential adds.
        for (JsonElement e : state.getAsJsonArray("drive_files")) {
            final JsonObject file = e.getAsJsonObject();
            final String downloadUrl = stub.keepFile("drive_" + file.get("id").getAsString(),
                    file.get("content").getAsString().getBytes(StandardCharsets.UTF_8));
            stub.on("drive/v2/files/" + file.get("id").getAsString(), new WebServiceStub.Endpoint() {
                public Object handle(WebServiceStub.Call call) {
                    // Any authorization header that starts with "Bearer " passes, and the token
                    // after it is never checked, whereas Drive's files.get checks the OAuth token
                    // and rejects a missing or invalid one with a 401 error; here a missing header
                    // gets the service's reply with code -10.
                    if (!call.headers.getOrDefault("authorization", "").startsWith("Bearer ")) {
                        return reply(-10, "Login required", null);
                    }
                    // The fields parameter is never read, so these four are always returned,
                    // whereas Drive returns only the fields asked for: a request for downloadUrl,
                    // title and mimeType gets no id from Drive.
                    JsonObject metadata = new JsonObject();
                    metadata.add("id", file.get("id"));
                    metadata.add("title", file.get("title"));
                    metadata.add("mimeType", file.get("mimeType"));
                    metadata.addProperty("downloadUrl", downloadUrl);
                    return metadata;
                }
            });
        }
    }

    /** Items newest first: those older than the timestamp when one is sent, else from page_no. */
    private static JsonObject page(JsonArray items, WebServiceStub.Call call, String inner, String dateKey, String empty) {
        String timestamp = call.param("timestamp", "");
        int from = timestamp.isEmpty() ? Integer.parseInt(call.param("page_no", "0")) * PAGE : 0;
        JsonArray data = new JsonArray();
        int skipped = 0;
        for (JsonElement e : items) {
            JsonObject fields = inner == null ? e.getAsJsonObject() : e.getAsJsonObject().getAsJsonObject(inner);
            if (!timestamp.isEmpty() && fields.get(dateKey).getAsString().compareTo(timestamp) >= 0) continue;
            if (skipped++ < from) continue;
            if (data.size() < PAGE) data.add(e);
        }
        return data.size() == 0 ? reply(-1, empty, null) : reply(1, "success", data);
    }

    private static JsonObject find(JsonArray items, String inner, String key, String value) {
        for (JsonElement e : items) {
            JsonObject fields = inner == null ? e.getAsJsonObject() : e.getAsJsonObject().getAsJsonObject(inner);
            if (fields.get(key).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    /** A small solid-colour PNG for the coupon images. */
    private static byte[] solidPng() {
        try {
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) image.setRGB(x, y, 0xC62828);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
