/*
 * Stand-in for the app's event server (the calls of com.weldenia.eventguest.api.EventGuestApi),
 * which can't be had here: a small HTTP server on 127.0.0.1, written for this project. It keeps its
 * events and their messages in memory, loaded at start from a seed file (seed.json beside this file),
 * stores published photos and serves them back under /photos/.
 * Alone: java -cp <classes and gson> eventserver.EventServer stubs/eventserver/seed.json <port>
 */
package eventserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class EventServer {
    private final HttpServer http;
    private final JsonArray events;
    private final Map<Integer, byte[]> photos = new HashMap<>();
    private int lastId;

    public EventServer(Path seed, int port) throws IOException {
        events = JsonParser.parseString(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("events");
        for (JsonElement event : events) {
            for (JsonElement message : event.getAsJsonObject().getAsJsonArray("messages")) {
                lastId = Math.max(lastId, message.getAsJsonObject().get("id").getAsInt());
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Event server at " + new EventServer(Paths.get(args[0]), Integer.parseInt(args[1])).url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The messages of the event with that title and code, or null when there is none. */
    public synchronized JsonArray messages(String titre, String code) {
        JsonObject event = event(titre, code);
        return event == null ? null : event.getAsJsonArray("messages");
    }

    /** Adds a message, with a new id and the time now, and a photo when one is given. */
    public synchronized JsonObject publish(String titre, String code, String texte, byte[] photo) {
        JsonObject message = new JsonObject();
        message.addProperty("id", ++lastId);
        message.addProperty("created", System.currentTimeMillis() / 1000);
        message.addProperty("supprime", false);
        message.addProperty("modere", false);
        message.addProperty("coeur", 0);
        message.addProperty("texte", texte == null ? "" : texte);
        if (photo != null) {
            photos.put(lastId, photo);
            JsonObject picture = new JsonObject();
            picture.addProperty("id", lastId);
            picture.addProperty("complete_path", url() + "photos/" + lastId + ".jpeg");
            message.add("photo", picture);
        }
        event(titre, code).getAsJsonArray("messages").add(message);
        return message;
    }

    private JsonObject event(String titre, String code) {
        for (JsonElement event : events) {
            JsonObject found = event.getAsJsonObject();
            if (found.get("titre").getAsString().equals(titre) && found.get("code").getAsString().equals(code)) {
                return found;
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        try {
            if (method.equals("GET") && path.length == 2 && path[0].equals("photos")) {
                byte[] photo = photos.get(Integer.parseInt(path[1].replace(".jpeg", "")));
                send(exchange, photo == null ? 404 : 200, "image/jpeg", photo);
                return;
            }
            JsonObject event = path.length >= 4 && path[0].equals("galerie") && path[1].equals("timeline")
                    ? event(path[2], path[3]) : null;
            JsonElement answer = null;
            if (event != null && method.equals("GET") && path.length == 4) {
                answer = event.deepCopy();
                answer.getAsJsonObject().remove("messages");
            } else if (event != null && path.length >= 5 && path[4].equals("message")) {
                if (method.equals("GET") && path.length == 5) {
                    answer = new JsonObject();
                    answer.getAsJsonObject().add("messages", event.getAsJsonArray("messages"));
                } else if (method.equals("POST") && path.length == 5) {
                    JsonObject content = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
                    byte[] photo = content.has("photo") && content.get("photo").isJsonObject()
                            ? Base64.getMimeDecoder().decode(content.getAsJsonObject("photo").get("binaire").getAsString()) : null;
                    answer = publish(path[2], path[3], content.has("texte") ? content.get("texte").getAsString() : "", photo);
                } else if (method.equals("PUT") && path.length == 7 && path[6].equals("coeur")) {
                    for (JsonElement message : event.getAsJsonArray("messages")) {
                        JsonObject liked = message.getAsJsonObject();
                        if (liked.get("id").getAsString().equals(path[5])) {
                            liked.addProperty("coeur", liked.get("coeur").getAsInt() + 1);
                            answer = liked;
                        }
                    }
                }
            }
            send(exchange, answer == null ? 404 : 200, "application/json",
                    answer == null ? null : new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
