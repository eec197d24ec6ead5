/*
 * Memberless sealed base for the four state objects, letting when checks over it be exhaustive.
 */
package com.qualera.tully.redesign.ui.fragment.studio

sealed class UndoRedoState
