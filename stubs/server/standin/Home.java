/*
 * The stand-in server's answers for the home and channel pages, computed from the catalogue: hot
 * data, a channel's movie list by path and template sections; and the plain ad and trial-account
 * stand-ins, which answer from the catalogue's ads and trial devices.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Home {

    /** The rtn of an answer to an app older than the catalogue's home.min_version. */
    private static final int RTN_OLD_VERSION = 4;
    private static final int TOP_COUNT = 5;
    private static final int BLOCK_COUNT = 6;
    private static final int TEMPLATE_COUNT = 3;

    private Home() {
    }

    private static JsonObject catalogue() {
        return StandInServer.catalogue;
    }

    private static List<JsonObject> sorted(List<JsonObject> movies, String sort) {
        movies.sort(Content.order(sort));
        return movies;
    }

    private static JsonArray summaries(List<JsonObject> movies, int count, String idKey) {
        JsonArray list = new JsonArray();
        for (JsonObject movie : movies.subList(0, Math.min(count, movies.size()))) {
            list.add(Content.summary(movie, idKey));
        }
        return list;
    }

    private static void addBlock(JsonObject data, String id, List<JsonObject> movies) {
        JsonObject block = new JsonObject();
        block.addProperty("block_id", id);
        block.add("movies", summaries(sorted(movies, "hot"), BLOCK_COUNT, "id"));
        data.getAsJsonArray("blocks").add(block);
    }

    private static void addConfig(JsonObject data, String id, String title) {
        JsonObject config = new JsonObject();
        config.addProperty("block_id", id);
        config.addProperty("block_title", title);
        data.getAsJsonArray("block_config").add(config);
    }

    /**
     * The home page's hot data (no channel) or a channel's. Home: the hottest movies with their
     * channel, the live movie, a block per channel with its hottest movies, and block_config in
     * home.block_order. A channel: its hottest movies and a block per category. An app older than
     * home.min_version gets RTN_OLD_VERSION.
     */
    static String hot(String channel, String version) {
        if (older(version, catalogue().getAsJsonObject("home").get("min_version").getAsString())) {
            return StandInServer.fail(RTN_OLD_VERSION, "请检查更新");
        }
        boolean home = channel == null || channel.isEmpty();
        // the VIP channel holds every movie when not only its VIP ones are asked for
        List<JsonObject> movies = sorted(Content.channelMovies(home ? "vip" : channel, !home), "hot");
        if (movies.isEmpty()) {
            return StandInServer.fail(1, "没有这个频道");
        }
        JsonObject data = new JsonObject();
        data.add("top_block", summaries(movies, TOP_COUNT, "movieid"));
        data.add("blocks", new JsonArray());
        data.add("block_config", new JsonArray());
        if (home) {
            JsonObject settings = catalogue().getAsJsonObject("home");
            for (JsonObject movie : movies) {
                if (movie.get("id").equals(settings.get("live"))) {
                    data.add("live", Content.summary(movie, "movieid"));
                }
            }
            JsonObject titles = new JsonObject();
            for (JsonElement c : catalogue().getAsJsonArray("channels")) {
                String type = c.getAsJsonObject().get("type").getAsString();
                titles.add(type, c.getAsJsonObject().get("title"));
                addBlock(data, type, Content.channelMovies(type, false));
            }
            for (JsonElement id : settings.getAsJsonArray("block_order")) {
                addConfig(data, id.getAsString(), (titles.has(id.getAsString()) ? titles.get(id.getAsString()) : id).getAsString());
            }
        } else {
            Map<String, List<JsonObject>> categories = new LinkedHashMap<String, List<JsonObject>>();
            for (JsonObject movie : movies) {
                categories.computeIfAbsent(movie.get("category").getAsString(), k -> new ArrayList<JsonObject>()).add(movie);
            }
            for (Map.Entry<String, List<JsonObject>> category : categories.entrySet()) {
                addBlock(data, category.getKey(), category.getValue());
                addConfig(data, category.getKey(), category.getKey());
            }
        }
        return StandInServer.ok(data);
    }

    private static boolean older(String version, String min) {
        String[] a = (version == null || version.isEmpty() ? "0" : version).split("\\.");
        String[] b = min.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    /**
     * A channel's movie list by path, such as /content/list/channel,movie/.../page,2/pernum,30/:
     * the channel's movies (the VIP channel's VIP ones), hottest first, one page of them.
     */
    static String list(String path) {
        Map<String, String> params = new HashMap<String, String>();
        for (String segment : path.split("/")) {
            int comma = segment.indexOf(',');
            if (comma > 0) {
                params.put(segment.substring(0, comma), segment.substring(comma + 1));
            }
        }
        params.put("size", params.get("pernum"));
        params.put("vip_only", "1");
        return Content.movies(params, false);
    }

    /**
     * A section per name that is a channel's type or title, the VIP channel's too, with its
     * best-scored movies (the VIP channel's VIP ones); other names are skipped.
     */
    static String templates(String names) {
        JsonArray channels = catalogue().getAsJsonArray("channels").deepCopy();
        JsonObject vip = new JsonObject();
        vip.addProperty("type", "vip");
        vip.addProperty("title", "会员");
        channels.add(vip);
        JsonArray sections = new JsonArray();
        for (String name : names == null ? new String[0] : names.split(",")) {
            for (JsonElement c : channels) {
                JsonObject channel = c.getAsJsonObject();
                String title = channel.get("title").getAsString();
                if (name.equals(channel.get("type").getAsString()) || name.equals(title)) {
                    JsonObject section = new JsonObject();
                    section.addProperty("title", title + "·高分");
                    section.add("movies", summaries(sorted(Content.channelMovies(channel.get("type").getAsString(), true),
                            "score"), TEMPLATE_COUNT, "id"));
                    sections.add(section);
                }
            }
        }
        return StandInServer.ok(sections);
    }

    /** The catalogue's ad for the place. */
    static String ad(String position) {
        for (JsonElement ad : catalogue().getAsJsonArray("ads")) {
            if (ad.getAsJsonObject().get("position").getAsString().equals(position)) {
                return StandInServer.ok(ad);
            }
        }
        return StandInServer.fail(1, "没有广告");
    }

    /** The trial account, offered only to a device that trial.devices lists. */
    static String trial(String deviceId) {
        JsonObject trial = catalogue().getAsJsonObject("trial");
        if (deviceId != null && trial.getAsJsonArray("devices").contains(new JsonPrimitive(deviceId))) {
            for (JsonElement element : catalogue().getAsJsonArray("accounts")) {
                JsonObject account = element.getAsJsonObject();
                if (account.get("username").equals(trial.get("username"))) {
                    JsonObject info = new JsonObject();
                    info.add("userName", account.get("username"));
                    info.add("loginPwd", account.get("password"));
                    info.add("vipDays", trial.get("vipDays"));
                    return StandInServer.ok(info);
                }
            }
        }
        return StandInServer.fail(1, "没有体验账号");
    }
}
