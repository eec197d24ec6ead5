/*
 * Names the four home-screen sections, each with a tab-title string resource and a description
 * string resource.
 */
package com.qualera.tully.redesign.enums;

import com.qualera.tully.R;

public enum Section {
    MASTERS(R.string.home_tab_masters, R.string.section_desc_masters),
    PROJECTS(R.string.home_tab_projects, R.string.section_desc_projects),
    BEATS(R.string.home_tab_beats, R.string.section_desc_beats),
    MIXES(R.string.home_tab_mixes, R.string.section_desc_mixes);

    Section(int name, int desc) {
        this.name = name;
        this.desc = desc;
    }

    private int name, desc;

    /**
     * Returns a string resource id, not text, and it does not replace Enum.name(), which still
     * gives the constant's name.
     */
    public int getName() {
        return name;
    }

    public int getDesc() {
        return desc;
    }
}
