/*
 * Runs a job's post-upgrade fixups and then rechecks the database. executeFixups puts the shared
 * checks toolbox into the POSTFIXUPS stage, runs fixups from the postfixups directory through a
 * post-stage fixes toolbox, reruns the fixup checks as POSTCHECKS to judge what is left, and
 * builds invalid-object tables for the root or SID and for each PDB. Any failure sets exec status
 * 1 and a message, and the fixup status is recorded in every case. stopNow forwards a stop to both
 * toolboxes.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.SteadyDataInitException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

/** manages postfixups */
class PostFixups extends BackBone implements Fixable, Stoppable {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final String checklistLocation;
    private final ChecksToolBox checksToolBox;
    private final FixesToolBox fixupsToolBox;
    private final BlockingQueue<String> queue;
    private boolean interruptedExternally = false;

    PostFixups(UpgradeConfig uc, UpgLogger logger, String checklistLocation, BlockingQueue<String> queue, int jobId, ChecksToolBox checksToolBox){
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        this.checklistLocation = checklistLocation;
        this.checksToolBox = checksToolBox;
        // The fixes toolbox is created here for this job, while the checks toolbox comes from the
        // caller and is shared with it, getting the stage and some messages set on it.
        this.fixupsToolBox = FixesToolBox.createPostInstance(jobId, uc, logger);
        this.queue = queue;
    }

    @Override
    public void executeFixups() throws AutoUpgException {
        try {
            checksToolBox.setStage(Stage.POSTFIXUPS);
            fixupsToolBox.executeFixups(uc.path(Directories.POSTFIXUPS_DIR.name()), queue, checklistLocation, checksToolBox);

            //re-evaluate fixable errors if still exist
            DBUpgradeInspector dbUpgradeInspector = checksToolBox.initializeDBUI(true);
            // The recheck logs go to the postfixups directory and the module label is switched to
            // post-upgrade before the checks run.
            dbUpgradeInspector.setLogsBase(uc.path(Directories.POSTFIXUPS_DIR.name()));
            fixupsToolBox.setModuleLoc(lang.txt("DBFIX_POSTUPGRADE"));
            Map<String, List<CheckResult>> fixupsListAfterFixes = dbUpgradeInspector.executeChecks(fixupsToolBox.getFixupsList(), Stage.POSTCHECKS);
            fixupsToolBox.evaluateNonFixables(fixupsListAfterFixes, checksToolBox);
            Database database = Database.useTarget(logger, uc, Stage.POSTFIXUPS.name());
            // A CDB gets the table for CDB$ROOT and then for each listed PDB; a non-CDB gets it
            // only for its SID.
            database.createInvalidObjectTable(uc.isCdb() ? "CDB$ROOT" : uc.getSID(), Stage.POSTFIXUPS);
            if ( uc.isCdb() ) {
                for(String container : uc.getPdbNamesList() ) {
                    database.createInvalidObjectTable(container, Stage.POSTFIXUPS);
                }
            }

        } catch ( JobAbortRequest jar ) {
            // Abort requests mark failure, are logged with their cause and are rethrown unchanged.
            fixupsToolBox.setExecStatus(1);
            fixupsToolBox.setMsgLoc(lang.txt("INTERRUPTED_FIXUPS", uc.getSID()));
            logger.error(lang.entxt("INTERRUPTED_FIXUPS", uc.getSID()), jar,
                    lang.txt("INTERRUPTED_FIXUPS", uc.getSID()));
            throw jar;
        } catch ( SteadyDataInitException e ) {
            fixupsToolBox.setExecStatus(1);
            // The message of this exception goes to the checks toolbox rather than the fixes
            // toolbox before it is rethrown.
            checksToolBox.setMsgLoc(e.getMessage());
            throw e;
        } catch(AutoUpgException ex){
            fixupsToolBox.setExecStatus(1);
            fixupsToolBox.setMsgLoc(ex.getMessage()+" "+lang.txt("FIXUPS_NOT_COMPLETED", uc.getSID()));
            // Other AutoUpgException failures are absorbed, leaving status 1 and a message, unless
            // the message contains one of these three error codes, in which case the exception is
            // rethrown.
            if ( ex.getMessage().contains(Constants.ERROR1312) || ex.getMessage().contains(Constants.ERROR1316) || ex.getMessage().contains(Constants.ERROR1318) ) {
                throw ex;
            }
        } catch (Exception e){
            fixupsToolBox.setExecStatus(1);
            logger.error(lang.entxt("FIXUPS_NOT_COMPLETED", uc.getSID()), e,
                    lang.txt("FIXUPS_NOT_COMPLETED", uc.getSID()));
            // Any other exception is logged with its cause and replaced by an AutoUpgException
            // holding only ERROR1301, without the original exception attached.
            throw new AutoUpgException(Constants.ERROR1301);
        }finally {
            // Runs on success, on absorbed failures and before any rethrow, so the recorded status
            // always follows the exec status set above.
            fixupsToolBox.setFixupStatus();
        }
    }

    @Override
    public void stopNow() {
        // The flag is set before the stop is forwarded to the checks toolbox and then the fixes
        // toolbox.
        interruptedExternally = true;
        checksToolBox.stopNow();
        fixupsToolBox.stopNow();
    }
}
