/*
 * Delivers the bound list of subscription models to the implementer.
 */
package com.reactlibrary.interfaces;

import com.reactlibrary.model.SubscriptionModel;

import java.util.ArrayList;

public interface UserSubscriptionCallback {
    void userSubscription(ArrayList<SubscriptionModel> list);
}
