/*
 * Declares what an implementer must provide to show, hide, retitle and theme a toolbar, toggle its
 * back and action buttons, and attach click handlers.
 */
package com.qualera.tully.redesign.listeners.toolbar

interface ToolbarAction {
    fun showToolbar(title:String)
    fun hideToolbar()
    fun toolbarTitleUpdate(title:String)
    fun updateVisibilityOfBackBtn(isNeedToShow:Boolean)
    fun darkMode(isDarkMode:Boolean)
    fun toolbarTitleClick(clickAction:(String)->Unit)
    fun toolbarMenuBtnUpdate(clickAction: ()->Unit)
    fun toolbarSaveBtnUpdate(clickAction: ()->Unit)
    fun enableToolbarActionBtn()
    fun disableToolbarActionBtn()
    fun hideToolbarActionBtn()
}
