// Stand-in for the React Native JS app: keeps projects, beats and assets in memory and answers the native side's JavaScriptVisibleToJava calls through DriveBridge, as the JS app does.
package jsapp;

import android.net.Uri;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.Gson;
import com.qualera.tully.Utils.TullyJsonUtils;
import com.reactlibrary.DriveModule;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The store is seeded from JSON with the keys "projects", "beats", "assets" (project assets and
 * lyrics, each with its "projectId"), "profile", "subscriptions", "accessToken" and "catalogId";
 * the records use the field names of the bridge models (com.reactlibrary.model.Asset, NewProject,
 * AssetMetadata, PatchUserModel). A create answers first with a fake id (negative), then, once
 * stored, swaps it for a new real id and attaches the uploaded file (its media URL is the local
 * file's URI). While a server error is set, every write fails with it and is rolled back. Answers
 * arrive before callFunction returns.
 */
public class JsAppStandIn implements CatalystInstance.JSHandler {
    private static final String MODULE = "JavaScriptVisibleToJava";
    private static final String LYRICS = "PROJECT_LYRICS";

    private final ReactContext context;
    private final List<String> receivedCalls = new ArrayList<>();
    private List<Map<String, Object>> projects = new ArrayList<>();
    private List<Map<String, Object>> beats = new ArrayList<>();
    private List<Map<String, Object>> assets = new ArrayList<>();
    private Map<String, Object> profile = new LinkedHashMap<>();
    private List<Object> subscriptions = new ArrayList<>();
    private String accessToken;
    private Integer catalogId;
    private String serverError;
    private int lastId;
    private int nextFakeId = -1;

    private JsAppStandIn(ReactContext context) {
        this.context = context;
    }

    /** Makes a stand-in the JS side of context, e.g. of App.getInstance().getCurrentReactContext(). */
    public static JsAppStandIn install(ReactContext context) {
        JsAppStandIn jsApp = new JsAppStandIn(context);
        context.getCatalystInstance().setJSHandler(jsApp);
        return jsApp;
    }

    /** Replaces the store with the JSON file at path. */
    public void load(String path) throws IOException {
        seed(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }

    /** Replaces the store with JSON text (see the class comment for its keys). */
    @SuppressWarnings("unchecked")
    public synchronized void seed(String json) {
        Map<String, Object> data = new Gson().fromJson(json, Map.class);
        projects = records(data.get("projects"));
        beats = records(data.get("beats"));
        assets = records(data.get("assets"));
        profile = data.get("profile") != null ? (Map<String, Object>) data.get("profile") : new LinkedHashMap<>();
        subscriptions = data.get("subscriptions") != null ? (List<Object>) data.get("subscriptions") : new ArrayList<>();
        accessToken = (String) data.get("accessToken");
        catalogId = data.get("catalogId") != null ? id(data.get("catalogId")) : null;
        lastId = 0;
        for (List<Map<String, Object>> list : List.of(projects, beats, assets)) {
            for (Map<String, Object> record : list) {
                lastId = Math.max(lastId, id(record.get("id")));
            }
        }
    }

    public synchronized void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /** The catalog the user picked; null for none. */
    public synchronized void setCatalogId(Integer catalogId) {
        this.catalogId = catalogId;
    }

    /** While not null, the backend refuses every write with this message. */
    public synchronized void setServerError(String serverError) {
        this.serverError = serverError;
    }

    public synchronized List<Map<String, Object>> getProjects() {
        return new ArrayList<>(projects);
    }

    /** The JS app opening a stored project in the studio: DriveBridge.openProject with the project and its assets. */
    public void openProject(int id, Promise promise) {
        Map<String, Object> project;
        synchronized (this) {
            project = withAssets(find(projects, id));
        }
        context.getCatalystInstance().getNativeModule(DriveModule.class).openProject(map(project), promise);
    }

    /** Each call received, as "method [args]", oldest first. */
    public synchronized List<String> getReceivedCalls() {
        return new ArrayList<>(receivedCalls);
    }

    /**
     * Answers run on the calling thread while this object's lock is held, unlike React Native,
     * where calls into JS are queued and handled later on the JS thread.
     */
    @Override
    public synchronized void callFunction(String module, String method, ReadableArray args) {
        List<Object> argList = args == null ? new ArrayList<>() : args.toArrayList();
        receivedCalls.add(method + " " + argList);
        if (!MODULE.equals(module)) {
            return;
        }
        DriveModule bridge = context.getCatalystInstance().getNativeModule(DriveModule.class);
        switch (method) {
            case "getProjects":
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> project : projects) {
                    list.add(withAssets(project));
                }
                bridge.fetchProjects(array(list), null);
                break;
            case "getBeats":
                bridge.fetchBeats(array(new ArrayList<>(beats)), null);
                break;
            case "getProjectAssets":
                boolean hasId = !argList.isEmpty() && argList.get(0) instanceof Number;
                bridge.setProjectAssets(array(hasId ? of(assets, id(argList.get(0))) : new ArrayList<>()),
                        hasId ? null : "No project id");
                break;
            case "getProjectWithKey":
                Map<String, Object> found = find(projects, argList.get(0));
                bridge.fetchProjectWith(map(found != null ? withAssets(found) : new LinkedHashMap<>()),
                        found != null ? null : "Project not found");
                break;
            case "getLyricsWithKey":
                List<Object> lyrics = new ArrayList<>();
                for (Object asset : of(assets, id(argList.get(0)))) {
                    if (LYRICS.equals(((Map<?, ?>) asset).get("type"))) {
                        lyrics.add(asset);
                    }
                }
                bridge.fetchLyrics(array(lyrics), null);
                break;
            case "getProfile":
                bridge.fetchProfile(map(profile));
                break;
            case "getSubscription":
                bridge.setAccountSubscriptions(array(subscriptions));
                break;
            case "createProject":
                Map<String, Object> project = record(argList.get(0));
                if (argList.size() > 1) {
                    project.putAll(record(argList.get(1)));
                }
                createProject(bridge, project);
                break;
            case "createProjectWithAsset":
                createProjectWithAsset(bridge, record(argList.get(0)));
                break;
            case "createProjectAsset":
                createAsset(bridge, record(argList.get(0)), true);
                break;
            case "importAsset":
                if (!argList.isEmpty()) {
                    createAsset(bridge, record(argList.get(0)), false);
                }
                break;
            case "updateProject":
                updateProject(bridge, record(argList.get(0)));
                break;
            case "updateAsset":
                updateAsset(bridge, record(argList.get(0)));
                break;
            case "deleteAsset":
                if (!argList.isEmpty()) {
                    Map<String, Object> asset = find(assets, argList.get(0));
                    String error = failure(asset, "Asset not found");
                    if (error == null) {
                        assets.remove(asset);
                    }
                    bridge.deleteProjectAsset(id(argList.get(0)), error);
                }
                break;
            case "deleteProject":
                if (!argList.isEmpty()) {
                    deleteProject(bridge, id(argList.get(0)));
                }
                break;
            case "createLyrics":
                createLyrics(bridge, record(argList.get(0)));
                break;
            case "updateLyrics":
                updateLyrics(bridge, record(argList.get(0)));
                break;
            case "getMediaURLs":
                getMediaUrls(bridge, (List<?>) argList.get(0));
                break;
            case "getAccessToken":
                bridge.setAccessToken(accessToken);
                break;
            case "getSelectedCatalogId":
                bridge.setSelectedCatalogId(catalogId != null ? catalogId : -1);
                break;
            default:
                break;
        }
    }

    /** Returns the stored project, or null when the create was rolled back. */
    private Map<String, Object> createProject(DriveModule bridge, Map<String, Object> project) {
        long now = System.currentTimeMillis();
        project.put("catalogId", catalogId);
        project.put("createdAt", now);
        project.put("updatedAt", now);
        int fakeId = nextFakeId--;
        project.put("id", fakeId);
        bridge.setNewProject(map(project));
        if (serverError != null) {
            bridge.rollbackProjectChanges(map(project), serverError);
            return null;
        }
        project.put("id", nextId());
        projects.add(project);
        bridge.updateProjectWithFakeId(fakeId, map(project));
        return project;
    }

    /** The project takes the title and the name counters; the asset takes the rest. */
    private void createProjectWithAsset(DriveModule bridge, Map<String, Object> info) {
        Map<String, Object> project = new LinkedHashMap<>();
        project.put("title", info.remove("title"));
        Map<String, Object> metadata = record(info.get("metadata"));
        Map<String, Object> projectMetadata = new LinkedHashMap<>();
        projectMetadata.put("nameindex", metadata.remove("nameindex"));
        project.put("metadata", projectMetadata);
        info.put("metadata", metadata);
        project = createProject(bridge, project);
        if (project != null) {
            info.put("parentId", project.get("id"));
            createAsset(bridge, info, true);
        }
    }

    /** A project asset (createProjectAsset) or a standalone one such as an imported beat. */
    private void createAsset(DriveModule bridge, Map<String, Object> info, boolean ofProject) {
        Map<String, Object> file = record(info.get("file"));
        Map<String, Object> asset = new LinkedHashMap<>();
        int fakeId = nextFakeId--;
        long now = System.currentTimeMillis();
        asset.put("id", fakeId);
        asset.put("type", info.get("type") != null ? info.get("type") : "IMPORT_BEAT");
        asset.put("title", file.get("name"));
        asset.put("projectId", info.get("parentId"));
        asset.put("catalogId", info.get("catalogId"));
        asset.put("metadata", info.get("metadata"));
        asset.put("createdAt", now);
        asset.put("updatedAt", now);
        if (ofProject) {
            bridge.setNewProjectAsset(map(asset));
        } else {
            bridge.setNewAsset(map(asset));
        }
        String error = failure(ofProject ? find(projects, info.get("parentId")) : asset, "Project not found");
        if (error != null) {
            if (ofProject) {
                bridge.deleteProjectAsset(fakeId, error);
            } else {
                bridge.deleteAsset(fakeId, error);
            }
            return;
        }
        int id = nextId();
        asset.put("id", id);
        (ofProject ? assets : beats).add(asset);
        if (ofProject) {
            bridge.updateProjectAssetWithFakeId(fakeId, map(asset));
        } else {
            bridge.updateAssetWithFakeId(fakeId, map(asset));
        }
        Map<String, Object> uploaded = new LinkedHashMap<>();
        String name = String.valueOf(file.get("name"));
        uploaded.put("mediaUrl", Uri.fromFile(new File(String.valueOf(file.get("path")))).toString());
        uploaded.put("size", file.get("size"));
        uploaded.put("fileName", name);
        uploaded.put("createdAt", now);
        asset.put("file", uploaded);
        bridge.updateAssetWithFile(id, map(uploaded));
    }

    private void updateProject(DriveModule bridge, Map<String, Object> change) {
        Map<String, Object> project = find(projects, change.get("id"));
        String error = failure(project, "Project not found");
        if (error != null) {
            bridge.rollbackProjectChanges(map(project != null ? withAssets(project) : change), error);
            return;
        }
        project.put("title", change.get("title"));
        project.put("updatedAt", System.currentTimeMillis());
        bridge.updateProject(map(withAssets(project)));
    }

    /** Takes the title and the metadata fields sent; the rest of the asset stays. */
    private void updateAsset(DriveModule bridge, Map<String, Object> change) {
        Map<String, Object> asset = find(assets, change.get("id"));
        asset = asset != null ? asset : find(beats, change.get("id"));
        String error = failure(asset, "Asset not found");
        if (error != null) {
            bridge.rollbackAssetChanges(map(asset != null ? asset : change), error);
            return;
        }
        if (change.get("title") != null) {
            asset.put("title", change.get("title"));
        }
        if (change.get("metadata") != null) {
            Map<String, Object> metadata = record(asset.get("metadata"));
            metadata.putAll(record(change.get("metadata")));
            asset.put("metadata", metadata);
        }
        asset.put("updatedAt", System.currentTimeMillis());
        bridge.updateAsset(map(asset));
    }

    /** The project goes with its assets. */
    private void deleteProject(DriveModule bridge, int id) {
        Map<String, Object> project = find(projects, id);
        String error = failure(project, "Project not found");
        if (error == null) {
            projects.remove(project);
            assets.removeAll(of(assets, id));
        }
        bridge.deleteProject(id, error);
    }

    private void createLyrics(DriveModule bridge, Map<String, Object> info) {
        Map<String, Object> lyrics = new LinkedHashMap<>();
        int fakeId = nextFakeId--;
        long now = System.currentTimeMillis();
        lyrics.put("id", fakeId);
        lyrics.put("type", LYRICS);
        lyrics.put("projectId", info.get("parentId"));
        lyrics.put("catalogId", info.get("catalogId"));
        lyrics.put("content", info.get("content"));
        lyrics.put("createdAt", now);
        lyrics.put("updatedAt", now);
        bridge.setNewLyrics(map(lyrics));
        String error = failure(find(projects, info.get("parentId")), "Project not found");
        if (error != null) {
            bridge.deleteLyrics(fakeId, error);
            return;
        }
        lyrics.put("id", nextId());
        assets.add(lyrics);
        bridge.updateLyricsWithFakeId(fakeId, map(lyrics));
    }

    private void updateLyrics(DriveModule bridge, Map<String, Object> change) {
        Map<String, Object> lyrics = find(assets, change.get("id"));
        String error = failure(lyrics, "Lyrics not found");
        if (error != null) {
            bridge.rollbackLyricsChanges(map(lyrics != null ? lyrics : change), error);
            return;
        }
        lyrics.put("content", change.get("content"));
        lyrics.put("updatedAt", System.currentTimeMillis());
        bridge.updateLyrics(map(lyrics));
    }

    private void getMediaUrls(DriveModule bridge, List<?> ids) {
        List<Object> found = new ArrayList<>();
        List<Object> missing = new ArrayList<>();
        for (Object id : ids) {
            Map<String, Object> asset = find(assets, id);
            asset = asset != null ? asset : find(beats, id);
            Object mediaUrl = asset != null ? record(asset.get("file")).get("mediaUrl") : null;
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", id);
            if (mediaUrl != null) {
                entry.put("mediaUrl", mediaUrl);
                found.add(entry);
            } else {
                missing.add(entry);
            }
        }
        if (!found.isEmpty()) {
            bridge.setMediaURLs(array(found));
        }
        if (!missing.isEmpty()) {
            bridge.setMediaURLsError(array(missing), "Media not found");
        }
    }

    /** The reason a write on record fails: the server error, else notFound when it is missing. */
    private String failure(Map<String, Object> record, String notFound) {
        return serverError != null ? serverError : record == null ? notFound : null;
    }

    private Map<String, Object> withAssets(Map<String, Object> project) {
        Map<String, Object> copy = new LinkedHashMap<>(project);
        copy.put("assets", of(assets, id(project.get("id"))));
        return copy;
    }

    private int nextId() {
        return ++lastId;
    }

    private static List<Object> of(List<Map<String, Object>> list, int projectId) {
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> record : list) {
            if (record.get("projectId") != null && id(record.get("projectId")) == projectId) {
                found.add(record);
            }
        }
        return found;
    }

    private static Map<String, Object> find(List<Map<String, Object>> list, Object id) {
        if (id == null) {
            return null;
        }
        for (Map<String, Object> record : list) {
            if (id(record.get("id")) == id(id)) {
                return record;
            }
        }
        return null;
    }

    /** An id as sent: a number, or a string holding one; anything else gives 0. */
    private static int id(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> record(Object value) {
        return value instanceof Map ? new LinkedHashMap<>((Map<String, Object>) value) : new LinkedHashMap<>();
    }

    private static List<Map<String, Object>> records(Object value) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object item : value instanceof List ? (List<?>) value : Collections.emptyList()) {
            list.add(record(item));
        }
        return list;
    }

    /** A bridge map, made from JSON the way the native side makes its own. */
    private static WritableNativeMap map(Map<?, ?> values) {
        try {
            return TullyJsonUtils.convertJsonToMap(new JSONObject(new Gson().toJson(values)));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static ReadableArray array(List<?> values) {
        return map(Collections.singletonMap("list", values)).getArray("list");
    }
}
