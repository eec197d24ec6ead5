// Stand-in for Firebase Realtime Database's Query, the type DatabaseReference extends; the app's event models only hold it.
package com.google.firebase.database;

/**
 * Has none of Query's methods, such as orderByChild or addValueEventListener.
 */
public class Query {
}
