/*
 * Maps each Facebook permission constant to its permission string and builds permission lists per
 * social network. Both list builders return the same five strings for Facebook.
 */
package util;

import com.google.common.collect.Lists;

import constants.SocialNetworks;

import java.util.List;

/**
 * Permissions needed for work with social networks.
 */
public enum SocialNetworkPermissions {
    FB_USER_SUBSCRIPTIONS ("user_subscriptions"),
    FB_FRIENDS_SUBSCRIPTIONS ("friends_subscriptions"),
    FB_READ_STREAM ("read_stream"),
    FB_USER_LIKES ("user_likes"),
    FB_FRIENDS_LIKES ("friends_likes");

    /**
     * Set once by the constructor and returned unchanged by asString.
     */
    private String permission;

    private SocialNetworkPermissions(String permission) {
        this.permission = permission;
    }

    public String asString() {
        return permission;
    }

    /**
     * Only required permissions
     */
    public static List<String> requiredPermissionListOfString(SocialNetworks socialNetworks) {
        // Each call builds a new mutable list, in an order that differs from the declaration
        // order; any network other than Facebook throws IllegalArgumentException.
        switch (socialNetworks) {
            case Facebook: return Lists.newArrayList(FB_USER_SUBSCRIPTIONS.asString(),
                    FB_FRIENDS_SUBSCRIPTIONS.asString(),
                    FB_USER_LIKES.asString(),
                    FB_FRIENDS_LIKES.asString(),
                    FB_READ_STREAM.asString());

            default: throw new IllegalArgumentException("Illegal social network");
        }
    }

    /**
     * Required and optional permissions
     */
    public static List<String> permissionListOfStringIncludeOptional(SocialNetworks socialNetworks) {
        // Returns the same five strings as the required list, so no optional permission is added
        // for Facebook.
        switch (socialNetworks) {
            case Facebook: return Lists.newArrayList(FB_USER_SUBSCRIPTIONS.asString(),
                    FB_FRIENDS_SUBSCRIPTIONS.asString(),
                    FB_USER_LIKES.asString(),
                    FB_FRIENDS_LIKES.asString(),
                    FB_READ_STREAM.asString());

            default: throw new IllegalArgumentException("Illegal social network");
        }
    }
}
