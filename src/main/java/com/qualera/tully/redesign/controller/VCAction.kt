/*
 * Marker type for actions that controllers send to their listeners.
 */
package com.qualera.tully.redesign.controller

interface VCAction
