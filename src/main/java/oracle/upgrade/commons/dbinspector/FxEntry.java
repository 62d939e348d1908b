/*
 * Holds one parsed checklist line. parse and toString use the same field order, so a parsed line
 * prints back with its fields trimmed and the run value upper-cased. Without equals or hashCode,
 * two entries from the same text are distinct map keys.
 */
package oracle.upgrade.commons.dbinspector;

import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * One line of a checklist: a check that failed in a container and has a fixup, and whether the
 * fixup is to run. The line reads container|check|stage|severity|run, e.g.
 * CDB$ROOT|old_time_zones_exist|POSTCHECKS|WARNING|YES.
 */
public final class FxEntry {

    static final String SEP = "|";

    private final String container;
    private final String checkName;
    private final Stage stage;
    private final String severity;
    private final FxRun runFix;

    public FxEntry(String container, String checkName, Stage stage, String severity, FxRun runFix) {
        this.container = container;
        this.checkName = checkName;
        this.stage = stage;
        this.severity = severity;
        this.runFix = runFix;
    }

    /**
     * The entry of a checklist line.
     *
     * @throws IllegalArgumentException if the line has not the five fields or names an unknown
     *         stage or run value
     */
    static FxEntry parse(String line) {
        // split takes a regex, so the bar is escaped. Limit -1 keeps empty trailing fields, so
        // "a|b|POSTCHECKS|WARNING|" still has five fields and then fails on the empty run value.
        String[] f = line.split("\\|", -1);
        if (f.length != 5) {
            throw new IllegalArgumentException(line);
        }
        // The stage must match a Stage constant exactly, while the run value is upper-cased first,
        // so "yes" is accepted.
        return new FxEntry(f[0].trim(), f[1].trim(), Stage.valueOf(f[2].trim()), f[3].trim(),
                FxRun.valueOf(f[4].trim().toUpperCase()));
    }

    public String getContainer() {
        return container;
    }

    public String getCheckName() {
        return checkName;
    }

    public Stage getStage() {
        return stage;
    }

    public FxRun getRunFix() {
        return runFix;
    }

    @Override
    public String toString() {
        return String.join(SEP, container, checkName, stage.name(), severity, runFix.name());
    }
}
