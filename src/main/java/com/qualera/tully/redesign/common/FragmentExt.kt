/*
 * Builds a new ControllerConfiguration on every read. Reading it before the fragment is attached,
 * or before it has a view, throws.
 */
package com.qualera.tully.redesign.common

import androidx.fragment.app.Fragment
import com.qualera.tully.redesign.controller.ControllerConfiguration

val Fragment.controllerConfig: ControllerConfiguration
    get() {
        return ControllerConfiguration(
            componentLifecycleOwner = this,
            viewLifecycleOwner = this.viewLifecycleOwner,
            context = requireContext())
    }
