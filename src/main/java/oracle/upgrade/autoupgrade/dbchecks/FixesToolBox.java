package oracle.upgrade.autoupgrade.dbchecks;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The fixups engine. Not available in this build: running fixups or judging their outcome
 * refuses, so no job goes on as if they had run.
 */
final class FixesToolBox {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final Stage stage;
    private int execStatus = 0;
    private String msgLoc = null;

    private FixesToolBox(UpgradeConfig uc, UpgLogger logger, Stage stage) {
        this.uc = uc;
        this.logger = logger;
        this.stage = stage;
    }

    static FixesToolBox createPostInstance(int jobId, UpgradeConfig uc, UpgLogger logger) {
        return new FixesToolBox(uc, logger, Stage.POSTFIXUPS);
    }

    void executeFixups(String fixupsDir, BlockingQueue<String> queue, String checklistLocation,
            ChecksToolBox checksToolBox) throws AutoUpgException {
        throw notAvailable();
    }

    void evaluateNonFixables(Map<String, List<CheckResult>> results, ChecksToolBox checksToolBox)
            throws AutoUpgException {
        throw notAvailable();
    }

    Map<String, List<FxEntry>> getFixupsList() {
        return new LinkedHashMap<>();
    }

    void setModuleLoc(String moduleLoc) {
        // kept by the fixups engine
    }

    void setExecStatus(int execStatus) {
        this.execStatus = execStatus;
    }

    void setMsgLoc(String msgLoc) {
        this.msgLoc = msgLoc;
    }

    /** Logs how the fixups ended. */
    void setFixupStatus() {
        logger.info(lang.entxt("FIXUPS_STATUS", stage, uc.getSID(), execStatus, msgLoc));
    }

    void stopNow() {
        // nothing runs
    }

    private AutoUpgException notAvailable() {
        return new AutoUpgException(lang.txt("NOT_AVAILABLE", stage.name(), uc.getSID()));
    }
}
