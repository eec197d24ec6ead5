/*
 * Singleton studio action with no payload, so every dispatch shares one instance.
 */
package com.qualera.tully.redesign.controller.studio.players

object ResetKeyBpmData : StudioAction()
