/*
 * STAND-IN: this is not the album server. The real album server cannot be had, so this small
 * test-only server answers the same requests from a store folder (see DESIGN.md section 3).
 * Every answer is computed from the store and the request; nothing is canned.
 */
package albumserver;

import com.cx.albumxpressnewlib.CommonUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the album server: serves a store folder holding one folder per album key
 * (the album's files, its project file {@code <key>.complete} and {@code album.json}) and
 * {@code Photographer/<id>.json} with the photographer's photo.
 */
public class AlbumServer {

    private final File mStoreDir;
    private final String mBaseUrl;
    private HttpServer mServer;

    /** theBaseUrl is service_base_path, e.g. http://localhost:8090; the port is taken from it. */
    public AlbumServer(File theStoreDir, String theBaseUrl) {
        mStoreDir = theStoreDir;
        mBaseUrl = theBaseUrl;
    }

    public void start() throws IOException {
        int port = new URL(mBaseUrl).getPort();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/AxDevice.svc/Fetch", jsonHandler(this::fetch));
        mServer.createContext("/AxDevice.svc/Update", jsonHandler(this::update));
        mServer.createContext("/AxDevice.svc/Photographer", jsonHandler(this::photographerAnswer));
        mServer.createContext("/08_getcatalog.php", jsonHandler(this::catalog));
        mServer.createContext("/files/", this::file);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    // ---- JSON requests -------------------------------------------------------------------

    private interface JsonAnswer {
        JSONObject answer(JSONObject theRequest) throws IOException, JSONException;
    }

    private HttpHandler jsonHandler(JsonAnswer theAnswer) {
        return theExchange -> {
            byte[] body;
            int code = 200;
            try {
                String request = new String(theExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = theAnswer.answer(new JSONObject(request)).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                code = 400;
                body = ("Bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
            }
            theExchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            theExchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = theExchange.getResponseBody()) {
                out.write(body);
            }
        };
    }

    /** POST /AxDevice.svc/Fetch {"AccessCode"}: the album's project file, cover and photographer. */
    private JSONObject fetch(JSONObject theRequest) throws IOException, JSONException {
        String key = theRequest.optString("AccessCode");
        JSONObject album = album(key);
        if (album == null) {
            return failure("Album key " + key + " is not valid.");
        }
        JSONObject content = new JSONObject();
        content.put("CompleteFile", completeFileUrl(key, album));
        content.put("Catalogurl", album.optString("Catalogurl"));
        content.put("PreviewImage", fileUrl(key + "/Shelf_400X400.dgpng"));
        content.put("AccessCode", key);
        content.put("AlbumType", album.optString("AlbumType"));
        JSONObject detail = new JSONObject();
        detail.put("UpdatedOn", album.optString("UpdatedOn"));
        detail.put("Status", album.optString("Status"));
        detail.put("Content", content);
        JSONObject photographer = photographer(album.optString("PhotographerId"));
        detail.put("Photographer", photographer != null ? photographer : new JSONObject());
        return success(detail);
    }

    /** POST /08_getcatalog.php {"AccessCode"}: CatalogInfo with one entry, or none for an unknown key. */
    private JSONObject catalog(JSONObject theRequest) throws IOException, JSONException {
        String key = theRequest.optString("AccessCode");
        JSONObject album = album(key);
        JSONArray info = new JSONArray();
        if (album != null) {
            JSONObject catalog = new JSONObject();
            catalog.put("UpdatedOn", album.optString("UpdatedOn"));
            catalog.put("Status", album.optString("Status"));
            catalog.put("CompleteFile", completeFileUrl(key, album));
            catalog.put("Catalogurl", album.optString("Catalogurl"));
            catalog.put("PreviewImage", fileUrl(key + "/Shelf_400X400.dgpng"));
            catalog.put("AccessCode", key);
            catalog.put("ThumbImage", fileUrl(key + "/Shelf_400X400.dgpng"));
            catalog.put("Category", album.optString("Category"));
            catalog.put("Keywords", album.optString("Keywords"));
            JSONObject entry = new JSONObject();
            entry.put("Catalog", catalog);
            entry.put("Company", withPhotoUrl(album.getJSONObject("Company"), key));
            entry.put("Publisher", withPhotoUrl(album.getJSONObject("Publisher"), key));
            info.put(entry);
        }
        return new JSONObject().put("CatalogInfo", info);
    }

    /** POST /AxDevice.svc/Update {"AccessCodes":[..]}: the current state of each known album. */
    private JSONObject update(JSONObject theRequest) throws IOException, JSONException {
        JSONArray keys = theRequest.optJSONArray("AccessCodes");
        JSONArray albums = new JSONArray();
        for (int i = 0; keys != null && i < keys.length(); i++) {
            String key = keys.optString(i);
            JSONObject album = album(key);
            if (album != null) {
                JSONObject state = new JSONObject();
                state.put("AccessCode", key);
                state.put("UpdatedOn", album.optString("UpdatedOn"));
                state.put("Status", album.optString("Status"));
                state.put("Catalogurl", album.optString("Catalogurl"));
                albums.put(state);
            }
        }
        return new JSONObject().put("Albums", albums);
    }

    /** POST /AxDevice.svc/Photographer {"PhotographerId"}: the photographer's details. */
    private JSONObject photographerAnswer(JSONObject theRequest) throws IOException, JSONException {
        String id = theRequest.optString("PhotographerId");
        JSONObject photographer = photographer(id);
        if (photographer == null) {
            return failure("Photographer " + id + " is not valid.");
        }
        return success(new JSONObject().put("Photographer", photographer));
    }

    private static JSONObject success(JSONObject theDetail) throws JSONException {
        JSONObject header = new JSONObject().put("ResponseType", "Success").put("ResponseCode", "1");
        return new JSONObject().put("ResponseHeader", header).put("ResponseDetail", theDetail);
    }

    private static JSONObject failure(String theMessage) throws JSONException {
        JSONObject header = new JSONObject().put("ResponseType", theMessage).put("ResponseCode", "3");
        return new JSONObject().put("ResponseHeader", header);
    }

    // ---- store -----------------------------------------------------------------------------

    /** The album's album.json, or null when the key names no album of the store. */
    private JSONObject album(String theKey) throws IOException, JSONException {
        File json = storeFile(theKey + "/album.json");
        if (theKey.isEmpty() || theKey.contains("/") || json == null || !json.isFile()) {
            return null;
        }
        return new JSONObject(Files.readString(json.toPath()));
    }

    /** The photographer's json with PhotoPreview and the sample albums' PreviewImage as URLs. */
    private JSONObject photographer(String theId) throws IOException, JSONException {
        File json = storeFile("Photographer/" + theId + ".json");
        if (theId.isEmpty() || theId.contains("/") || json == null || !json.isFile()) {
            return null;
        }
        JSONObject photographer = new JSONObject(Files.readString(json.toPath()));
        photographer.put("PhotoPreview", fileUrl("Photographer/" + photographer.optString("PhotoPreview")));
        JSONArray samples = photographer.optJSONArray("SampleAlbums");
        for (int i = 0; samples != null && i < samples.length(); i++) {
            JSONObject sample = samples.getJSONObject(i);
            sample.put("PreviewImage", fileUrl(sample.optString("AccessCode") + "/" + sample.optString("PreviewImage")));
        }
        return photographer;
    }

    /** A copy of theDetails with a non-empty PhotoURL (a file of the album) made a full URL. */
    private JSONObject withPhotoUrl(JSONObject theDetails, String theKey) throws JSONException {
        JSONObject copy = new JSONObject(theDetails.toString());
        String photo = copy.optString("PhotoURL");
        if (!photo.isEmpty()) {
            copy.put("PhotoURL", fileUrl(theKey + "/" + photo));
        }
        return copy;
    }

    private String completeFileUrl(String theKey, JSONObject theAlbum) {
        boolean isPrivate = theAlbum.optString("AlbumType").equals("Private");
        return fileUrl(theKey + "/" + theKey + (isPrivate ? ".xcomplete" : ".complete"));
    }

    private String fileUrl(String thePath) {
        return mBaseUrl + "/files/" + thePath;
    }

    /** The store file at thePath, or null when thePath leads out of the store. */
    private File storeFile(String thePath) throws IOException {
        File store = mStoreDir.getCanonicalFile();
        File file = new File(store, thePath).getCanonicalFile();
        return file.toPath().startsWith(store.toPath()) ? file : null;
    }

    // ---- files ----------------------------------------------------------------------------

    /** GET /files/<path>, honouring "Range: bytes=N-". */
    private void file(HttpExchange theExchange) throws IOException {
        String path = theExchange.getRequestURI().getPath().substring("/files/".length());
        File file = storeFile(path);
        byte[] body = null;
        if (file != null && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else if (file != null && path.endsWith(".xcomplete")) {
            // A Private album's .xcomplete is its .complete, encrypted as the app encrypts it.
            String key = file.getParentFile().getName();
            JSONObject album;
            try {
                album = album(key);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            File plain = new File(file.getParentFile(), key + ".complete");
            if (file.getName().equals(key + ".xcomplete") && album != null
                    && album.optString("AlbumType").equals("Private") && plain.isFile()) {
                body = CommonUtils.getEncryptedKeyAndData(Files.readString(plain.toPath()))
                        .getBytes(StandardCharsets.UTF_8);
            }
        }
        if (body == null) {
            theExchange.sendResponseHeaders(404, -1);
            theExchange.close();
            return;
        }
        int start = 0;
        int code = 200;
        String range = theExchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            long first = Long.parseLong(range.substring(6, range.length() - 1));
            if (first >= body.length) {
                theExchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                theExchange.sendResponseHeaders(416, -1);
                theExchange.close();
                return;
            }
            start = (int) first;
            code = 206;
            theExchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
        }
        theExchange.sendResponseHeaders(code, body.length - start);
        try (OutputStream out = theExchange.getResponseBody()) {
            out.write(body, start, body.length - start);
        }
    }
}
