package com.ixretra.gofree.track.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for the Track cloud API, which can't be had here: the endpoints of TrackService over
 * HTTP on 127.0.0.1 (okhttp's MockWebServer does the HTTP), each answer computed from the request
 * and a small data file (stubs/cloud-data.json): accounts, devices by ESN with their access status,
 * pins, vessel profile and security mode, and who may be granted access; and the vessel photos in
 * the photos folder beside it.
 */
public final class TrackCloud extends Dispatcher {
    /** The port of the app's default api_base_url. */
    public static final int PORT = 8089;
    private final MockWebServer server = new MockWebServer();
    public final JsonObject data;
    /** The folder the vessel photos are served from. */
    private final Path photoFolder;
    /** The photos the app has told the cloud of. */
    public final List<JsonObject> photos = Collections.synchronizedList(new ArrayList<>());

    public TrackCloud() throws IOException {
        Path path = Paths.get(System.getProperty("cloud.data", "stubs/cloud-data.json"));
        photoFolder = path.resolveSibling("photos");
        try (Reader reader = new InputStreamReader(Files.newInputStream(path), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server.setDispatcher(this);
    }

    public TrackCloud start() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), PORT);
        return this;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public JsonObject device(String esn) {
        JsonElement device = esn == null ? null : data.getAsJsonObject("devices").get(esn);
        return device == null ? null : device.getAsJsonObject();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        if ("GET".equals(request.getMethod()) && request.getPath().startsWith("/photos/")) {
            return photo(request.getPath().substring("/photos/".length()));
        }
        JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        JsonObject device = device(string(body, "deviceId"));
        JsonObject answer = new JsonObject();
        switch (request.getPath()) {
            case "/Account/SignIn":
                for (JsonElement account : data.getAsJsonArray("accounts")) {
                    JsonObject a = account.getAsJsonObject();
                    if (a.get("username").equals(body.get("username")) && a.get("password").equals(body.get("password"))) {
                        answer.add("token", a.get("token"));
                        return json(200, answer);
                    }
                }
                answer.addProperty("message", "Wrong username or password");
                return json(401, answer);
            case "/Vessel/GetUploadToken":
                if (!data.has("upload")) {
                    answer.addProperty("message", "Photo uploads are not available");
                    return json(200, answer);
                }
                answer = data.getAsJsonObject("upload").deepCopy();
                answer.addProperty("success", true);
                return json(200, answer);
            case "/Vessel/UploadPhoto":
                photos.add(body);
                answer.addProperty("success", true);
                return json(200, answer);
            case "/Vessel/PhotoExtension":
                if (device == null) {
                    return json(404, answer);
                }
                device.addProperty("photoExtension", string(body, "extension"));
                answer.addProperty("success", true);
                return json(200, answer);
            case "/Device/Details":
                if (device == null) {
                    return json(404, answer);
                }
                answer.addProperty("esn", string(body, "deviceId"));
                answer.add("imageUrl", device.get("imageUrl"));
                answer.add("securityStatus", device.get("securityStatus"));
                answer.add("placeholder", device.get("placeholder"));
                return json(200, answer);
            case "/Device/AccessPINsV2":
                if (device == null) {
                    answer.addProperty("status", "Unregistered");
                    return json(200, answer);
                }
                answer.add("status", device.get("status"));
                answer.addProperty("esn", string(body, "deviceId"));
                answer.add("pins", device.has("pins") ? device.get("pins") : new JsonArray());
                return json(200, answer);
            case "/Device/SecuritySystemSwitch":
                if (device == null) {
                    return json(404, answer);
                }
                device.addProperty("securityStatus", "1".equals(string(body, "securityMode")) ? "true" : "false");
                answer.addProperty("success", true);
                return json(200, answer);
            case "/Device/AccessRequest":
                boolean approved = device != null && device.has("approvedRequesters")
                        && device.getAsJsonArray("approvedRequesters").contains(body.get("emailAddress"));
                if (approved) {
                    device.addProperty("status", "Authorised");
                }
                answer.addProperty("approved", approved);
                return json(200, answer);
            default:
                return json(404, answer);
        }
    }

    /** The vessel photo of that name from the photos folder beside the data file, or 404. */
    private MockResponse photo(String name) {
        Path file = photoFolder.resolve(name);
        if (!Files.isRegularFile(file)) {
            return new MockResponse().setResponseCode(404);
        }
        try {
            return new MockResponse().setHeader("Content-Type", "image/png")
                    .setBody(new Buffer().write(Files.readAllBytes(file)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String string(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static MockResponse json(int code, JsonObject body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json")
                .setBody(body.toString());
    }
}
