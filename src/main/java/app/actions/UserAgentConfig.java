package app.actions;

/** The user agent of panel and stream requests; null means the built-in default. */
public final class UserAgentConfig {
    public static final UserAgentConfigCompanion COMPANION = new UserAgentConfigCompanion();
    public static String customUserAgent;

    private UserAgentConfig() {
    }
}
