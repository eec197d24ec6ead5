/*
 * Defines the four entries of the multi-track studio menu. Each one ties together a label string,
 * a selector drawable for the icon, the id of a view stub, a content view id and a
 * content-description string, all read back through getters.
 */
package com.qualera.tully.redesign.enums;

import com.qualera.tully.R;

public enum MultiTrackMenuItem {
    MIX(R.string.mt_menu_label_mix, R.drawable.menu_mix_selector, R.id.fmm_mix_stub, R.id.vmm_mixes,R.string.StudioAOMMixesButton),
    CREATE_MIX(R.string.mt_menu_label_crate_mix, R.drawable.menu_create_mix_selector, R.id.fmm_create_mix_stub, R.id.vmm_create_mix,R.string.StudioAOMCreateMixButton),
    IMPORT(R.string.project_menu_label_import, R.drawable.menu_import_selector, R.id.fmm_import_stub, R.id.vmps_import,R.string.StudioAOMImportButton),
    CHANGE_BEAT(R.string.project_menu_label_change_beat, R.drawable.menu_change_beat_selector, R.id.fmm_change_beat_stub, R.id.vmps_change_beat,R.string.StudioAOMLoadBeatButton);

    private int iconRes,labelRes,stubViewId,contentId,contentDesId;

    /**
     * The constructor takes the label before the icon, which is the reverse of the field order.
     * The constant arguments follow the constructor, so new constants must pass the label first.
     */
    MultiTrackMenuItem(int labelRes, int iconRes, int stubViewId, int contentId, int contentDesId) {
        this.iconRes = iconRes;
        this.labelRes = labelRes;
        this.stubViewId = stubViewId;
        this.contentId = contentId;
        this.contentDesId = contentDesId;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public int getStubViewId() {
        return stubViewId;
    }

    public int getContentId() {
        return contentId;
    }

    public int getContentDesId() {
        return contentDesId;
    }
}
