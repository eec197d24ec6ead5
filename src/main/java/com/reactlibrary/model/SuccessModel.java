/*
 * Binds an operation result: status is true only when a success key is present and true, and error
 * holds the error string, or null when that key is missing.
 */
package com.reactlibrary.model;

import com.facebook.react.bridge.ReadableMap;

public class SuccessModel extends BaseModel {

    public boolean status;
    public String error;


    @Override
    public void bind(ReadableMap props) {
        super.bind(props);
        if (props.hasKey("error")) {
            this.error = props.getString("error");
        } else {
            this.error = null;
        }
        this.status = props.hasKey("success") && props.getBoolean("success");
    }
}
