package app.actions

/** A security check result: a non-null reason blocks the app. */
class SecurityCheck(@JvmField val reason: String?)
