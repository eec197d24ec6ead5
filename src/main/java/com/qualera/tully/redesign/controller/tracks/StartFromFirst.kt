/*
 * Payload-free singleton action; every dispatch shares the one object instance.
 */
package com.qualera.tully.redesign.controller.tracks

object StartFromFirst : TracksStudioAction()
