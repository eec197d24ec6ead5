/*
 * Fixed set of project menu entries, each pairing a label string, an icon drawable and a content
 * description string with optional stub and content view ids. NEW_PROJECT leaves both ids at their
 * default, while the other three entries supply both.
 */
package com.qualera.tully.redesign.ui.item.menu

import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import com.qualera.tully.R

/**
 * -1 marks an absent id; contentDes is passed by name in every entry because it follows the
 * defaulted ids.
 */
enum class ProjectMenuItem(
    @StringRes val labelRes:Int,
    @DrawableRes val iconRes:Int,
    @IdRes val stubViewId:Int = -1,
    @IdRes val contentId: Int = -1,
    @StringRes val contentDes: Int
) {
    NEW_PROJECT(
        R.string.project_menu_label_new, R.drawable.menu_new_project_selector,
        contentDes = R.string.CreateAOMNewProjectButton
        ),

    OPEN_PROJECT(
        R.string.project_menu_label_open, R.drawable.menu_wave_selector,
        R.id.fmp_open_stub, R.id.vmps_project_open,
        contentDes = R.string.CreateAOMOPenProjectButton
    ),

    IMPORT(
        R.string.project_menu_label_import, R.drawable.menu_import_selector,
        R.id.fmp_import_stub, R.id.vmps_import,
        contentDes = R.string.CreateAOMImportButton
    ),

    CHANGE_BEAT(
        R.string.project_menu_label_change_beat, R.drawable.menu_change_beat_selector,
        R.id.fmp_change_beat_stub, R.id.vmps_change_beat,
        contentDes = R.string.CreateAOMLoadBeatButton
    );

}
