/*
 * Runs the pre-upgrade fixups of one job. executeFixups has the FixesToolBox apply the fixups
 * named in the checklist file. It then runs the checks behind those fixups again through a
 * DBUpgradeInspector taken from the shared ChecksToolBox, and evaluates what still fails. Last, it
 * records invalid objects for the database, or for the root and every PDB of a CDB. Every failure
 * sets the exec status to 1, and the fixup status is written in finally on every path.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.SteadyDataInitException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The fixups before the upgrade, against the source database, as PostFixups does them after it:
 * the fixups of the checklist run, their checks run again, and the report goes to the job's
 * prefixups folder.
 */
final class PreFixups implements Fixable {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final String checklistLocation;
    private final ChecksToolBox checksToolBox;
    private final FixesToolBox fixupsToolBox;
    private final BlockingQueue<String> queue;

    PreFixups(UpgradeConfig uc, UpgLogger logger, String checkListFile, BlockingQueue<String> queue, int jobId,
            ChecksToolBox checksToolBox) {
        this.uc = uc;
        this.logger = logger;
        this.checklistLocation = checkListFile;
        this.checksToolBox = checksToolBox;
        // The fixups toolbox is made here for the pre-upgrade side. The checks toolbox comes from
        // the caller, so the stage change below also affects the caller's object.
        this.fixupsToolBox = FixesToolBox.createPreInstance(jobId, uc, logger);
        this.queue = queue;
    }

    @Override
    public void executeFixups() throws AutoUpgException {
        String dir = uc.path(Directories.PREFIXUPS_DIR.name());
        try {
            // The shared checks toolbox is switched to PREFIXUPS before it is handed to the fixups
            // toolbox.
            checksToolBox.setStage(Stage.PREFIXUPS);
            fixupsToolBox.executeFixups(dir, queue, checklistLocation, checksToolBox);

            // the checks of the fixups run again, to tell which still fail
            DBUpgradeInspector dbUpgradeInspector = checksToolBox.initializeDBUI(true);
            // Logs of the re-run checks go to the prefixups folder, beside the fixup output.
            dbUpgradeInspector.setLogsBase(dir);
            fixupsToolBox.setModuleLoc(lang.txt("DBFIX_PREUPGRADE"));
            Map<String, List<CheckResult>> afterFixes =
                    dbUpgradeInspector.executeChecks(fixupsToolBox.getFixupsList(), Stage.PRECHECKS);
            fixupsToolBox.evaluateNonFixables(afterFixes, checksToolBox);
            Database database = Database.useSource(logger, uc, Stage.PREFIXUPS.name());
            // A CDB records invalid objects for CDB$ROOT and then for each PDB in the config. A
            // non-CDB uses its SID as the container name.
            database.createInvalidObjectTable(uc.isCdb() ? "CDB$ROOT" : uc.getSID(), Stage.PREFIXUPS);
            if (uc.isCdb()) {
                for (String container : uc.getPdbNamesList()) {
                    database.createInvalidObjectTable(container, Stage.PREFIXUPS);
                }
            }
        } catch (JobAbortRequest jar) {
            // An abort request is logged with its cause and rethrown unchanged, so the caller sees
            // the abort itself.
            fixupsToolBox.setExecStatus(1);
            fixupsToolBox.setMsgLoc(lang.txt("INTERRUPTED_FIXUPS", uc.getSID()));
            logger.error(lang.entxt("INTERRUPTED_FIXUPS", uc.getSID()), jar,
                    lang.txt("INTERRUPTED_FIXUPS", uc.getSID()));
            throw jar;
        } catch (SteadyDataInitException e) {
            fixupsToolBox.setExecStatus(1);
            // The message of a data init failure is stored on the checks toolbox rather than the
            // fixups one, and the exception is rethrown.
            checksToolBox.setMsgLoc(e.getMessage());
            throw e;
        } catch (AutoUpgException ex) {
            fixupsToolBox.setExecStatus(1);
            // The message is stored together with the not-completed text, whether or not the
            // exception is rethrown below. When it is not rethrown, the method returns normally.
            fixupsToolBox.setMsgLoc(ex.getMessage() + " " + lang.txt("FIXUPS_NOT_COMPLETED", uc.getSID()));
            // as in PostFixups, only these three errors stop the job
            if (ex.getMessage().contains(Constants.ERROR1312) || ex.getMessage().contains(Constants.ERROR1316)
                    || ex.getMessage().contains(Constants.ERROR1318)) {
                throw ex;
            }
        } catch (Exception e) {
            fixupsToolBox.setExecStatus(1);
            logger.error(lang.entxt("FIXUPS_NOT_COMPLETED", uc.getSID()), e,
                    lang.txt("FIXUPS_NOT_COMPLETED", uc.getSID()));
            // Any other exception is logged with its cause and replaced by an AutoUpgException
            // carrying only ERROR1301.
            throw new AutoUpgException(Constants.ERROR1301);
        } finally {
            // This runs on every path, rethrows included, so the fixup status is written after the
            // exec status set in the branches above.
            fixupsToolBox.setFixupStatus();
        }
    }

    @Override
    public void stopNow() {
        // Both toolboxes are stopped, covering the fixup run and the checks run again after it.
        checksToolBox.stopNow();
        fixupsToolBox.stopNow();
    }
}
