/*
 * Studio action carrying a list of permission names together with an integer request code.
 */
package com.qualera.tully.redesign.controller.studio.players

data class RequestPermission(val permissionList: List<String>, val requestCode: Int) : StudioAction()
