package oracle.upgrade.commons.dbinspector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
        finished = false;
        try {
            ChecksEngine engine = new ChecksEngine(uc, logger, stage, logsBase);
            List<Check> checks = engine.loadChecks();
            // every check and container to run, in order
            record Work(Check check, String container) { }
            List<Work> work = new ArrayList<>();
            for (Check check : checks) {
                for (String container : engine.containersOf(check)) {
                    if (only == null || only.getOrDefault(container, new ArrayList<>()).stream()
                            .anyMatch(fx -> fx.getCheckName().equalsIgnoreCase(check.getName()))) {
                        work.add(new Work(check, container));
                    }
                }
            }
            total = work.size();
            done = 0;
            logger.info(lang.entxt("DBUI_CHECKS", stage, uc.getSID(), checks.size(), total));
            Map<String, List<CheckResult>> results = new LinkedHashMap<>();
            for (Work w : work) {
                if (stopped) {
                    break;
                }
                results.computeIfAbsent(w.container(), k -> new ArrayList<>()).add(engine.run(w.check(), w.container()));
                done++;
            }
            return results;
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

    public boolean isStopped() {
        return stopped;
    }

    public int getTotal() {
        return total;
    }

    public int getDone() {
        return done;
    }
}
