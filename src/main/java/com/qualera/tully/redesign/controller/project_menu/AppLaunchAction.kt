/*
 * Menu action carrying the package name of an app to launch.
 */
package com.qualera.tully.redesign.controller.project_menu

data class AppLaunchAction(val appPackage: String) : ProjectMenuAction()
