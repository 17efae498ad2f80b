package app.session;

/**
 * What UserInfoKey implements: a key that tells one media session's remote user from another by
 * its equals and hashCode.
 */
interface SessionKey {
}
