/*
 * A text input field that checks its current text against a list of validators in the order they
 * were added. Checking stops at the first validator that fails, which shows its error string
 * resource on the field.
 */
package com.qualera.tully.redesign.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;
import com.qualera.tully.redesign.ui.view.validation.IVValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TullyInputView extends TextInputEditText {

    /**
     * Validators are only ever appended, so the same validator added twice runs twice.
     */
    private List<IVValidator> validatorList = new ArrayList<>();

    public TullyInputView(Context context) {
        super(context);
    }

    public TullyInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TullyInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addValidator(final IVValidator... validators) {
        validatorList.addAll(Arrays.asList(validators));
    }

    public boolean validate() {
        for (IVValidator validator : validatorList) {
            // If the text is null, every validator is skipped and validate() returns true.
            if (getText() != null && !validator.validate(getText().toString())) {
                // Only the first failing validator's message is shown, and validate() returns
                // false at once.
                setError(validator);
                return false;
            }
        }
        return true;
    }

    private void setError(final IVValidator validator) {
        super.setError(getResources().getString(validator.getErrorRes()));
    }
}
