/*
 * Menu action with no data, asking to import from the device.
 */
package com.qualera.tully.redesign.controller.project_menu

object ImportFromDeviceAction : ProjectMenuAction()
