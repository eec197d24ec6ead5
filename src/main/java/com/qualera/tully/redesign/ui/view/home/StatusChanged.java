/*
 * Callback that receives a section's new status value.
 */
package com.qualera.tully.redesign.ui.view.home;

public interface StatusChanged {

    void statusChanged(int status);
}
