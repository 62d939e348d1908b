/*
 * Read from the last field of a checklist line, in any letter case.
 */
package oracle.upgrade.commons.dbinspector;

/**
 * Whether the fixup of a checklist entry is to run.
 */
public enum FxRun {
    YES,
    NO
}
