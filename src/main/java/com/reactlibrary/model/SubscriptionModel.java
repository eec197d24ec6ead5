/*
 * Subscription record bound from a snake_case ReadableMap: string fields become null when their
 * key is absent, and the Integer, Double and Boolean fields become null when their key is absent
 * or holds null. createMap produces no map.
 */
package com.reactlibrary.model;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

public class SubscriptionModel extends BaseModel {

    public String status;
    public String type;
    /**
     * Boxed so that null can mark a missing upgrade_index, amount or exclusive value.
     */
    public Integer upgradeIndex;
    public Double amount;
    public Boolean exclusive;
    public String renewal;
    public String displayName;
    public String name;

    @Override
    public WritableMap createMap() {
        // BaseModel.createMap returns null, so this model yields null and callers must handle
        // that.
        WritableMap map = super.createMap();
        return map;
    }

    @Override
    public void bind(ReadableMap props) {
        super.bind(props);
        // Strings are checked with hasKey alone; status, type, renewal, display_name and name
        // become null when their key is missing.
        if (props.hasKey("status")) {
            this.status = props.getString("status");
        } else {
            this.status = null;
        }
        if (props.hasKey("type")) {
            this.type = props.getString("type");
        } else {
            this.type = null;
        }
        // A key that holds null is treated as absent, as the typed getters cannot read null.
        if (props.hasKey("upgrade_index") && !props.isNull("upgrade_index")) {
            this.upgradeIndex = props.getInt("upgrade_index");
        } else {
            this.upgradeIndex = null;
        }
        if (props.hasKey("amount") && !props.isNull("amount")) {
            // Whole numbers also come back as doubles here, e.g. 10 gives 10.0.
            this.amount = props.getDouble("amount");
        } else {
            this.amount = null;
        }
        if (props.hasKey("exclusive") && !props.isNull("exclusive")) {
            this.exclusive = props.getBoolean("exclusive");
        } else {
            this.exclusive = null;
        }
        if (props.hasKey("renewal")) {
            this.renewal = props.getString("renewal");
        } else {
            this.renewal = null;
        }
        if (props.hasKey("display_name")) {
            this.displayName = props.getString("display_name");
        } else {
            this.displayName = null;
        }
        if (props.hasKey("name")) {
            this.name = props.getString("name");
        } else {
            this.name = null;
        }

    }
}
