/*
 * Static mappers that turn models from the React-side library (assets, beats, new projects,
 * patched users) into the app's lyrics, beat, project, recording, mix and profile objects.
 * Optional parts of an asset, such as metadata, file and HQ audio, are null-checked. Id, title,
 * type and, where used, project id are dereferenced directly and must be non-null. The private
 * getAssetFileName helper gives beats, recordings and mixes the same file-name rule. Nothing is
 * cached or shared between calls; each call builds a fresh object, except the setFileAsset
 * methods, which change and return the object passed in.
 */
package com.qualera.tully.redesign.conversion;

import com.reactlibrary.model.Asset;
import com.reactlibrary.model.BeatModel;
import com.reactlibrary.model.NewProject;
import com.reactlibrary.model.PatchUserModel;
import com.qualera.tully.FirebaseDataModels.BeatAudio;
import com.qualera.tully.FirebaseDataModels.Profile;
import com.qualera.tully.FirebaseDataModels.Project;
import com.qualera.tully.FirebaseDataModels.ProjectBeat;
import com.qualera.tully.FirebaseDataModels.Recording;
import com.qualera.tully.redesign.Studio.Model.Lyrics;
import com.qualera.tully.redesign.firebase.models.Mix;
import com.qualera.tully.redesign.model.asset.AssetType;

import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class Conversion {
    /**
     * Copies the asset's content as the lyrics text and turns the id into a string. The project id
     * is set only when present; otherwise the Lyrics default is left in place.
     */
    public static Lyrics getLyricsFromModel(Asset model) {
        Lyrics lyrics = new Lyrics();
        lyrics.setCreatedAt(model.getCreatedAt());
        lyrics.setId(model.getId().toString());
        lyrics.setLyrics(model.getContent());
        lyrics.setUpdatedAt(model.getUpdatedAt());
        if (model.getProjectId() != null) {
            lyrics.setProjectId(model.getProjectId().toString());
        }
        return lyrics;
    }

/**
 * Copies field for field from the beat model. Unlike the Asset overload below, it sets no name,
 * tid or high-resolution URL.
 */
public static BeatAudio getBeatFromModel(BeatModel beatModel) {
    BeatAudio audio = new BeatAudio();
    audio.setId(beatModel.id);
    audio.setBpm(beatModel.bpm);
    audio.setCreatedAt(beatModel.createdAt);
    audio.setDownloadURL(beatModel.downloadURL);
    audio.setDuration(beatModel.duration);
    audio.setFilename(beatModel.filename);
    audio.setKey(beatModel.key);
    audio.setLowerTitle(beatModel.lowerTitle);
    audio.setTitle(beatModel.title);
    audio.setSize(beatModel.size);
    audio.setType(beatModel.type);
    return audio;
}
    /**
     * Builds a beat from a generic asset. The bpm, file URL, size, HQ URL and type are set only
     * when their sources exist. The name is the title with directory and extension removed, so
     * "loop.wav" becomes "loop".
     */
    public static BeatAudio getBeatFromModel(com.reactlibrary.model.Asset asset) {
        BeatAudio audio = new BeatAudio();
        audio.setId(asset.getId().toString());
        if (asset.getMetadata()!=null && asset.getMetadata().getBpm()!=null)
        audio.setBpm(asset.getMetadata().getBpm());
        if (asset.getFile()!=null) {
            audio.setDownloadURL(asset.getFile().getMediaUrl());
            // Long.intValue keeps only the low 32 bits, so sizes above Integer.MAX_VALUE come out
            // wrapped.
            audio.setSize(asset.getFile().getSize().intValue());
        }
        if (asset.getHqAudio()!=null)
           audio.setDownloadURL_hr(asset.getHqAudio());
        if (asset.getType()!=null)
            audio.setType(asset.getType());
        audio.setCreatedAt(asset.getCreatedAt());
        audio.setLowerTitle(asset.getTitle().toLowerCase());
        audio.setName(FilenameUtils.getBaseName(asset.getTitle()));
        audio.setTitle(asset.getTitle());

        // Both tid and filename get the same derived name.
        audio.setTid(getAssetFileName(asset));
        audio.setFilename(getAssetFileName(asset));
        return audio;
    }

    /**
     * Picks a file name in this order: the metadata's local file name if set; else the id plus the
     * uploaded file's extension; else the bare id. For example, id 42 with file "take.m4a" gives
     * "42.m4a". A file name with no extension gives "42." because getExtension returns an empty
     * string.
     */
    private static String getAssetFileName(Asset asset){
        String fileName=asset.getId().toString();
        if (asset.getMetadata() != null && asset.getMetadata().getLocalFileName() != null) {
            fileName =  asset.getMetadata().getLocalFileName();
        }
        else if (asset.getFile()!=null){
            fileName=asset.getId().toString()+"."+ FilenameUtils.getExtension(asset.getFile().getFileName());
        }
        return fileName;
    }

    /**
     * The title must be non-null, since it is lowercased. A beat is attached only when the asset
     * list is non-empty and holds a PROJECT_BEAT. Its project id is then overwritten with this
     * project's id.
     */
    public static Project getProjectFromModel(NewProject projectModel) {
        Project project = new Project();
        project.setId(projectModel.getId().toString());
        project.setProject_name(projectModel.getTitle());
        project.setLowerTitle(projectModel.getTitle().toLowerCase());
        project.setCreatedAt(projectModel.getCreatedAt());
        project.setModified_at(projectModel.getUpdatedAt());
        project.setFireNodeId(projectModel.getFireNodeId());
        project.setCatalogId(projectModel.getCatalogId());
        if (projectModel.getAssets() != null && projectModel.getAssets().size() != 0) {
            project.setBeat(getProjectBeatFromModel(projectModel.getAssets()));
            if (project.getBeat() != null) {
                project.getBeat().setProjectId(projectModel.getId().toString());
            }
        }
        if (projectModel.getMetadata() != null && projectModel.getMetadata().getNameIndex() != null) {
            // updateNameIndex runs on the input model's name index before its map is read, so it
            // changes the caller's object.
            projectModel.getMetadata().getNameIndex().updateNameIndex();
            project.setNameindex(projectModel.getMetadata().getNameIndex().getNameIndexMap());
        } else {
            // Sets the name index to its own current value, so this branch leaves the field
            // unchanged.
            project.setNameindex(project.getNameindex());
        }
        return project;
    }

    /**
     * Scans every asset, and each PROJECT_BEAT match overwrites the beat's fields, so the last
     * match wins. Fields that only an earlier match set, such as the download URL when a later
     * match has no file, remain. The result is null when nothing matched, which is detected by the
     * id still being null. A null asset type throws, because equals is called on it.
     */
    public static ProjectBeat getProjectBeatFromModel(List<Asset> assets) {
        ProjectBeat beat = new ProjectBeat();
        for (Asset asset : assets
        ) {
            if (asset.getType().equals("PROJECT_BEAT")) {
                beat.setId(asset.getId().toString());
                // With no metadata, bpm, key and deltaStart stay at their defaults. The 0L
                // fallback applies only when metadata exists but has no deltaStart.
                if (asset.getMetadata() != null) {
                    if (asset.getMetadata().getBpm() != null) {
                        beat.setBpm(asset.getMetadata().getBpm());
                    }
                    beat.setKey(asset.getMetadata().getKey());

                    if (asset.getMetadata().getDeltaStart() != null) {
                        beat.setDeltaStart(asset.getMetadata().getDeltaStart().longValue());
                    } else {
                        beat.setDeltaStart(0L);
                    }
                }
                if (asset.getFile() != null) {
                    beat.setDownloadURL(asset.getFile().getMediaUrl());
                    beat.setSize(asset.getFile().getSize().intValue());
                }

                beat.setCreatedAt(asset.getCreatedAt());
                beat.setModified_at(asset.getUpdatedAt());
                beat.setLowerTitle(asset.getTitle().toLowerCase());
                beat.setName(asset.getTitle());

                beat.setTid(getAssetFileName(asset));

                beat.setType(asset.getType());
                beat.setIs_mix(asset.getType().equals(AssetType.PROJECT_MIX.toString()));
                // The project id must be non-null here, or toString throws.
                beat.setProjectId(asset.getProjectId().toString());
                beat.setCatalogId(asset.getCatalogId());
            }
        }
        return beat.getId() != null ? beat : null;
    }

    /**
     * Sets only the download URL on the given recording and returns the same instance.
     */
    public static Recording setFileAssetToRecording(Recording recording, Asset.AFile file) {
        recording.setDownloadURL(file.getMediaUrl());
        return recording;
    }

    public static ProjectBeat setFileAssetToAsset(ProjectBeat beat, Asset.AFile file) {
        beat.setDownloadURL(file.getMediaUrl());
        return beat;
    }

    /**
     * Like the recording and beat variants, this sets only the URL; only the BeatAudio overload
     * also copies size and creation time.
     */
    public static Mix setFileAssetToAsset(Mix mix, Asset.AFile file) {
        mix.setDownloadURL(file.getMediaUrl());
        return mix;
    }

    public static BeatAudio setFileAssetToAsset(BeatAudio audioFile, Asset.AFile file) {
        audioFile.setDownloadURL(file.getMediaUrl());
        // The file's size must be non-null, and values above the int range wrap as in the other
        // conversions.
        audioFile.setSize(file.getSize().intValue());
        audioFile.setCreatedAt(file.getCreatedAt());
        return audioFile;
    }



    /**
     * Same pattern as the beat mapping, plus a sequence taken from the metadata orderId. The
     * sequence falls back to 0 when metadata exists without an orderId and is left unset when
     * there is no metadata.
     */
    public static Recording getRecordingFromModel(Asset asset) {
        Recording recording = new Recording();
        recording.setId(asset.getId().toString());

        if (asset.getMetadata() != null) {
            if (asset.getMetadata().getBpm() != null) {
                recording.setBpm(asset.getMetadata().getBpm());
            }
            recording.setKey(asset.getMetadata().getKey());
            if (asset.getMetadata().getDeltaStart() != null) {
                recording.setDeltaStart(asset.getMetadata().getDeltaStart().longValue());
            } else {
                recording.setDeltaStart(0L);
            }
            if (asset.getMetadata().getOrderId() != null) {
                recording.setSequence(asset.getMetadata().getOrderId());
            } else {
                recording.setSequence(0);
            }

        }
        if (asset.getFile() != null) {
            recording.setDownloadURL(asset.getFile().getMediaUrl());
            recording.setSize(asset.getFile().getSize().intValue());
        }

        recording.setCreatedAt(asset.getCreatedAt());
        recording.setModified_at(asset.getUpdatedAt());
        recording.setLowerTitle(asset.getTitle().toLowerCase());
        recording.setName(asset.getTitle());

        recording.setTid(getAssetFileName(asset));
        recording.setType(asset.getType());
        recording.setIs_mix(asset.getType().equals(AssetType.PROJECT_MIX.toString()));
        recording.setProjectId(asset.getProjectId().toString());
        recording.setCatalogId(asset.getCatalogId());
        return recording;
    }

    /**
     * Mirrors getRecordingFromModel but sets no key, sequence or catalog id. The name drops the
     * extension, as in the Asset-based beat conversion.
     */
    public static Mix getMixFromModel(Asset asset) {
        Mix mix = new Mix();
        mix.setId(asset.getId().toString());
        if (asset.getMetadata() != null) {
            if (asset.getMetadata().getBpm() != null) {
                mix.setBpm(asset.getMetadata().getBpm());
            }

            if (asset.getMetadata().getDeltaStart() != null) {
                mix.setDeltaStart(asset.getMetadata().getDeltaStart().longValue());
            } else {
                mix.setDeltaStart(0L);
            }
        }
        if (asset.getFile() != null) {
            mix.setDownloadURL(asset.getFile().getMediaUrl());
            mix.setSize(asset.getFile().getSize().intValue());
        }

        mix.setCreatedAt(asset.getCreatedAt());
        mix.setModified_at(asset.getUpdatedAt());
        mix.setLowerTitle(asset.getTitle().toLowerCase());
        mix.setName(FilenameUtils.getBaseName(asset.getTitle()));

        mix.setTid(getAssetFileName(asset));
        mix.setType(asset.getType());
        mix.setIs_mix(asset.getType().equals(AssetType.PROJECT_MIX.toString()));
        mix.setProjectId(asset.getProjectId().toString());
        return mix;
    }

    /**
     * The nested profile and account sections are each optional, and only the first phone number
     * is kept. The top-level identity and status fields are copied directly, even when null.
     */
    public static Profile getProfileFromModel(PatchUserModel userModel) {
        Profile profile = new Profile();
        if (userModel.profile != null) {
            profile.setMyimg(userModel.profile.avatar);
            if (userModel.profile.phone != null && !userModel.profile.phone.isEmpty()) {
                profile.setMobile(userModel.profile.phone.get(0));
            }

            if (userModel.profile.artistProfile != null) {

                profile.setArtist_option(userModel.profile.artistProfile.artistOption);
                profile.setGenre(userModel.profile.artistProfile.genre);
                profile.setAudioSettings(userModel.profile.artistProfile.audioSettings);
            }
        }
        if (userModel.account != null) {
            profile.setArtist_name(userModel.account.name);
            profile.setCreatedAt(userModel.account.createdAt);
            profile.setUpdatedAt(userModel.account.updatedAt);
            profile.setMax_storage(userModel.account.max_storage);
            profile.setUsed_storage(userModel.account.used_storage);
        }
        profile.setEmail(userModel.email);
        profile.isActive = userModel.isActive;
        profile.isStaff = userModel.isStaff;
        profile.lastName = userModel.lastName;
        profile.firstName = userModel.firstName;
        profile.id = userModel.id;
        profile.fid = userModel.fid;
        return profile;
    }



}
