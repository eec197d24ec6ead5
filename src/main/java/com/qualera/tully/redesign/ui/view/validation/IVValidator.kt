/*
 * Validator contract: validate returns true for valid input, and errorRes defaults to a generic
 * message.
 */
package com.qualera.tully.redesign.ui.view.validation

import com.qualera.tully.R

interface IVValidator {
    fun validate(value: String): Boolean
    val errorRes: Int
        get() = R.string.validator_default_error
}
