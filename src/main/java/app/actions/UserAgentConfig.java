package app.actions;

/** The user agent of panel and stream requests; null means the built-in default. */
public final class UserAgentConfig {
    public static String customUserAgent;

    private UserAgentConfig() {
    }
}
