/*
 * The stand-in server's answers for the 本地 tab, computed from the catalogue: random videos picked
 * from its movies and their media, streamed at a modest rate so that a download takes a few
 * seconds; and the remote-download service, a plain stand-in over the catalogue's remote section
 * (devices with their paths and free space, each device's tasks), whose task states and task list
 * change in memory as the app pauses, starts and deletes tasks.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class Local {

    private static final String MEDIA_URL = "https://video-api.example/media/";
    /** The media go out in chunks of this many bytes, one each CHUNK_MILLIS: 320 KB a second. */
    private static final int CHUNK = 8192;
    private static final int CHUNK_MILLIS = 25;
    /** The rtn of every call about a device that is offline. */
    private static final int RTN_OFFLINE = 101;
    private static final int RTN_NO_DEVICE = 102;
    private static final int RTN_NO_TASK = 103;
    /** The task state of a finished download, which the unfinished filter (4) leaves out. */
    private static final int STATE_FINISHED = 3;
    private static final int STATE_DOWNLOADING = 1;
    private static final int STATE_PAUSING = 2;

    private Local() {
    }

    private static JsonObject movie(int id) {
        for (JsonElement e : StandInServer.catalogue.getAsJsonArray("movies")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** count movies picked at random, leaving out those whose media URL exclude lists. */
    static String random(String count, String exclude) {
        List<String> excluded = Arrays.asList(exclude == null ? new String[0] : exclude.split(","));
        List<JsonObject> movies = new ArrayList<JsonObject>();
        for (JsonElement e : StandInServer.catalogue.getAsJsonArray("movies")) {
            if (!excluded.contains(MEDIA_URL + e.getAsJsonObject().get("id").getAsInt() + ".mp4")) {
                movies.add(e.getAsJsonObject());
            }
        }
        Collections.shuffle(movies);
        JsonArray videos = new JsonArray();
        for (JsonObject movie : movies.subList(0, Math.min(Integer.parseInt(count), movies.size()))) {
            JsonObject video = Content.summary(movie, "id");
            video.addProperty("playUrl", MEDIA_URL + movie.get("id").getAsInt() + ".mp4");
            videos.add(video);
        }
        return StandInServer.ok(videos);
    }

    /** A movie's media: a KB of bytes per point of its hotness, sent at a modest rate. */
    static void media(HttpExchange exchange, String path) throws IOException {
        JsonObject movie = path.matches("/media/\\d+\\.mp4") ? movie(Integer.parseInt(path.replaceAll("\\D+(\\d+)\\.mp4", "$1"))) : null;
        if (movie == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = new byte[movie.get("hot").getAsInt() * 1024];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7 + movie.get("id").getAsInt());
        }
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < bytes.length; i += CHUNK) {
                out.write(bytes, i, Math.min(CHUNK, bytes.length - i));
                out.flush();
                Thread.sleep(CHUNK_MILLIS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static JsonArray devices() {
        return StandInServer.catalogue.getAsJsonObject("remote").getAsJsonArray("devices");
    }

    /** The devices with their pid, name, online state and paths, separated by ';'. */
    static synchronized String remoteDevices() {
        JsonArray list = new JsonArray();
        for (JsonElement e : devices()) {
            JsonObject device = e.getAsJsonObject();
            List<String> paths = new ArrayList<String>();
            for (JsonElement p : device.getAsJsonArray("paths")) {
                paths.add(p.getAsJsonObject().get("path").getAsString());
            }
            JsonObject item = new JsonObject();
            item.add("pid", device.get("pid"));
            item.add("name", device.get("name"));
            item.add("online", device.get("online"));
            item.addProperty("path_list", String.join(";", paths));
            list.add(item);
        }
        return StandInServer.ok(list);
    }

    /** The online device of the pid, or the failure to answer: RTN_OFFLINE or RTN_NO_DEVICE. */
    private static Object device(String pid) {
        for (JsonElement e : devices()) {
            JsonObject device = e.getAsJsonObject();
            if (device.get("pid").getAsString().equals(pid)) {
                return device.get("online").getAsBoolean() ? device : StandInServer.fail(RTN_OFFLINE, "设备不在线");
            }
        }
        return StandInServer.fail(RTN_NO_DEVICE, "没有这个设备");
    }

    private static String answer(String key, JsonElement value) {
        JsonObject answer = new JsonObject();
        answer.addProperty("rtn", 0);
        answer.add(key, value);
        return answer.toString();
    }

    /** {rtn, tasks}: the device's tasks, only the unfinished ones with filter 4. */
    static synchronized String remoteTasks(String pid, String filter) {
        Object device = device(pid);
        if (!(device instanceof JsonObject)) {
            return (String) device;
        }
        JsonArray tasks = new JsonArray();
        for (JsonElement task : ((JsonObject) device).getAsJsonArray("tasks")) {
            if (!"4".equals(filter) || task.getAsJsonObject().get("state").getAsInt() != STATE_FINISHED) {
                tasks.add(task);
            }
        }
        return answer("tasks", tasks);
    }

    /** {rtn, space}: the free space of the device's path. */
    static synchronized String remoteSpace(String pid, String path) {
        Object device = device(pid);
        if (!(device instanceof JsonObject)) {
            return (String) device;
        }
        JsonArray space = new JsonArray();
        for (JsonElement p : ((JsonObject) device).getAsJsonArray("paths")) {
            if (p.getAsJsonObject().get("path").getAsString().equals(path)) {
                space.add(p);
            }
        }
        return answer("space", space);
    }

    /** {rtn}: pauses, starts or deletes the device's tasks of the ids (separated by ','). */
    static synchronized String remoteOperation(String operation, String pid, String ids) {
        Object device = device(pid);
        if (!(device instanceof JsonObject)) {
            return (String) device;
        }
        JsonArray tasks = ((JsonObject) device).getAsJsonArray("tasks");
        List<JsonObject> chosen = new ArrayList<JsonObject>();
        for (String id : ids.split(",")) {
            JsonObject found = null;
            for (JsonElement task : tasks) {
                if (task.getAsJsonObject().get("id").getAsString().equals(id)) {
                    found = task.getAsJsonObject();
                }
            }
            if (found == null) {
                return StandInServer.fail(RTN_NO_TASK, "没有这个任务");
            }
            chosen.add(found);
        }
        for (JsonObject task : chosen) {
            if ("delete".equals(operation)) {
                tasks.remove(task);
            } else {
                task.addProperty("state", "pause".equals(operation) ? STATE_PAUSING : STATE_DOWNLOADING);
            }
        }
        return StandInServer.ok(null);
    }
}
