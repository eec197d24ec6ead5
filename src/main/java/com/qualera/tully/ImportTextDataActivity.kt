package com.qualera.tully

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The screen the import sheet hands a text file to (ACTION_SEND with EXTRA_STREAM and PARAM_PROJECT),
 * to bring its text into the studio's lyrics. The import belongs to the import issue; until then it closes at once.
 */
class ImportTextDataActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
