/*
 * Turns each DriveModule callback into a string in events, so a test can assert the whole ordered
 * sequence with one equals. Each listener starts its lines with its own name, and the static
 * helpers give projects and assets a compact text form. The listeners are installed through static
 * DriveModule setters, so register has to run before the calls under test and unregister after
 * them.
 */
package com.qualera.tully;

import com.reactlibrary.DriveModule;
import com.reactlibrary.interfaces.AssetsCallbacks;
import com.reactlibrary.interfaces.BeatAssetCallback;
import com.reactlibrary.interfaces.MixAssetsCallback;
import com.reactlibrary.interfaces.ProfileCallback;
import com.reactlibrary.interfaces.StudioCallbacks;
import com.reactlibrary.model.Asset;
import com.reactlibrary.model.NewProject;
import com.reactlibrary.model.PatchUserModel;
import com.reactlibrary.model.SuccessModel;

import java.util.ArrayList;
import java.util.List;

/** Listeners registered with DriveBridge as the app's screens register theirs; each call is kept as a line. */
public class BridgeListeners {
    /**
     * Lines are appended in arrival order and never cleared, so one instance serves one test.
     */
    public final List<String> events = new ArrayList<>();

    static String p(NewProject p) {
        // Gives the id and title, plus " assets " and the list only when the list is non-null;
        // project 2 with an empty list gives "2 Second assets []", and with a null list just "2
        // Second".
        return p.getId() + " " + p.getTitle() + (p.getAssets() != null ? " assets " + a(p.getAssets()) : "");
    }

    static String a(Asset a) {
        // Content takes the place of the title when present; id 22 with content Hello gives "22
        // PROJECT_LYRICS Hello", and a null type prints as "null".
        return a.getId() + " " + a.getType() + " " + (a.getContent() != null ? a.getContent() : a.getTitle());
    }

    static String a(List<Asset> assets) {
        List<String> lines = new ArrayList<>();
        for (Asset asset : assets) {
            // Null entries print as "null" instead of being formatted.
            lines.add(asset == null ? "null" : a(asset));
        }
        return lines.toString();
    }

    /**
     * Each list callback turns its whole argument into one line, so the order of the list is part
     * of what the tests compare.
     */
    final StudioCallbacks studio = new StudioCallbacks() {
        public void onBeatList(ArrayList<Asset> beats) { events.add("studio.beats " + a(beats)); }
        public void onProjectList(ArrayList<NewProject> projects) {
            List<String> lines = new ArrayList<>();
            for (NewProject project : projects) lines.add(p(project));
            events.add("studio.projects " + lines);
        }
        public void onRecordingList(ArrayList<Asset> recordings) { events.add("studio.recordings " + a(recordings)); }
        public void onLyricsList(ArrayList<Asset> lyrics) { events.add("studio.lyrics " + a(lyrics)); }
        public void onProject(NewProject project) { events.add("studio.project " + p(project)); }
        public void onReceiveSelectedCatalogId(Integer catalogId) { events.add("studio.catalog " + catalogId); }
        public void onReceiveAccessToken(String token) { events.add("studio.token " + token); }
    };

    /**
     * Lines containing "->" record an old id followed by the entity that took its place.
     */
    final AssetsCallbacks assets = new AssetsCallbacks() {
        public void setNewProject(NewProject project) { events.add("assets.setNewProject " + p(project)); }
        public void updateProjectWithFakeId(String oldId, NewProject project) { events.add("assets.updateProjectWithFakeId " + oldId + " -> " + p(project)); }
        public void deleteProject(String id) { events.add("assets.deleteProject " + id); }
        public void updateProject(NewProject project) { events.add("assets.updateProject " + p(project)); }
        public void updateLyricsWithFakeId(String oldId, Asset lyrics) { events.add("assets.updateLyricsWithFakeId " + oldId + " -> " + a(lyrics)); }
        public void updateProjectAssets(List<Asset> list) { events.add("assets.updateProjectAssets " + a(list)); }
        public void updateAssetName(Asset asset) { events.add("assets.updateAssetName " + a(asset)); }
        public void updateAssetWithFakeId(String oldId, Asset asset) { events.add("assets.updateAssetWithFakeId " + oldId + " -> " + a(asset)); }
        // Records the old id and the file's name, not the asset itself.
        public void updateAssetWithFile(String oldId, Asset.AFile file) { events.add("assets.updateAssetWithFile " + oldId + " " + file.getFileName()); }
        public void updateAssets(Asset asset) { events.add("assets.updateAssets " + a(asset)); }
        public void deleteProjectAsset(String id, String type) { events.add("assets.deleteProjectAsset " + id + " " + type); }
    };

    final MixAssetsCallback mix = new MixAssetsCallback() {
        public void updateProjectAssets(List<Asset> all) { events.add("mix.updateProjectAssets " + a(all)); }
        public void updateProjectAssetsWithFakeId(String oldId, Asset asset) { events.add("mix.updateProjectAssetsWithFakeId " + oldId + " -> " + a(asset)); }
        public void updateProjectWithFile(String oldId, Asset.AFile file) { events.add("mix.updateProjectWithFile " + oldId + " " + file.getFileName()); }
        public void updateAsset(Asset asset) { events.add("mix.updateAsset " + a(asset)); }
        public void deleteAsset(String id) { events.add("mix.deleteAsset " + id); }
    };

    final BeatAssetCallback beat = new BeatAssetCallback() {
        public void updateAssetWithFakeId(String oldId, Asset asset) { events.add("beat.updateAssetWithFakeId " + oldId + " -> " + a(asset)); }
        public void updateAssetWithFile(String oldId, Asset.AFile file) { events.add("beat.updateAssetWithFile " + oldId + " " + file.getFileName()); }
        public void onNewBeatAdded(Asset asset) { events.add("beat.onNewBeatAdded " + a(asset)); }
    };

    final ProfileCallback profile = new ProfileCallback() {
        // Records the email, the first name and the account's max_storage, so the profile must
        // carry an account.
        public void onProfile(PatchUserModel user) { events.add("profile " + user.email + " " + user.firstName + " " + user.account.max_storage); }
        // status and error print as given, so a successful result shows "true null".
        public void onSuccess(SuccessModel result) { events.add("profile.success " + result.status + " " + result.error); }
    };

    /**
     * The setters are static, so these listeners stay active for any later test until unregister
     * runs.
     */
    public void register() {
        DriveModule.setStudioCallback(studio);
        DriveModule.setAssetsCallback(assets);
        DriveModule.setMixAssetsCallback(mix);
        DriveModule.setBeatAssetCallback(beat);
        DriveModule.setProfileCallback(profile);
    }

    public void unregister() {
        DriveModule.removeCallBack(studio);
        DriveModule.removeAssetCallBack(assets);
        DriveModule.removeMixCallback();
        DriveModule.removeBeatAssetCallback(beat);
        DriveModule.removeProfileCallback(profile);
    }
}
