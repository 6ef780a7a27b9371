/*
 * Stand-in for Firebase Dynamic Links (com.google.firebase.dynamiclinks): the real client needs
 * Google Play services on a device and Google's link server, neither of which can be had here.
 * Only the members that ToastModule calls; it builds and shortens links itself (see DynamicLink).
 */
package com.google.firebase.dynamiclinks;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }
}
