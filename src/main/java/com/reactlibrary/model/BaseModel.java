/*
 * Base for bridge models whose bind does nothing and whose createMap returns null unless
 * overridden.
 */
package com.reactlibrary.model;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.Serializable;

public abstract class BaseModel implements Serializable {

    public void bind(ReadableMap props) {
    }

    public WritableMap createMap() {
        return null;
    }


}
