/*
 * Singleton case of the sealed UndoRedoState hierarchy, carrying no data.
 */
package com.qualera.tully.redesign.ui.fragment.studio

object Inactive : UndoRedoState()
