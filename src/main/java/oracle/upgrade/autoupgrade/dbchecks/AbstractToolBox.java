/*
 * Common base for the check and fixup toolboxes of one job and stage. startWork runs the
 * subclass's action worker and a Gossip task side by side on a two-thread pool and waits for both;
 * dbUpgradeInspector must be set before that call. populateFixUpsList parses a checklist into
 * fixupsList, keyed by container name. For the fixup stages it then removes entries the fixup
 * transaction log shows as completed, and entries the user has not marked to run. stopNow sets
 * interrupted and shuts down both the pool and the inspector.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.DeployOption;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.dbinspector.FixupParser;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.dbinspector.FxRun;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

/**
 * A class that implements common tasks for checks and fixups.
 *
 */
abstract class AbstractToolBox extends BackBone implements Stoppable {
    
    private final Language lang = Language.getInstance();
    
    protected DBUpgradeInspector dbUpgradeInspector = null;
    protected boolean interrupted = false;
    /**
     * Keys are container names; LinkedHashMap keeps the order in which containers were added,
     * which the FTM_M10 key-list log line shows.
     */
    protected Map<String, List<FxEntry>> fixupsList = new LinkedHashMap<>();

    /**
     * Shut down at the end of startWork or in stopNow; after either, the pool accepts no more
     * tasks.
     */
    private final ExecutorService actionService;

    final UpgradeConfig uc;
    final String sid;
    final UpgLogger logger;
    
    Stage stage;
    
    AbstractToolBox(UpgLogger logger, UpgradeConfig uc, Stage stage, int jobId) {                
        setJobId(jobId);
        this.logger = logger;
        this.uc = uc;
        this.sid = uc.getSID();
        this.stage = stage;
        // One thread for the action worker and one for Gossip; the thread names carry the job id
        // read through getJob().
        actionService = Executors.newFixedThreadPool(2,
            Utilities
            .threadPoolFactory("actionworker-" + getJob().getJobId()));      
    }

    void startWork() {
        // Fails with a NullPointerException before any thread starts if the subclass has not set
        // the inspector.
        Objects.requireNonNull(dbUpgradeInspector);
        Runnable gossip = new Gossip(
            this.getJob().getJobId(), 
            this.dbUpgradeInspector,
            stage,
            uc,
            logger);
        try {
            // invokeAll blocks until both tasks end; get() then rethrows a task's exception
            // wrapped in ExecutionException, checking the futures in list order.
            List<Future<Object>> futures =
                actionService.invokeAll(
                    Arrays.asList(
                        Executors.callable(getActionWorker()), 
                        Executors.callable(gossip)
                    ));
            for (Future<Object> future : futures) {
                future.get();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption;
            // nothing is logged in this case.
            Thread.currentThread().interrupt();                
        } catch (ExecutionException e) {
            logger.error(lang.entxt("DBUI_ACTION_WORKER_FAILURE",
                this.stage.name()),
                e,
                lang.txt("DBUI_ACTION_WORKER_FAILURE",
                    this.stage.name())
            );
        } finally {
            logger.info(lang.entxt("DBUI_ACTION_WORKER_SHUTDOWN"));
            // Runs on every exit path, including failure, so the pool is always shut down here.
            actionService.shutdownNow();                
        }
    }

    abstract Runnable getActionWorker();
        
    /**
     * Parses the checklist file(s) and creates the fixup list.
     *
     * @param rawCheckListFile path to the checklist file
     * @return map of container names to the fixup entries to be executed
     */
    protected final Map<String, List<FxEntry>> createFixupLists(
            final String rawCheckListFile) throws AutoUpgException {
        logger.info(lang.entxt("AUC_2", rawCheckListFile));
        // A null or empty path skips parsing and ends in ERROR1313's sibling ERROR1317 below.
        if ((rawCheckListFile != null) && (!rawCheckListFile.equals(""))) {
            try {
                FixupParser fixupParser = new FixupParser(logger, uc, 
                    AutoUpgMain.settings.getDepMode());
                // The checklist's folder is the path up to the last separator, so
                // "/work/x/checklist.cfg" gives "/work/x"; a path with no separator makes
                // substring throw, which surfaces as ERROR1313 like any parse failure.
                return fixupParser.parse(stage, rawCheckListFile,
                    rawCheckListFile.substring(
                        0, rawCheckListFile.lastIndexOf(File.separator)
                    ), true);
            } catch (Exception e) {
                logger.error(e.getMessage());
                throw new AutoUpgException(Constants.ERROR1313);
            }
        }
        throw new AutoUpgException(Constants.ERROR1317);
    }

    protected final void populateFixUpsList(final String checklistLocation)  
            throws AutoUpgException {
        // A null or "N/A" location only logs FTM_M8 and leaves fixupsList unchanged.
        if ((checklistLocation != null)
            && (!checklistLocation.equals("N/A"))) {
            logger.info(lang.entxt("FTM_M9", checklistLocation));
            // For a noncdb20 deployment in a post stage, only the target PDB's entries are kept;
            // other containers are logged with FTM_M4 and dropped.
            if (uc.getDeployOption() == DeployOption.noncdb20 
            && stage.isPost()) {
                Map<String, List<FxEntry>> tmp =
                    createFixupLists(checklistLocation);
                for (String conName : tmp.keySet() ) {
                    if (conName.equals(uc.getTargetPdbName())) {
                        List<FxEntry> fixups = tmp.get(uc.getTargetPdbName());
                        logger.info(lang.entxt("FTM_M3", fixups.size(),
                            conName) );
                        fixupsList.put(uc.getTargetPdbName(), fixups);
                    } else {
                        logger.info(lang.entxt("FTM_M4", conName));
                    }
                }
                logger.info(lang.entxt("FTM_M5", fixupsList.size()));
            } else {
                // putAll replaces any list already stored under the same container name.
                fixupsList.putAll(createFixupLists(checklistLocation));
            }
            // Filtering applies only to the fixup stages, and runs in this order: already-run
            // entries first, then entries not selected to run.
            if (stage == Stage.PREFIXUPS || stage == Stage.POSTFIXUPS) {
                discardFxThatAlreadyRun();
                discardFxSkippedByUser();
            }
            logger.info(lang.entxt("FTM_M10"
                , Arrays.toString(fixupsList.keySet().toArray())
                , checklistLocation));
        } else {
            logger.info(lang.entxt("FTM_M8"));
        }
    }

    protected void discardFxSkippedByUser() {
        logger.info(lang.entxt("START"));
        for (Map.Entry<String, List<FxEntry>> e : fixupsList.entrySet()) {
            String container = e.getKey();
            List<FxEntry> entries = e.getValue();
            logger.info(lang.entxt("FTM_M17", container));
            StringBuilder before = new StringBuilder();
            for (FxEntry fx : entries) {
                before.append(fx.toString()).append(Constants.NEW_LINE);
            }
            logger.info(before.toString());
            // Keeps only entries whose run flag is FxRun.YES; the lists are changed in place, so
            // fixupsList holds the result.
            entries.removeIf(fx -> fx.getRunFix() != FxRun.YES);
            logger.info(lang.entxt("FTM_M18", container));
            StringBuilder after = new StringBuilder();
            for (FxEntry fx : entries) {
                after.append(fx.toString()).append(Constants.NEW_LINE);
            }
            logger.info(after.toString());
        }                    
    }

    private void discardFxThatAlreadyRun()  {        
        // The transaction log sits in the job's temp directory; if the file does not exist,
        // nothing is removed.
        String path = uc.path(Directories.TEMP_DIR.name())
            + File.separator + Parameters.FX_TXN_LOG.val();
        logger.info(lang.entxt("FTM_M12", path));
        try {
            if (!Files.exists(Paths.get(path))) {
                return;
            }
            Map<String, Map<String, Set<String>>> globalMap = parseFxTxnFile(path);
            for (Map.Entry<String, Map<String, Set<String>>> containerLevel
                : globalMap.entrySet()) {
                String conName = containerLevel.getKey();
                Map<String, Set<String>> ranFxList = containerLevel.getValue();
                logger.info(lang.entxt("FTM_M13", conName));
                for (Map.Entry<String, Set<String>> fxLevel
                    : ranFxList.entrySet()) {
                    String checkName = fxLevel.getKey();
                    Set<String> states = fxLevel.getValue();
                    // A fixup counts as done only when both STARTED and FINISHED were logged for
                    // it in that container; a record with only STARTED keeps the fixup in the
                    // list.
                    if (states.contains("STARTED")
                    && states.contains("FINISHED")
                    && fixupsList.containsKey(conName)) {
                        List<FxEntry> fixups = fixupsList.get(conName);
                        // Check names match case-insensitively; containers absent from fixupsList
                        // are ignored.
                        boolean removed = fixups.removeIf(fx ->
                            fx.getCheckName().equalsIgnoreCase(checkName));
                        if (removed) {
                            logger.info(lang.entxt("FTM_M11", checkName));
                        }
                    }
                }
            }
        } catch (IOException e) {
            // The only read happens before any removal, so on failure the lists stay whole and the
            // stage goes on after a warning.
            logger.warn(e.getMessage(), e);
        }
    }

    private Map<String, Map<String, Set<String>>> parseFxTxnFile(String path)
        throws IOException {        
        List<String> lines = Files.readAllLines(Paths.get(path));
        Map<String, Map<String, Set<String>>> globalMap = new HashMap<>();
        for (String line : lines) {
            // Each line is container|fixup|state: "PDB1|FX_A|STARTED" then "PDB1|FX_A|FINISHED"
            // yields {PDB1={FX_A=[STARTED, FINISHED]}}. split drops trailing empty fields, so
            // "PDB1|FX_A|" has two parts and is skipped with FTM_M14. Fields past the third are
            // ignored, and a repeated state is stored once.
            String[] parts = line.split("\\|");
            if ( parts.length < 3 ) {
                logger.warn(lang.entxt("FTM_M14", line));
                continue;
            }
            String conName = parts[0];
            String fxName = parts[1];
            String state = parts[2];
            Map<String, Set<String>> list;
            if ( globalMap.containsKey(conName) ) {
                list = globalMap.get(conName);
            } else {
                list = new HashMap<>();
                globalMap.put(conName, list);
            }
            Set<String> states;
            if ( list.containsKey(fxName) ) {
                states = list.get(fxName);
            } else {
                states = new HashSet<>();
                list.put(fxName, states);
            }  
            states.add(state);
        }
        return globalMap;
    }
        
    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));
        // Set first; shutdownNow then interrupts the action worker and Gossip threads, and the
        // inspector is told to stop last.
        interrupted = true;
        logger.warn(lang.entxt("INTERRUPTED_CHECKS", uc.getSID()),
            lang.txt("INTERRUPTED_CHECKS", uc.getSID()));
        actionService.shutdownNow();
        this.dbUpgradeInspector.stopNow();        
        logger.info(lang.entxt("END"));
    }

    /**
     * Builds the failure text from the failed-file lines plus, when runStatus is 1, a message,
     * using the localized ERROR text if msgloc is null. A read error's message is used as a line.
     * Lines A and B with runStatus 1 and msgloc "X" give the text of A and B followed by " X".
     * Returns null when the file is missing or empty and runStatus is not 1.
     */
    String failedList(final String failedFileName, int runStatus,
            String msgloc) {
        List<String> list = new ArrayList<>();
        String failedList = null;
        String msg = msgloc;
        File file = new File(failedFileName);
        if (file.exists()) {
            try {
                list.addAll(Utilities.readFileToAry(failedFileName));
            } catch (IllegalArgumentException e) {
                list.add(e.getMessage());
            } finally {
                if (list.size() > 0) {
                    failedList = Utilities.list2text(list);
                }
            }
        }
        if (runStatus == 1) {
            if (msgloc == null) {
                msg = lang.txt("ERROR");
            }
            if (failedList == null) {
                failedList = msg;
            } else {
                failedList += " " + msg;
            }
        }
        return failedList;
    }

    /**
     * Returns the live map, so callers see, and can change, the same lists this class filters.
     */
    public Map<String, List<FxEntry>> getFixupsList() {
        return fixupsList;
    }

}
