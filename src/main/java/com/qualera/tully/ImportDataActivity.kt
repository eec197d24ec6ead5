package com.qualera.tully

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The screen the studio hands an audio file to import (ACTION_SEND with EXTRA_STREAM, PARAM_PROJECT and
 * PARAM_REQUEST_FROM). The import itself belongs to the import issue; until then it closes at once.
 */
class ImportDataActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
