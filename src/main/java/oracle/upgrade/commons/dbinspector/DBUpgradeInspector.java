/*
 * Wraps a new ChecksEngine on each call: executeChecks runs checks and executeFixups runs fixups.
 * Both keep total, done and finished current so another thread can poll progress through the
 * getters. total is known before the first item runs, and done grows by one per item handled.
 * finished is set in a finally block, so it turns true even when a run throws. stopNow is seen
 * between items and stays set for every later call on the instance.
 */
package oracle.upgrade.commons.dbinspector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Runs the checks of a stage over the containers of a database, through the ChecksEngine, and
 * tells how far it got.
 */
public final class DBUpgradeInspector {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private String logsBase;
    /**
     * volatile because the running thread writes these and other threads read them.
     */
    private volatile boolean stopped = false;
    private volatile boolean finished = false;
    private volatile int total = 0;
    private volatile int done = 0;

    public DBUpgradeInspector(UpgradeConfig uc, UpgLogger logger) {
        this.uc = uc;
        this.logger = logger;
    }

    /** The folder the checks write their files in. */
    public void setLogsBase(String logsBase) {
        this.logsBase = logsBase;
    }

    /**
     * Runs every check that applies to the stage, in each of its containers.
     *
     * @return the results by container, CDB$ROOT (or the SID) first
     */
    public Map<String, List<CheckResult>> executeChecks(Stage stage) {
        return run(stage, null);
    }

    /**
     * Runs again, container by container, the checks of the given fixup entries.
     */
    public Map<String, List<CheckResult>> executeChecks(Map<String, List<FxEntry>> fixups, Stage stage) {
        return run(stage, fixups);
    }

    private Map<String, List<CheckResult>> run(Stage stage, Map<String, List<FxEntry>> only) {
        // Reset at the start so a poller sees the new run as busy.
        finished = false;
        try {
            ChecksEngine engine = new ChecksEngine(uc, logger, stage, logsBase);
            List<Check> checks = engine.loadChecks();
            // every check and container to run, in order
            record Work(Check check, String container) { }
            // Building the whole list first is what lets total be known before any check runs.
            List<Work> work = new ArrayList<>();
            for (Check check : checks) {
                for (String container : engine.containersOf(check)) {
                    // With a fixup map, a pair runs only when that container's entries name the
                    // check, in any letter case; container names must match exactly. Example:
                    // entries {PDB1: [old_time_zones_exist]} run that check in PDB1 alone.
                    if (only == null || only.getOrDefault(container, new ArrayList<>()).stream()
                            .anyMatch(fx -> fx.getCheckName().equalsIgnoreCase(check.getName()))) {
                        work.add(new Work(check, container));
                    }
                }
            }
            // Example: three checks in a CDB with two PDBs, one of them PDB-compatible, give 3 + 2
            // = 5 items.
            total = work.size();
            done = 0;
            logger.info(lang.entxt("DBUI_CHECKS", stage, uc.getSID(), checks.size(), total));
            Map<String, List<CheckResult>> results = new LinkedHashMap<>();
            for (Work w : work) {
                // A stop returns the results so far; checks not reached have no entry.
                if (stopped) {
                    break;
                }
                // Containers keep the order they first appear in, and each check's first pair is
                // CDB$ROOT or the SID, so that key comes first.
                results.computeIfAbsent(w.container(), k -> new ArrayList<>()).add(engine.run(w.check(), w.container()));
                done++;
            }
            return results;
        } finally {
            finished = true;
        }
    }

    /**
     * Runs the fixups of the entries, container by container in the order given, through the
     * checks of checksStage. txn hears STARTED before a fixup runs and FINISHED once it ran
     * without failure.
     *
     * @return the entries whose fixup failed or could not run, with the cause
     */
    public Map<FxEntry, String> executeFixups(Map<String, List<FxEntry>> fixups, Stage checksStage,
            BiConsumer<FxEntry, String> txn) {
        finished = false;
        try {
            ChecksEngine engine = new ChecksEngine(uc, logger, checksStage, logsBase);
            Map<String, Check> checks = new HashMap<>();
            // Checks are looked up by lower-cased name, so checklist names match in any case.
            engine.loadChecks().forEach(c -> checks.put(c.getName().toLowerCase(), c));
            total = fixups.values().stream().mapToInt(List::size).sum();
            done = 0;
            Map<FxEntry, String> failed = new LinkedHashMap<>();
            for (List<FxEntry> entries : fixups.values()) {
                for (FxEntry fx : entries) {
                    if (stopped) {
                        return failed;
                    }
                    // A missing or unfixable check counts as failed and txn is not called, but
                    // done still grows.
                    Check check = checks.get(fx.getCheckName().toLowerCase());
                    if (check == null || !check.isFixable()) {
                        failed.put(fx, lang.txt("FIX_NO_CHECK", fx.getCheckName(), checksStage));
                    } else {
                        // STARTED is sent outside the try, so an exception from txn ends the whole
                        // call rather than one entry.
                        txn.accept(fx, "STARTED");
                        try {
                            engine.fix(check, fx.getContainer());
                            txn.accept(fx, "FINISHED");
                        } catch (Exception e) {
                            logger.error(lang.entxt("FIX_RUN_FAILED", fx.getCheckName(), fx.getContainer(),
                                    e.getMessage()), e);
                            // String.valueOf turns a null message into the text "null".
                            failed.put(fx, String.valueOf(e.getMessage()));
                        }
                    }
                    done++;
                }
            }
            return failed;
        } finally {
            finished = true;
        }
    }

    public void stopNow() {
        stopped = true;
    }

    public boolean isFinished() {
        return finished;
    }

    public int getTotal() {
        return total;
    }

    public int getDone() {
        return done;
    }
}
