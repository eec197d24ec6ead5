/*
 * Edits one text value in a bottom sheet. newInstance stores the current value in the arguments,
 * onCreate reads it back and onViewCreated prefills the input with the cursor at the end. Save
 * validates the input and passes a changed, trimmed value to OnRenameListener. Back, or a value
 * that is empty or unchanged, reports a cancel instead. The listener comes from the target
 * fragment or from setRenameCallback.
 */
package com.qualera.tully.redesign.dialogs.bottom_sheet;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.qualera.tully.R;
import com.qualera.tully.redesign.listeners.KeyboardCloseable;
import com.qualera.tully.redesign.ui.view.TullyInputView;
import com.qualera.tully.redesign.ui.view.validation.EmptyValidator;

public final class RenameBottomSheet extends BaseBottomSheet {

  /**
   * Argument key under which newInstance stores the value and onCreate reads it.
   */
  private static final String ARG_VALUE = "value";

  /**
   * Host activity that closes the keyboard when the sheet is cancelled. It stays null if the
   * activity doesn't implement KeyboardCloseable.
   */
  private KeyboardCloseable keyboardCallback;

  public interface OnRenameListener {
    void renameCallback(String newValue);
  }

  public static RenameBottomSheet newInstance(final String value) {
    Bundle bundle = new Bundle();
    bundle.putString(ARG_VALUE, value);
    RenameBottomSheet fragment = new RenameBottomSheet();
    fragment.setArguments(bundle);
    return fragment;
  }

  private TullyInputView valueInput;

  private String oldValue;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Relies on the arguments set by newInstance.
    this.oldValue = getArguments().getString(ARG_VALUE);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof KeyboardCloseable) {
      this.keyboardCallback = (KeyboardCloseable) context;
    }
    // A later setRenameCallback call replaces this listener.
    if (getTargetFragment() instanceof OnRenameListener) {
      this.renameCallback = ((OnRenameListener) getTargetFragment());
    }
  }

  @Override
  protected String bottomSheetTag() {
    return RenameBottomSheet.class.getName();
  }

  @Override
  protected int getLayoutId() {
    return R.layout.bottom_sheet_rename;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    view.findViewById(R.id.bsr_back).setOnClickListener(v -> {
      hideKeyboard();
      notifyCancel();
      dismiss();
    });
    view.findViewById(R.id.bsr_save).setOnClickListener(v -> {
      hideKeyboard();
      // If validation fails, the sheet stays open.
      if (valueInput.validate()) {
        final String newValue = valueInput.getText().toString().trim();
        // Compares after trimming, so an old value "Song" and an input of "  Song " count as
        // unchanged and report a cancel.
        if (newValue.equals("") || newValue.equals(oldValue)) {
          notifyCancel();
        } else {
          renameCallback.renameCallback(newValue);
        }
        dismiss();
      }
    });

    valueInput = view.findViewById(R.id.bsr_input);
    valueInput.addValidator(new EmptyValidator());
    valueInput.setText(oldValue);
    valueInput.setSelection(valueInput.getText().length());
    valueInput.requestFocus();
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    // Cancelling by back press or an outside tap asks the activity to close the keyboard.
    if (keyboardCallback != null) {
      keyboardCallback.closeKeyboard();
    }
  }

  private void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) {
      // Uses the input's window token, so it needs onViewCreated to have run.
      imm.hideSoftInputFromWindow(valueInput.getWindowToken(), 0);
    }
  }

  private OnRenameListener renameCallback;

  public RenameBottomSheet setRenameCallback(final OnRenameListener callback) {
    this.renameCallback = callback;
    return this;
  }

  @Override
  public RenameBottomSheet setTargetFragment(final Fragment fragment) {
    // Uses request code -1 and returns this so calls can be chained.
    setTargetFragment(fragment, -1);
    return this;
  }
}
