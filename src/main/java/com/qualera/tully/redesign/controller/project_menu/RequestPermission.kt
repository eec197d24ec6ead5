/*
 * Menu action carrying permission names and the request code for them.
 */
package com.qualera.tully.redesign.controller.project_menu

data class RequestPermission(val permissionList: List<String>, val requestCode: Int) :
    ProjectMenuAction()
