package com.lanvilix.stub;

import static com.lanvilix.stub.WebServiceStub.reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * The web-service stand-in's social endpoints, each doing its work on the in-memory state: the
 * star's wall (state "wall_posts", newest first by created_on), likes per user, and posts the app
 * uploads. Media are files the stand-in serves under /files/: seeded names get a generated image.
 */
class SocialEndpoints {

    static final int PAGE_SIZE = 5;

    static void register(final WebServiceStub stub) {
        final JsonObject state = stub.state;
        if (!state.has("wall_posts")) return;
        final String files = stub.keepFile("star.png", png(0x3366cc));
        final String base = files.substring(0, files.length() - "star.png".length());
        for (JsonElement e : state.getAsJsonArray("wall_posts")) {
            JsonObject post = e.getAsJsonObject();
            for (JsonElement photo : post.getAsJsonArray("photos")) stub.keepFile(photo.getAsString(), png(0xcc6633));
            if (post.has("video")) {
                stub.keepFile(post.get("video").getAsString(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
                stub.keepFile(post.get("video").getAsString() + ".png", png(0x33cc66));
            }
        }

        stub.on("GetBeingTouchPostV2", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                if (Users.signedIn(state, call, "user_id") == null) return Endpoints.LOGGED_OUT;
                JsonArray data = new JsonArray();
                for (JsonObject post : page(state, call, "Timestamp", null)) data.add(view(post, base, call.param("user_id", "")));
                if (data.size() == 0) return reply(-1, "No more posts", null);
                JsonObject star = state.getAsJsonObject("star_details").deepCopy();
                JsonObject image = new JsonObject();
                image.addProperty("image_url", base + star.get("profile_image").getAsString());
                image.addProperty("image_thumb_url", base + star.get("profile_image").getAsString());
                star.add("profile_image", image);
                JsonObject body = reply(1, "success", data);
                body.getAsJsonObject("response").add("star_details", star);
                return body;
            }
        });

        stub.on("getPostImagesV2", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                return media(page(state, call, "timestamp", "photo"), base, "No photos");
            }
        });

        stub.on("getPostVideos", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                return media(page(state, call, "timestamp", "video"), base, "No videos");
            }
        });

        stub.on("LikeUnlikePost", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                if (Users.signedIn(state, call, "userId") == null) return Endpoints.LOGGED_OUT;
                JsonObject post = find(state, call.param("postId", ""));
                if (post == null) return reply(0, "Post not found", null);
                JsonArray likes = post.getAsJsonArray("likes");
                JsonElement user = new com.google.gson.JsonPrimitive(call.param("userId", ""));
                boolean liked = !likes.remove(user);
                if (liked) likes.add(user);
                JsonObject body = reply(1, liked ? "Liked" : "Unliked", null);
                body.getAsJsonObject("response").addProperty("isPostLiked", liked ? 1 : 0);
                body.getAsJsonObject("response").addProperty("likes_count", String.valueOf(likes.size()));
                return body;
            }
        });

        stub.on("addPost", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                if (Users.signedIn(state, call, "user_id") == null) return Endpoints.LOGGED_OUT;
                JsonArray posts = state.getAsJsonArray("wall_posts");
                String id = String.valueOf(posts.size() + 1);
                List<byte[]> photos = call.files.getOrDefault("photo[]", new ArrayList<byte[]>());
                List<byte[]> video = call.files.get("video");
                if (call.param("post_data", "").trim().isEmpty() && photos.isEmpty() && video == null) {
                    return reply(-1, "Nothing to post", null);
                }
                JsonObject post = new JsonObject();
                post.addProperty("post_id", id);
                post.addProperty("user_id", call.param("user_id", ""));
                post.addProperty("created_on", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
                post.addProperty("post_type", video != null ? "3" : photos.isEmpty() ? "1" : photos.size() == 1 ? "2" : "4");
                post.addProperty("post_data", call.param("post_data", ""));
                JsonArray names = new JsonArray();
                for (int i = 0; i < photos.size(); i++) {
                    stub.keepFile("post" + id + "_" + i + ".jpg", photos.get(i));
                    names.add("post" + id + "_" + i + ".jpg");
                }
                post.add("photos", names);
                if (video != null) {
                    post.addProperty("video", "post" + id + ".mp4");
                    stub.keepFile("post" + id + ".mp4", video.get(0));
                    stub.keepFile("post" + id + ".mp4.png", png(0x33cc66));
                }
                post.add("likes", new JsonArray());
                posts.add(post);
                return reply(1, "Your post has been published", null);
            }
        });
    }

    static JsonObject find(JsonObject state, String postId) {
        for (JsonElement e : state.getAsJsonArray("wall_posts")) {
            if (e.getAsJsonObject().get("post_id").getAsString().equals(postId)) return e.getAsJsonObject();
        }
        return null;
    }

    /**
     * One page, newest first: the posts older than the timestamp the app sends (the last post it
     * holds), or, with no timestamp, page page_no. kind "photo"/"video" keeps only those posts.
     */
    static List<JsonObject> page(JsonObject state, WebServiceStub.Call call, String timestampParam, String kind) {
        List<JsonObject> posts = new ArrayList<>();
        for (JsonElement e : state.getAsJsonArray("wall_posts")) {
            JsonObject post = e.getAsJsonObject();
            if ("photo".equals(kind) && post.getAsJsonArray("photos").size() == 0) continue;
            if ("video".equals(kind) && !post.has("video")) continue;
            posts.add(post);
        }
        posts.sort((a, b) -> b.get("created_on").getAsString().compareTo(a.get("created_on").getAsString()));
        String timestamp = call.param(timestampParam, "");
        int from = 0;
        if (timestamp.isEmpty()) {
            from = Integer.parseInt(call.param("page_no", "0")) * PAGE_SIZE;
        } else {
            while (from < posts.size() && posts.get(from).get("created_on").getAsString().compareTo(timestamp) >= 0) from++;
        }
        return posts.subList(Math.min(from, posts.size()), Math.min(from + PAGE_SIZE, posts.size()));
    }

    /** A post in the app's shape (PostDetailsItem / PostsEnvelope.Post), with isPostLiked for userId. */
    static JsonObject view(JsonObject post, String base, String userId) {
        JsonObject item = new JsonObject();
        for (String key : new String[]{"post_id", "created_on", "post_type", "post_data"}) item.add(key, post.get(key));
        JsonArray likes = post.getAsJsonArray("likes");
        item.addProperty("likes_count", String.valueOf(likes.size()));
        item.addProperty("isPostLiked", likes.contains(new com.google.gson.JsonPrimitive(userId)) ? 1 : 0);
        item.addProperty("share_url", base + "post" + post.get("post_id").getAsString() + ".html");
        JsonArray photos = new JsonArray();
        for (JsonElement name : post.getAsJsonArray("photos")) {
            JsonObject photo = new JsonObject();
            photo.addProperty("image_url", base + name.getAsString());
            photo.addProperty("image_thumb_url", base + name.getAsString());
            photos.add(photo);
        }
        item.add("photo", photos);
        if (post.has("video")) {
            JsonObject video = new JsonObject();
            video.addProperty("video_url", base + post.get("video").getAsString());
            video.addProperty("video_thumb_url", base + post.get("video").getAsString() + ".png");
            item.add("video", video);
        }
        return item;
    }

    static JsonObject media(List<JsonObject> posts, String base, String none) {
        if (posts.isEmpty()) return reply(-1, none, null);
        JsonArray data = new JsonArray();
        for (JsonObject post : posts) data.add(view(post, base, ""));
        return reply(1, "success", data);
    }

    /** A small solid image, made here so that no binary is kept. */
    static byte[] png(int rgb) {
        try {
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) image.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
