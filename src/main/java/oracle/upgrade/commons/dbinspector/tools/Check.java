/*
 * Subclasses set stage, PDBCompatible, fixable, the version bounds and severity in their
 * constructors. ChecksEngine reads these fields directly to choose and run checks, and calls
 * checkCode, then fixUpCode through fix for fixable ones.
 */
package oracle.upgrade.commons.dbinspector.tools;

import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * A check of the checks package, run by the ChecksEngine. A check says in its constructor when
 * it applies: the stage it belongs to, the source versions it covers (minIncVersion included,
 * maxExcVersion excluded, Constants.NONE or null for no bound) and whether it runs in every
 * container of a CDB (PDBCompatible) or in CDB$ROOT alone.
 */
public abstract class Check {

    public enum Severity {
        WARNING
    }

    protected final ChecksEngine engine;
    protected final UpgradeConfig uc;
    protected final UpgLogger logger;
    protected final ExecuteSql sql;

    protected Stage stage;
    protected boolean PDBCompatible;
    protected boolean fixable;
    protected String minIncVersion;
    protected String maxExcVersion;
    /**
     * If left null, it is reported as the text "null".
     */
    protected Severity severity;
    protected boolean serialFixUp;

    /**
     * The engine must already hold its settings, logger and SQL runner; its constructor sets them
     * before any check is made.
     */
    protected Check(ChecksEngine engine) {
        this.engine = engine;
        this.uc = engine.getUc();
        this.logger = engine.getLogger();
        this.sql = engine.getSql();
    }

    /**
     * @return Action.newJavaResult("SUCCESS") when the check passes, otherwise the values of
     *         its message joined by '#'
     */
    public abstract Action checkCode(String oh, String conName) throws UpgException;

    /**
     * Runs the fixup when run is true; otherwise only tells that there is one.
     */
    public abstract Action fixUpCode(String oh, String conName, boolean run) throws Exception;

    public String getName() {
        // The simple class name is the name checklists use and, upper-cased after CHECK_, the
        // message key of a failed check.
        return getClass().getSimpleName();
    }

    /** True when the check has a fixup. */
    public boolean isFixable() {
        return fixable;
    }
}
