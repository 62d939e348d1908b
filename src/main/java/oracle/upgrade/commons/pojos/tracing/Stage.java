/*
 * The declaration order is the run order, so reordering the constants changes getVal and any
 * comparison built on it.
 */
package oracle.upgrade.commons.pojos.tracing;

/**
 * Stages of a job, in the order a job runs them.
 */
public enum Stage {
    SETUP,
    GRP,
    PREUPGRADE,
    PRECHECKS,
    PREFIXUPS,
    DRAIN,
    DBUPGRADE,
    POSTCHECKS,
    POSTFIXUPS,
    POSTUPGRADE,
    NONCDBTOPDB;

    /** Position in the run order; a later stage has a greater value. */
    public int getVal() {
        return ordinal();
    }

    /** True for the stages that run before the upgrade (PRE*). */
    public boolean isPre() {
        // A prefix test on the name: PREUPGRADE, PRECHECKS and PREFIXUPS match, so renaming a
        // constant can move it into or out of this group.
        return name().startsWith("PRE");
    }

    /** True for the stages that run after the upgrade (POST*). */
    public boolean isPost() {
        // Matches POSTCHECKS, POSTFIXUPS and POSTUPGRADE. SETUP, GRP, DRAIN, DBUPGRADE and
        // NONCDBTOPDB are neither pre nor post.
        return name().startsWith("POST");
    }
}
