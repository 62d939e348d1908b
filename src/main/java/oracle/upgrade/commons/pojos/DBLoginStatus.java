/*
 * Two values for who may log in to an instance: anyone, or restricted logins only.
 */
package oracle.upgrade.commons.pojos;

/**
 * Who may log in to an instance, as in v$instance.logins.
 */
public enum DBLoginStatus {
    ALLOWED,
    RESTRICTED
}
