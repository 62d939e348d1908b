/*
 * Creates an spfile from one of the job's saved pfiles by running SQL through the given
 * ExecuteSql. fromPfile builds the pfile path in the temp folder from the scope's prefix and the
 * SID, and fails if that file is absent. It then runs CREATE SPFILE FROM PFILE and turns the SQL
 * output into a return code through CheckForErrors.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Creates the server parameter file of the database in the target home from one of the pfiles
 * kept in the job's temp directory. Works with the instance up or down.
 */
public final class DbCreateSpFile {
  private final Language lang = Language.getInstance();
  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;
  private final ExecuteSql executeSql;
  private final CheckForErrors checkForErrors;

  public DbCreateSpFile(UpgradeConfig upgCfg, UpgLogger logger, ExecuteSql executeSql,
      CheckForErrors checkForErrors, BlockingQueue<String> queue) {
    this.upgCfg = upgCfg;
    this.logger = logger;
    this.executeSql = executeSql;
    this.checkForErrors = checkForErrors;
  }

  /**
   * @param scope which pfile to use
   * @return 0 when the spfile was created, the error level of the SQL output otherwise
   * @throws AutoUpgException when the pfile does not exist
   */
  public int fromPfile(PFileScope scope) throws AutoUpgException {
    // For example, a prefix "before_" and SID orcl give before_orcl.ora in the job's temp folder.
    String pfile = upgCfg.path(Directories.TEMP_DIR.name()) + Constants.FILE_SEP
        + scope.getFileNamePrefix() + upgCfg.getSID() + ".ora";
    // A missing pfile is thrown as an exception rather than returned as a code, so callers can
    // tell a missing input from a SQL failure.
    if (!new File(pfile).exists()) {
      logger.error(lang.entxt("PFILE", pfile), lang.txt("PFILE", pfile));
      throw new AutoUpgException(lang.entxt("PFILE", pfile));
    }
    logger.info(lang.entxt("BEGIN") + lang.entxt("SPFILE_CREATE", pfile));
    // A DDL statement takes no bind variables; the path comes in through a substitution variable.
    String buf = executeSql.doSqlCmds(Arrays.asList("define pfile = \"" + pfile + "\"",
        "create spfile from pfile='&pfile';"), null, null, true);
    logger.info(lang.entxt("SQLPLUS_BUF") + buf);
    // A null buffer counts as failure with level 1; otherwise checkBuf's level is returned, with 0
    // meaning no error was found.
    int retStat = buf == null ? 1 : checkForErrors.checkBuf(buf);
    if (retStat != 0) {
      logger.error(lang.entxt("SPFILE_CREATE_FAILED", pfile), lang.txt("SPFILE_CREATE_FAILED", pfile));
    }
    logger.info(lang.entxt("END") + lang.entxt("SPFILE_CREATE", pfile));
    // A failure is logged above, but only the number tells the caller what happened.
    return retStat;
  }
}
