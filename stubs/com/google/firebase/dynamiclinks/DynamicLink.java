/*
 * Stand-in for Firebase Dynamic Links' DynamicLink and its builders: the real client needs Google
 * Play services on a device and Google's link server, neither of which can be had here.
 * buildDynamicLink makes the long link
 * https://<domain>/?link=..&apn=..&amv=..&afl=..&ibi=..&ifl=..&st=..&sd=..&si=.. (each value
 * URL-encoded, unset ones left out); buildShortDynamicLink shortens a long link to
 * https://<its host>/<code>, the code a digest of the whole long link.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class DynamicLink {
    private static final String[] KEYS = {"link", "apn", "amv", "afl", "ibi", "ifl", "st", "sd", "si"};
    private final Uri uri;

    private DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static class Builder {
        private final Map<String, String> values = new HashMap<>();
        private String domain;
        private Uri longLink;

        public Builder setLink(Uri link) {
            values.put("link", link.toString());
            return this;
        }

        public Builder setDynamicLinkDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            values.putAll(parameters.values);
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            values.putAll(parameters.values);
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters parameters) {
            values.putAll(parameters.values);
            return this;
        }

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        public DynamicLink buildDynamicLink() {
            Uri.Builder uri = new Uri.Builder().scheme("https").authority(domain).path("/");
            for (String key : KEYS) {
                if (values.containsKey(key)) {
                    uri.appendQueryParameter(key, values.get(key));
                }
            }
            return new DynamicLink(uri.build());
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            // Unlike the Firebase client, which can also shorten a link built from the parameters
            // set on the builder, this stub fails the task when no long link was set.
            if (longLink == null) {
                return Tasks.forException(new IllegalStateException("No long link to shorten"));
            }
            // The Firebase client gets the short link from Google's server, asynchronously; here
            // the task is complete at once and the link is derived locally, so the same long link
            // always gives the same short link.
            Uri shortLink = new Uri.Builder().scheme("https").authority(longLink.getAuthority())
                    .appendPath(code(longLink.toString())).build();
            return Tasks.forResult(() -> shortLink);
        }

        // The first five bytes of the link's SHA-256, in hex
        private static String code(String link) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(link.getBytes(StandardCharsets.UTF_8));
                StringBuilder code = new StringBuilder();
                for (int i = 0; i < 5; i++) {
                    code.append(String.format("%02x", digest[i]));
                }
                return code.toString();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class AndroidParameters {
        private final Map<String, String> values = new HashMap<>();

        public static class Builder {
            private final AndroidParameters parameters = new AndroidParameters();

            public Builder(String packageName) {
                parameters.values.put("apn", packageName);
            }

            public Builder setMinimumVersion(int minimumVersion) {
                parameters.values.put("amv", String.valueOf(minimumVersion));
                return this;
            }

            public Builder setFallbackUrl(Uri fallbackUrl) {
                parameters.values.put("afl", fallbackUrl.toString());
                return this;
            }

            public AndroidParameters build() {
                return parameters;
            }
        }
    }

    public static class IosParameters {
        private final Map<String, String> values = new HashMap<>();

        public static class Builder {
            private final IosParameters parameters = new IosParameters();

            public Builder(String bundleId) {
                parameters.values.put("ibi", bundleId);
            }

            public Builder setFallbackUrl(Uri fallbackUrl) {
                parameters.values.put("ifl", fallbackUrl.toString());
                return this;
            }

            public IosParameters build() {
                return parameters;
            }
        }
    }

    public static class SocialMetaTagParameters {
        private final Map<String, String> values = new HashMap<>();

        public static class Builder {
            private final SocialMetaTagParameters parameters = new SocialMetaTagParameters();

            public Builder setTitle(String title) {
                parameters.values.put("st", title);
                return this;
            }

            public Builder setDescription(String description) {
                parameters.values.put("sd", description);
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                parameters.values.put("si", imageUrl.toString());
                return this;
            }

            public SocialMetaTagParameters build() {
                return parameters;
            }
        }
    }
}
