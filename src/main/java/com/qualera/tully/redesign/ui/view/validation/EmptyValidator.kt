/*
 * Rejects only the empty string, so whitespace passes, and reports its own empty-field error
 * resource.
 */
package com.qualera.tully.redesign.ui.view.validation

import com.qualera.tully.R

class EmptyValidator : IVValidator {
    override fun validate(value: String): Boolean {
        return value.isNotEmpty()
    }

    override val errorRes: Int = R.string.validator_empty_error
}
