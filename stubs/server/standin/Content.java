/*
 * The stand-in server's content answers, computed from the catalogue's channels and movies:
 * rankings, a channel's sort orders and filters, and filtered, sorted, paged movie lists.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

final class Content {

    private static final String POSTER_URL = "https://video-api.example/poster/";

    private Content() {
    }

    static JsonObject catalogue() {
        return StandInServer.catalogue;
    }

    private static boolean isChannel(String channel) {
        for (JsonElement c : catalogue().getAsJsonArray("channels")) {
            if (c.getAsJsonObject().get("type").getAsString().equals(channel)) {
                return true;
            }
        }
        return "vip".equals(channel);
    }

    /** The movies of a channel; the VIP channel holds the VIP movies of every channel, or all movies. */
    static List<JsonObject> channelMovies(String channel, boolean vipOnly) {
        List<JsonObject> movies = new ArrayList<JsonObject>();
        for (JsonElement e : catalogue().getAsJsonArray("movies")) {
            JsonObject movie = e.getAsJsonObject();
            boolean vip = "vip".equals(channel) && (!vipOnly || movie.get("vip").getAsBoolean());
            if (vip || movie.get("channel").getAsString().equals(channel)) {
                movies.add(movie);
            }
        }
        return movies;
    }

    static JsonObject summary(JsonObject movie, String idKey) {
        JsonObject item = new JsonObject();
        item.addProperty(idKey, movie.get("id").getAsInt());
        item.addProperty("title", movie.get("title").getAsString());
        item.addProperty("score", movie.get("score").getAsString());
        item.addProperty("poster", POSTER_URL + movie.get("id").getAsInt() + ".png");
        item.addProperty("type", movie.get("channel").getAsString());
        return item;
    }

    static Comparator<JsonObject> order(final String sort) {
        final String key = sort == null || "0".equals(sort) ? "hot" : sort;
        return new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int byKey = Double.compare(b.get(key).getAsDouble(), a.get(key).getAsDouble());
                return byKey != 0 ? byKey : a.get("id").getAsInt() - b.get("id").getAsInt();
            }
        };
    }

    /** Each channel a category, and its ten hottest movies. */
    static String rankings() {
        JsonObject lists = new JsonObject();
        for (JsonElement c : catalogue().getAsJsonArray("channels")) {
            String type = c.getAsJsonObject().get("type").getAsString();
            List<JsonObject> movies = channelMovies(type, false);
            movies.sort(order("hot"));
            JsonArray list = new JsonArray();
            for (JsonObject movie : movies.subList(0, Math.min(10, movies.size()))) {
                list.add(summary(movie, "movieid"));
            }
            lists.add(type, list);
        }
        JsonObject info = new JsonObject();
        info.add("categories", catalogue().get("channels"));
        info.add("lists", lists);
        return StandInServer.ok(info);
    }

    private static JsonObject value(String label, String value, boolean defaults) {
        JsonObject named = new JsonObject();
        named.addProperty("label", label);
        named.addProperty("value", value);
        named.addProperty("defaults", defaults);
        return named;
    }

    /** The sort orders, and per filter field 全部 and the values the channel's movies have. */
    static String category(String channel) {
        if (!isChannel(channel)) {
            return StandInServer.fail(1, "没有这个频道");
        }
        JsonObject orders = new JsonObject();
        orders.addProperty("name", "sort");
        orders.addProperty("canSelected", true);
        JsonArray orderValues = new JsonArray();
        for (JsonElement o : catalogue().getAsJsonArray("orders")) {
            String v = o.getAsJsonObject().get("value").getAsString();
            orderValues.add(value(o.getAsJsonObject().get("label").getAsString(), v, orderValues.size() == 0));
        }
        orders.add("values", orderValues);
        JsonArray filters = new JsonArray();
        for (JsonElement f : catalogue().getAsJsonArray("filters")) {
            String name = f.getAsString();
            Set<String> seen = new LinkedHashSet<String>();
            for (JsonObject movie : channelMovies(channel, true)) {
                seen.add(movie.get(name).getAsString());
            }
            JsonArray values = new JsonArray();
            values.add(value("全部", "0", true));
            for (String v : seen) {
                values.add(value(v, v, false));
            }
            JsonObject filter = new JsonObject();
            filter.addProperty("name", name);
            filter.addProperty("canSelected", true);
            filter.add("values", values);
            filters.add(filter);
        }
        JsonObject category = new JsonObject();
        category.add("orders", orders);
        category.add("filters", filters);
        return StandInServer.ok(category);
    }

    /**
     * The channel's movies that match every chosen filter (0 matches all), in the chosen order,
     * one page of them. The VIP list tells only its items and total count.
     */
    static String movies(Map<String, String> params, boolean vipList) {
        List<JsonObject> matching = new ArrayList<JsonObject>();
        for (JsonObject movie : channelMovies(params.get("channel"), "1".equals(params.get("vip_only")))) {
            boolean match = true;
            for (JsonElement f : catalogue().getAsJsonArray("filters")) {
                String chosen = params.get(f.getAsString());
                match &= chosen == null || "0".equals(chosen) || chosen.equals(movie.get(f.getAsString()).getAsString());
            }
            if (match) {
                matching.add(movie);
            }
        }
        matching.sort(order(params.get("sort")));
        int size = Integer.parseInt(params.getOrDefault("size", "12"));
        int page = Integer.parseInt(params.getOrDefault("page", "1"));
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(page * size, matching.size()); i++) {
            items.add(summary(matching.get(i), "id"));
        }
        JsonObject list = new JsonObject();
        list.addProperty("totalItems", matching.size());
        if (!vipList) {
            list.addProperty("totalPages", (matching.size() + size - 1) / size);
            list.addProperty("pageIndex", page);
            list.addProperty("itemsPerPage", size);
        }
        list.add("items", items);
        return StandInServer.ok(list);
    }

    /** A plain poster: one colour per movie. */
    static byte[] poster(int id) throws IOException {
        BufferedImage image = new BufferedImage(120, 168, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id * 0.137f) % 1f, 0.45f, 0.85f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
