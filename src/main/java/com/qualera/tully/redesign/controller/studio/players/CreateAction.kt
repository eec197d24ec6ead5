/*
 * Lists the kinds of action that can start creating a project.
 */
package com.qualera.tully.redesign.controller.studio.players

enum class CreateAction {
    NOTHING, RECORDING, RENAMING, LOAD_BEAT, CHANGE_BEAT, IMPORT_AUDIO, LYRIC, COLLAB
}
