package com.qualera.tully

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.qualera.tully.Firebase.Constants
import com.qualera.tully.FirebaseDataModels.AudioFile
import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.FirebaseDataModels.Recording
import com.qualera.tully.Utils.FilePickUtils
import com.qualera.tully.Utils.ReactJSHelper
import com.qualera.tully.Utils.Utils
import com.qualera.tully.redesign.model.asset.AssetType
import org.apache.commons.io.FilenameUtils
import java.io.File

/**
 * Brings the audio file handed over (ACTION_SEND with EXTRA_STREAM) into the app: copied into the asset folder, it
 * goes to the JS side as an imported asset of PARAM_PROJECT or, with no project (the beat library's import), as a
 * beat of the library. Then it closes.
 */
class ImportDataActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val path = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { FilePickUtils.getPath(this, it) }
        // With no stream or no readable path nothing is imported, but the activity still closes.
        if (path != null) {
            val name = FilenameUtils.getBaseName(path)
            // Named by the current time in milliseconds with the source's extension, such as
            // <millis>.mp3, so repeated imports of one name do not clash. The base name stays as
            // the title.
            val file = File(Utils.getDirectory(this, Constants.ASSET_FOLDER),
                "${System.currentTimeMillis()}.${FilenameUtils.getExtension(path)}")
            File(path).copyTo(file, true)
            // Null when the extra is missing; a value of another type throws here.
            val project = intent.getSerializableExtra("PARAM_PROJECT") as Project?
            if (project != null) {
                ReactJSHelper().updateProjectAssets(project, Recording().also {
                    it.name = name
                    it.projectId = project.id
                    it.tid = file.name
                    it.localPath = file.absolutePath
                    // Size and duration come from the copy, so they are read only after copyTo.
                    it.size = file.length()
                    it.duration = Utils.getDuration(file)
                    it.type = AssetType.PROJECT_IMPORT.toString()
                }, false)
            } else {
                ReactJSHelper().updateBeatAssets(AudioFile().also {
                    it.title = name
                    it.tid = file.name
                    it.localPath = file.absolutePath
                    it.size = file.length()
                })
            }
        }
        finish()
    }
}
