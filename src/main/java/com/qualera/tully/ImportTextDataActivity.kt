package com.qualera.tully

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import com.reactlibrary.DriveModule

/**
 * Brings the text file handed over (ACTION_SEND with EXTRA_STREAM) into the open studio's lyrics, the way lyrics
 * pushed for the opened project arrive (DriveModule.updateOpenedProjectLyrics). Then it closes.
 */
class ImportTextDataActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            ?.let { contentResolver.openInputStream(it) }?.use { it.reader().readText() }
        if (text != null) {
            // With no React context or module yet, the text is dropped.
            App.getInstance().getCurrentReactContext()?.catalystInstance?.getNativeModule(DriveModule::class.java)
                ?.updateOpenedProjectLyrics(TextUtils.htmlEncode(text).replace("\n", "<br>"))
        }
        finish()
    }
}
