/*
 * Builds the set of environment variables (SID, Oracle home and base, TNS and LDAP directories,
 * SQL search paths) for running a process against the source, target or target CDB database.
 * Values come from an upgrade configuration, or from explicit values given through the builder.
 * The constructors fill one shared map in a fixed order: defaults, then the required values, then
 * any custom entries from the configuration, then ORACLE_UNQNAME if it is still unset.
 * addEnvToProcess later copies the map into a child process environment, where "N/A" acts as an
 * instruction to remove the variable.
 */
package oracle.upgrade.commons.processes;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.pojos.DeployOption;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class ExecutionEnv {
	/**
	 * Maps variable names to values. A value of "N/A" marks a variable to strip from the process.
	 * Keys are not limited to EnvVar names, since custom entries and WORKDIR are added too.
	 */
	private final Map<String, String> envMap = new HashMap<>();
	private String workDir;

	public enum SelectDB { SOURCE, TARGET, TARGET_CDB;
		private boolean isSource() {
			return this == SOURCE;
		}
		private boolean isTargetCDB() {
			return this == TARGET_CDB;
		}
	}
	private final SelectDB selectDB;

	private enum EnvVar { LOCAL, ORACLE_BASE, ORACLE_HOME, ORACLE_PATH, ORACLE_SID, ORACLE_UNQNAME, PATH, PERL5LIB, SQLPATH, TNS_ADMIN, LDAP_ADMIN, TWO_TASK }

	/**
	 * Custom entries are applied after the base constructor, so they can replace defaults such as
	 * TWO_TASK or SQLPATH. ORACLE_UNQNAME comes from the configuration only when no custom entry
	 * supplied it.
	 */
	private ExecutionEnv(UpgradeConfig upgcfg, ExecutionEnvBuilder builder) {
		this(builder);
		envMap.putAll(getCustomEnv(upgcfg.getCustomEnv()));
		envMap.putIfAbsent(EnvVar.ORACLE_UNQNAME.name(), upgcfg.getDbUniqueName());	
	}

	private ExecutionEnv(ExecutionEnvBuilder builder) {
		this.selectDB = builder.selectDB;
		this.workDir = builder.workDir;
		setDefaultEnv(builder.envPath);
		// "N/A" is the placeholder for an unset value, so a null here is a programming error and
		// throws NullPointerException.
		envMap.put(EnvVar.ORACLE_SID.name(), Objects.requireNonNull(builder.oracleSid));
		envMap.put(EnvVar.ORACLE_HOME.name(), Objects.requireNonNull(builder.oracleHome));
		envMap.put(EnvVar.ORACLE_BASE.name(), Objects.requireNonNull(builder.oracleBase));
		envMap.put(EnvVar.TNS_ADMIN.name(),Objects.requireNonNull(builder.tnsAdmin));
		envMap.put(EnvVar.LDAP_ADMIN.name(),Objects.requireNonNull(builder.ldapAdmin));
	}

	/**
	 * Returns an empty map when the setting is exactly "N/A". Otherwise each NAME=value match
	 * becomes an entry. For example, on Unix "PATH=/u01/bin,ORACLE_BASE=" yields PATH=/u01/bin and
	 * ORACLE_BASE=N/A.
	 */
	private Map<String, String> getCustomEnv(String customEnv) {
		Map<String, String> rMap = new HashMap<>();
		if (customEnv.equals("N/A")) {
			return rMap;
		}
		Matcher envMatcher = getVariablePattern().matcher(customEnv);
		while (envMatcher.find()) {
			String envName = envMatcher.group(1);
			// SID, home, TNS_ADMIN and LDAP_ADMIN always keep the builder's values, so custom
			// entries for them are ignored.
			if (!(envName.equals(EnvVar.ORACLE_SID.name())
					|| envName.equals(EnvVar.ORACLE_HOME.name())
					|| envName.equals(EnvVar.TNS_ADMIN.name())
					|| envName.equals(EnvVar.LDAP_ADMIN.name()))) {
				String envValue;
				if (!envName.equals(EnvVar.ORACLE_BASE.name())) {
					envValue = envMatcher.group(2);
				} else {
					// A non-empty custom ORACLE_BASE is skipped. An empty one becomes "N/A", so
					// ORACLE_BASE is removed from the process.
					if (!envMatcher.group(2).equals("")) {
						continue;
					}
					envValue = "N/A";
				}
				rMap.put(envName, envValue);
			}
		}
		return rMap;
	}

	/**
	 * TWO_TASK and PERL5LIB are set to "N/A" so any inherited values are removed. ORACLE_PATH and
	 * SQLPATH point at envPath, and on Windows LOCAL is removed as well.
	 */
	private void setDefaultEnv(final String envPath) {
		envMap.put(EnvVar.TWO_TASK.name(), "N/A");
		envMap.put(EnvVar.PERL5LIB.name(), "N/A");
		envMap.put(EnvVar.ORACLE_PATH.name(), envPath);
		envMap.put(EnvVar.SQLPATH.name(), envPath);
		
		if (Constants.IS_WINDOWS) {
			envMap.put(EnvVar.LOCAL.name(), "N/A");
		}
	}

	/**
	 * Takes environment map and adds it to environment, before executing a
	 * process. Variables whose value is unset are removed from the process
	 * environment.
	 *
	 * @param processEnv    environment of a process which will run shell command,
	 *                      This is for atomic variable changes, than replacing
	 *                      whole list, and losing certain environment variables
	 * @param logger upgrade logger object
	 */
	void addEnvToProcess(final Map<String, String> processEnv, UpgLogger logger) {
		// HashMap iteration order is unspecified, so the adds and removes happen in no fixed
		// order.
		for (Map.Entry<String, String> e : envMap.entrySet()) {
			// A null or "N/A" value removes the variable, so the child does not inherit the
			// parent's value.
			if (e.getValue() != null && !e.getValue().equals("N/A")) {
				logger.debug("Adding Env [" + e.getKey() + "]=[" + e.getValue() + "]");
				processEnv.put(e.getKey(), e.getValue());	
			} else {
				logger.debug("Removing Env [" + e.getKey() + "]");
				processEnv.remove(e.getKey());
			}
		}
		logger.info("[" + this.toString() + "]");
	}

	public String getOracleSid() {
		return envMap.get(ExecutionEnv.EnvVar.ORACLE_SID.name());
	}

	public String getOracleHome() {
		return envMap.get(ExecutionEnv.EnvVar.ORACLE_HOME.name());
	}

	/**
	 * Returns empty for a null or "N/A" value. A single space, as set by getBasicEnvBuilder,
	 * counts as present.
	 */
	public Optional<String> getOracleBase() {
		String oracleBase = envMap.get(ExecutionEnv.EnvVar.ORACLE_BASE.name());
		if (oracleBase != null && !oracleBase.equals("N/A")) {
			return Optional.of(oracleBase);
		} else {
			return Optional.empty();
		}
	}

	public Optional<String> getTNSAdmin() {
		String tnsAdmin = envMap.get(ExecutionEnv.EnvVar.TNS_ADMIN.name());
		if (tnsAdmin != null && !tnsAdmin.equals("N/A")) {
			return Optional.of(tnsAdmin);
		} else {
			return Optional.empty();
		}
	}

	public Optional<String> getLDAPAdmin() {
		String ldapAdmin = envMap.get(ExecutionEnv.EnvVar.LDAP_ADMIN.name());
		if (ldapAdmin != null && !ldapAdmin.equals("N/A")) {
			return Optional.of(ldapAdmin);
		} else {
			return Optional.empty();
		}
	}

	public SelectDB getSelectDB() {
		return this.selectDB;
	}

	/**
	 * Replaces each schar+NAME+echar occurrence with the variable's value. With '%' and '%',
	 * "%ORACLE_HOME%\bin" becomes the home followed by "\bin". With '$' and null, "$ORACLE_SID" is
	 * replaced without a closing character.
	 */
	public String replaceWithEnv(final String str, final char schar, final Character echar) {
		String finalString = str;
		for (Map.Entry<String, String> e : envMap.entrySet()) {
			finalString = finalString.replace(schar + e.getKey() + (echar != null ? echar : ""), e.getValue());
		}
		return finalString;
	}

	public static ExecutionEnv getSourceEnv(UpgradeConfig upgcfg) {
		return new ExecutionEnvBuilder(upgcfg, SelectDB.SOURCE).build();
	}

	/**
	 * The normal and noncdb2pdb deploy options run against the target database using the
	 * configured SID. Every other option uses the target CDB's environment.
	 */
	public static ExecutionEnv getTargetEnv(UpgradeConfig upgcfg) {
		DeployOption deployOption = upgcfg.getDeployOption();
		if (deployOption == DeployOption.normal || deployOption == DeployOption.noncdb2pdb) {
			return new ExecutionEnvBuilder(upgcfg, SelectDB.TARGET).build();
		}
		return getTargetCDBEnv(upgcfg);
	}

	public static ExecutionEnv getTargetCDBEnv(UpgradeConfig upgcfg) {
		return new ExecutionEnvBuilder(upgcfg, SelectDB.TARGET_CDB).build();
	}

	public static ExecutionEnv getEnv(UpgradeConfig upgcfg, final SelectDB selectDB) {
		switch (selectDB) {
		case SOURCE:
			return getSourceEnv(upgcfg);
		case TARGET:
			return getTargetEnv(upgcfg);
		case TARGET_CDB:
			return getTargetCDBEnv(upgcfg);
		}
		// Reached only if SelectDB gains a constant that the switch does not handle.
		throw new IllegalStateException(selectDB.name());
	}

	/**
	 * Every value except the defaults is "N/A", so applying this environment mainly removes
	 * variables.
	 */
	public static ExecutionEnv getEmptyEnv() {
		return getOracleHomeOnlyEnv("N/A");
	}

	public static ExecutionEnv getOracleHomeOnlyEnv(final String oracleHome) {
		// Overrides the single-space base from getBasicEnvBuilder with "N/A", so getOracleBase
		// returns empty.
		return getBasicEnvBuilder(oracleHome, "N/A", "N/A", "N/A").oracleBase("N/A").build();
	}

	public static ExecutionEnvBuilder getBasicEnvBuilder(String oracleHome, String oracleSid, String tnsAdmin, String ldapAdmin) {
		return new ExecutionEnvBuilder(oracleHome)
				.oracleSid(oracleSid).oracleBase(" ")
				.tnsAdmin(tnsAdmin)
				.ldapAdmin(ldapAdmin);
	}

	/**
	 * Also publishes WORKDIR and repoints ORACLE_PATH and SQLPATH at the new directory. This
	 * replaces the envPath values that were set during construction.
	 */
	public void setWorkDir(String workDir) {
		this.workDir = workDir;
		this.envMap.put("WORKDIR", workDir);
		this.envMap.put("ORACLE_PATH", workDir);
		this.envMap.put("SQLPATH", workDir);
	}

	String getWorkDir() {
		return this.workDir;
	}

	/**
	 * Works in two modes. With a configuration, it reads every value for the chosen SelectDB and
	 * builds with custom entries. With only a home, the other values stay "N/A" unless set, and
	 * the work directory is the temp directory.
	 */
	public static class ExecutionEnvBuilder {
		private final UpgradeConfig upgcfg;
		private final String oracleHome;
		private final SelectDB selectDB;
		private String oracleSid = "N/A";
		private String oracleBase = "N/A";
		private String tnsAdmin = "N/A";
		private String ldapAdmin = "N/A";
		private String workDir;
		private String envPath;

		public ExecutionEnvBuilder(UpgradeConfig upgcfg, SelectDB selectDB) {
			this.upgcfg = upgcfg;
			// TARGET_CDB uses the target CDB name. SOURCE and TARGET both use the configured SID.
			this.oracleSid = Objects.requireNonNull(!selectDB.isSource() && selectDB.isTargetCDB() ? upgcfg.getTargetCdb() : upgcfg.getSID());
			this.oracleHome = Objects.requireNonNull(selectDB.isSource() ? upgcfg.getSourceHome() : upgcfg.getTargetHome());
			this.oracleBase =  Objects.requireNonNull(selectDB.isSource() ? upgcfg.getSourceBase() : upgcfg.getTargetBase());
			this.tnsAdmin = Objects.requireNonNull(selectDB.isSource() ? upgcfg.getSourceTnsAdminDir() : upgcfg.getTargetTnsAdminDir());
			this.ldapAdmin = Objects.requireNonNull(selectDB.isSource() ? upgcfg.getSourceLdapAdminDir() : upgcfg.getTargetLdapAdminDir());
			// This call may create the log directory as a side effect, and it throws if the
			// directory cannot be created.
			this.workDir = getDefaultWorkingDir(upgcfg);
			this.selectDB = selectDB;
			// The global settings must be loaded before any configuration-based builder is
			// created.
			Objects.requireNonNull(AutoUpgMain.settings);
			// For example, a work directory "/logs" and a SQL directory "sql" give "/logs" +
			// DIR_SEP + "sql".
			this.envPath = String.join(Constants.DIR_SEP, this.workDir, AutoUpgMain.settings.getSqlFileDir());
		}

		/**
		 * There is no configuration, so build skips custom entries and ORACLE_UNQNAME, and
		 * SelectDB is fixed to SOURCE.
		 */
		public ExecutionEnvBuilder(String oracleHome) {
			this.upgcfg = null;
			this.oracleHome = oracleHome;
			this.workDir = getDefaultWorkingDir(null);
			this.envPath = this.workDir;
			this.selectDB = SelectDB.SOURCE;
		}

		public ExecutionEnvBuilder oracleSid(String oracleSid) {
			this.oracleSid = oracleSid;
			return this;
		}

		public ExecutionEnvBuilder oracleBase(String oracleBase) {
			this.oracleBase = oracleBase;
			return this;
		}

		public ExecutionEnvBuilder tnsAdmin(String tnsAdmin) {
			this.tnsAdmin = tnsAdmin;
			return this;
		}

		public ExecutionEnvBuilder ldapAdmin(String ldapAdmin) {
			this.ldapAdmin = ldapAdmin;
			return this;
		}

		public ExecutionEnvBuilder setWorkDir(String workDir) {
			this.workDir = workDir;
			return this;
		}

		public ExecutionEnvBuilder setEnvPath(String envPath) {
			this.envPath = envPath;
			return this;
		}

		public ExecutionEnv build() {
			if (this.upgcfg != null) {
				return new ExecutionEnv(upgcfg, this);
			} else {
				return new ExecutionEnv(this);
			}
		}

		/**
		 * Returns the absolute log directory from the configuration, creating it when it is not
		 * already a directory.
		 */
		private String getDefaultWorkingDir(UpgradeConfig upgcfg) {
			if (upgcfg == null) {
				return Constants.TMP_DIR;
			}
			File workDir = new File(upgcfg.getLogDir());
			if (!workDir.isDirectory()) {
				if (!workDir.mkdirs()) {
					throw new IllegalStateException(Language.getInstance().txt("EE_MSG_1"));
				}
			}
			return workDir.getAbsolutePath();
		}
	}

	/**
	 * Group 1 is the variable name. Group 2 is the value: word characters plus the extra path
	 * characters for the platform, which on Windows include backslash, ';' and ':'.
	 */
	private static Pattern getVariablePattern() {
		String extraChars = Constants.IS_WINDOWS ? "|\\\\|;|:" : "|/|:";
		return Pattern.compile("(\\w+)=([\\w" + extraChars + "]*)");
	}

	/**
	 * Matches a whole string of one or more NAME=value pairs with an optional comma between them.
	 * "A=1,B=/x" matches on Unix, while "A=1 B=2" fails because of the space.
	 */
	public static Pattern getParameterPattern() {
		String varPatternStr = getVariablePattern().toString();
		String variableDelimiter = ",?";
		return Pattern.compile("^" + varPatternStr + "(" + variableDelimiter + varPatternStr + ")*$");
	}

	/**
	 * Lists every entry, including "N/A" values that addEnvToProcess removes.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : envMap.entrySet()) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append("("+e.getKey()+"="+e.getValue()+")");
		}
		return sb.toString();
	}

}
