/*
 * Delivers a bound user model, or a success flag with its error message, to the implementer.
 */
package com.reactlibrary.interfaces;

import com.reactlibrary.model.PatchUserModel;
import com.reactlibrary.model.SuccessModel;

public interface ProfileCallback {
    void onProfile(PatchUserModel patchUserModel);
    void onSuccess(SuccessModel successModel);
}
