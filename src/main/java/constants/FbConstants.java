package constants;

/**
 * Facebook Graph API names. Scheme, host, application id and secret are settings read from the
 * system properties fb.scheme, fb.host, fb.applicationId and fb.applicationSecret; the rest are
 * fixed.
 */
public enum FbConstants {
    HTTPS_SCHEMA("fb.scheme", "https"),
    FACEBOOK_GRAPH_HOST("fb.host", "graph.facebook.com"),
    FACEBOOK_TOCKEN_PATH(null, "/oauth/access_token"),
    PARAM_GRANT_TYPE(null, "grant_type"),
    PARAM_FB_EXCHANGE_TOKEN(null, "fb_exchange_token"),
    PARAM_CLIENT_ID(null, "client_id"),
    APPLICATION_ID("fb.applicationId", ""),
    PARAM_CLIENT_SECRET(null, "client_secret"),
    APPLICATION_SECRET("fb.applicationSecret", "");

    private final String property;
    private final String defaultValue;

    private FbConstants(final String property, final String defaultValue) {
        this.property = property;
        this.defaultValue = defaultValue;
    }

    public String asString() {
        // Entries without a property always return their fixed value. The others read the system
        // property on every call, so a property set after class loading still applies.
        return (property == null) ? defaultValue : System.getProperty(property, defaultValue);
    }
}
