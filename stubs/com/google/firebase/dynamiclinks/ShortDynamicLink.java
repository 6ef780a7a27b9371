/*
 * Stand-in for Firebase Dynamic Links' ShortDynamicLink: Google's link server can't be had here,
 * so DynamicLink.Builder.buildShortDynamicLink makes the short link itself.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    Uri getShortLink();
}
