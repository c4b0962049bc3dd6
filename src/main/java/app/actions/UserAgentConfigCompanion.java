package app.actions;

public final class UserAgentConfigCompanion {
}
