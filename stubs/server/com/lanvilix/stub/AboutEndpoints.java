package com.lanvilix.stub;

import static com.lanvilix.stub.WebServiceStub.reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The web-service stand-in's about endpoints, each doing its work on the in-memory state: the
 * about pages with their photos and videos, the filmography, the rights topics and the fan wall.
 * Lists run newest first and page by the created_on cursor the app sends (older than it), else
 * by page_no. The images they list are small one-colour PNGs made here and served under /files/;
 * a video's file is not held, only its thumbnail.
 */
class AboutEndpoints {

    static final int MEDIA_PAGE = 10, FILM_PAGE = 5;
    /** Fans within this distance of the position sent are near: half the width of the map's radius overlay. */
    static final double NEAR_KM = 12.5;

    static void register(final WebServiceStub stub) {
        final JsonObject state = stub.state;

        stub.on("FetchAboutSalmanV2", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) throws IOException {
                JsonObject page = aboutPage(state, call.param("about_id", ""));
                if (page == null) return reply(0, "No details found", null);
                JsonObject media = new JsonObject();
                media.add("images", mediaPage(stub, page, "photos", call));
                media.add("videos", mediaPage(stub, page, "videos", call));
                JsonObject data = new JsonObject();
                data.add("details", page.get("details"));
                data.add("media", media);
                return reply(1, "success", data);
            }
        });

        stub.on("FetchSalmanKhanMediaV2", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) throws IOException {
                JsonObject page = aboutPage(state, call.param("about_id", ""));
                if (page == null) return reply(0, "No details found", null);
                boolean photos = "0".equals(call.param("mediaType", "0"));
                JsonArray items = mediaPage(stub, page, photos ? "photos" : "videos", call);
                if (items.size() == 0) return reply(-1, "No more media", null);
                JsonObject data = new JsonObject();
                data.add(photos ? "details" : "media", items);
                return reply(1, "success", data);
            }
        });

        stub.on("GetFilmographyV2", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) throws IOException {
                JsonArray films = new JsonArray();
                for (JsonObject film : olderThan(state.getAsJsonArray("filmography"), call, FILM_PAGE)) {
                    JsonObject out = film.deepCopy();
                    String poster = out.remove("poster").getAsString();
                    JsonObject image = new JsonObject();
                    image.addProperty("url", image(stub, poster + "-back.png"));
                    image.addProperty("large_url", image(stub, poster + ".png"));
                    out.add("poster_image", image);
                    films.add(out);
                }
                if (films.size() == 0) return reply(-1, "No more films", null);
                return reply(1, "success", films);
            }
        });

        stub.on("wsListTopics", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                JsonArray topics = state.getAsJsonArray("rights_topics");
                if (topics.size() == 0) return reply(0, "No topics found", null);
                return reply(1, "success", topics);
            }
        });

        stub.on("fanWallList", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) throws IOException {
                JsonObject user = Users.signedIn(state, call, "user_id");
                if (user == null) return Endpoints.LOGGED_OUT;
                double lat = Double.parseDouble(call.param("user_latitude", ""));
                double lng = Double.parseDouble(call.param("user_longitude", ""));
                JsonArray near = new JsonArray();
                for (JsonElement e : state.getAsJsonArray("fan_wall")) {
                    JsonObject fan = e.getAsJsonObject();
                    if (fan.get("user_id").getAsString().equals(user.get("user_id").getAsString())) continue;
                    if (km(lat, lng, fan.get("latitude").getAsDouble(), fan.get("longitude").getAsDouble()) > NEAR_KM) continue;
                    JsonObject out = new JsonObject();
                    out.add("first_name", fan.get("first_name"));
                    out.add("last_name", fan.get("last_name"));
                    out.addProperty("latitude", fan.get("latitude").getAsString());
                    out.addProperty("longitude", fan.get("longitude").getAsString());
                    String url = image(stub, "fan-" + fan.get("user_id").getAsString() + ".png");
                    JsonObject image = new JsonObject();
                    image.addProperty("image_url", url);
                    image.addProperty("image_thumb_url", url);
                    out.add("profile_image", image);
                    near.add(out);
                }
                return reply(1, "success", near);
            }
        });
    }

    private static JsonObject aboutPage(JsonObject state, String aboutId) {
        for (JsonElement e : state.getAsJsonArray("about_pages")) {
            if (e.getAsJsonObject().get("about_id").getAsString().equals(aboutId)) return e.getAsJsonObject();
        }
        return null;
    }

    /** One page of a page's photos or videos (their created_on values in the seed), as the app's items. */
    private static JsonArray mediaPage(WebServiceStub stub, JsonObject page, String kind, WebServiceStub.Call call) throws IOException {
        JsonArray all = new JsonArray();
        for (JsonElement createdOn : page.getAsJsonArray(kind)) {
            JsonObject item = new JsonObject();
            item.add("created_on", createdOn);
            all.add(item);
        }
        JsonArray items = new JsonArray();
        for (JsonObject item : olderThan(all, call, MEDIA_PAGE)) {
            String name = "about" + page.get("about_id").getAsString() + "-" + kind + "-"
                    + item.get("created_on").getAsString().replaceAll("\\D", "");
            JsonObject urls = new JsonObject();
            String thumb = image(stub, name + "-thumb.png");
            urls.addProperty("thumb_url", thumb);
            urls.addProperty("url", kind.equals("photos") ? image(stub, name + ".png") : thumb.replace("-thumb.png", ".mp4"));
            item.add("media", urls);
            items.add(item);
        }
        return items;
    }

    /**
     * The items newest first, those older than the timestamp sent (when one is sent) or else from
     * page_no on, one page of them.
     */
    private static List<JsonObject> olderThan(JsonArray all, WebServiceStub.Call call, int size) {
        List<JsonObject> sorted = new ArrayList<>();
        for (JsonElement e : all) sorted.add(e.getAsJsonObject());
        sorted.sort((a, b) -> b.get("created_on").getAsString().compareTo(a.get("created_on").getAsString()));
        String cursor = call.param("timestamp", "");
        int from = cursor.isEmpty() ? Integer.parseInt(call.param("page_no", "0")) * size : 0;
        List<JsonObject> page = new ArrayList<>();
        for (JsonObject item : sorted) {
            if (!cursor.isEmpty() && item.get("created_on").getAsString().compareTo(cursor) >= 0) continue;
            if (from-- > 0) continue;
            if (page.size() == size) break;
            page.add(item);
        }
        return page;
    }

    /** Serves a small one-colour PNG under the name (its colour taken from the name) and answers its URL. */
    private static String image(WebServiceStub stub, String name) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(name.hashCode() & 0xffffff));
        g.fillRect(0, 0, 16, 16);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return stub.keepFile(name, png.toByteArray());
    }

    /** Great-circle distance in kilometres. */
    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
