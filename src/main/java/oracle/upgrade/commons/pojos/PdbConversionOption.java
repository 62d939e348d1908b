package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeConfigDBValidator;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * This class represents the "target_pdb_copy_option" of an Upgrade
 * Configuration Object.
 */
public class PdbConversionOption implements Serializable{

	private static final long serialVersionUID = -3652320469994592670L;
	
	private static final Language lang = Language.getInstance();
	private static final Pattern pdbCopyOptionPattern;
	private static final String NONE = "NONE";
	private final BaseOption baseOption;
	private final String fileNameConvert;

	public static enum BaseOption {
		COPY, MOVE, NOCOPY;
	}

	static {
		// Group 1 is either NONE or the parenthesized list of quoted pairs. Both
		// "file_name_convert=NONE" and "file_name_convert=('/a','/b')" match.
		String pdbCopyRegex = "^\\s*file_name_convert\\s*=\\s*(NONE"; // the value can be the keyword NONE...
		pdbCopyRegex += "|"; // or a parenthesis containing the FILE_NAME_CONVERT argument of the CREATE PLUGGABLE DATABASE
		pdbCopyRegex += "\\("; // open parenthesis
		// The lookaheads make each pair end right before either another quoted string or the
		// closing parenthesis, so "('/a','/b',)" does not match.
		pdbCopyRegex += "(\\s*'[^']+'\\s*,\\s*'[^']+'\\s*((,\\s*(?='))|(\\s*(?=\\))))" ; // a string followed by a comma, and then a string, followed by either a comma or a closing parenthesis (whitespace allowed)
		pdbCopyRegex += ")+\\))"; // repeat the previous group one or more times, and then there must be a closing parenthesis
		pdbCopyRegex += "\\s*$"; // be the end of the line
		pdbCopyOptionPattern = Pattern.compile(pdbCopyRegex, Pattern.CASE_INSENSITIVE);		
	}

	/**
	 * The factories here create only NOCOPY and COPY.
	 */
	private PdbConversionOption(BaseOption baseOption, String fileNameConvert) {
		this.baseOption = baseOption;
		this.fileNameConvert = fileNameConvert;
	}

    public String getFileNameConvert() {
        return fileNameConvert;
    }

    /**
	 * Process an empty configuration file
	 * @return a NOCOPY instance of PdbConversionOption.
	 */
	public static PdbConversionOption createNoCopyInstanceForEmptyConfigFile() {
		// "N/A" is the marker for no file_name_convert, and validate accepts NOCOPY only with it.
		return new PdbConversionOption(BaseOption.NOCOPY, "N/A");
	}

	/**
	 * 
	 * @param userConfigParam
	 * @return a COPY instance of PdbConversionOption
	 * @throws IllegalArgumentException if the <code>userConfigParam</code> is
	 *             <code>null</code> or "N/A"
	 */
	public static PdbConversionOption createCopyInstanceForConfigFile(String userConfigParam) {
		// "N/A" is rejected because it is reserved for the NOCOPY marker.
		if (userConfigParam == null || userConfigParam.equals("N/A")) {
			throw new IllegalArgumentException("");
		}
		return new PdbConversionOption(BaseOption.COPY, userConfigParam);
	}

	/**
	 * A NOCOPY with any value other than "N/A" falls through and fails, since only COPY can pass.
	 * The logger is used only when logFailure is true and the check fails.
	 */
	public boolean validate(UpgLogger logger, boolean logFailure) {
		if (baseOption == BaseOption.NOCOPY && fileNameConvert.equals("N/A")) {
			return true;
		} else if (baseOption == BaseOption.MOVE) { // MOVE is not supported
			return false;
		}
		
		Matcher pdbCopyOptionMatcher = pdbCopyOptionPattern.matcher(fileNameConvert);
		// Although find is used, the pattern is anchored at both ends, so the whole value must
		// match.
		boolean pdbCopyOptionOK = (baseOption == BaseOption.COPY && pdbCopyOptionMatcher.find());
		if (!pdbCopyOptionOK && logFailure) {
			logger.error(lang.entxt("INVALID_VALUE",
			                                     ConfigParameters.targetPdbCopyOption.getName(),
			                                     fileNameConvert),
			             lang.txt("INVALID_VALUE",
			                                             ConfigParameters.targetPdbCopyOption.getName(),
			                                             fileNameConvert));
		}
		return pdbCopyOptionOK;
	}
	
	/**
	 * This method checks that the <code>target_pdb_copy_option</code> values
	 * is consistent with the values of the target (the CDB that hosts the PDB
	 * to be converted).
	 * 
	 * If the <code>baseOption</code> is <code>copy</code> and the
	 * file_name_convert value is <code>NONE</code>, at least one of two
	 * parameters of the target must be set: <code>db_create_file_dest</code>
	 * or <code>pdb_file_name_convert</code>.
	 * 
	 * @param targetCDB a representation of the target CDB container
	 * @param logger the logger used to report an invalid value
	 * @return <code>true</code> if the copy option is valid according to the
	 *         target CDB, <code>false</code> otherwise.
	 */
	public boolean validateTargetCDB(UpgradeConfigDBValidator targetCDB, UpgLogger logger) {
		// Only a COPY whose value is NONE is checked against the target. Every other case returns
		// true.
		if (baseOption == BaseOption.NOCOPY || baseOption == BaseOption.MOVE) {
			return true;
		}
		Matcher pdbCopyOptionMatcher = pdbCopyOptionPattern.matcher(fileNameConvert);
		boolean noneOption = false;
		if (pdbCopyOptionMatcher.find()) {
			String pdbConvertClauseValue = pdbCopyOptionMatcher.group(1);
			noneOption = pdbConvertClauseValue.equalsIgnoreCase(NONE);
		}
		if (!noneOption) {
			// if the pdb convert clause value is not NONE... skip the validation
			return true;
		} else {
			Optional<String> dbCreateFileDest = targetCDB.getParameterValue("DB_CREATE_FILE_DEST");
			Optional<String> pdbFileNameConvert = targetCDB.getParameterValue("PDB_FILE_NAME_CONVERT");
			// Either target parameter being present is enough.
			boolean targetParametersOK = dbCreateFileDest.isPresent() || pdbFileNameConvert.isPresent();
			if (!targetParametersOK) {
				logger.error(lang.entxt("INVALID_VALUE",
	                                    ConfigParameters.targetPdbCopyOption.getName(),
	                                    fileNameConvert),
                    	     lang.txt("INVALID_VALUE",
	                                 ConfigParameters.targetPdbCopyOption.getName(),
	                                 fileNameConvert));
			}
			return targetParametersOK;
		}
	}

	/**
	 * This method returns an SQL expression that can be included in a
	 * <i>create pluggable database ... from ...</i> statement, according to the
	 * value of the <code>target_pdb_copy_option</code> configuration parameter.
	 * 
	 * @return <code>NOCOPY</code>, <code>COPY</code> followed by the
	 *         file_name_convert value, or an empty string otherwise
	 */
	public String getCopyNoCopyExpression() {
		if (baseOption == BaseOption.NOCOPY) {
			return baseOption.name();
		} else if (baseOption == BaseOption.COPY) {
			// fileNameConvert holds the full user text, giving "COPY
			// file_name_convert=('/a','/b')".
			return baseOption.name() + " " + fileNameConvert;
		} else {
			return "";
		}
	}

	public BaseOption getBaseOption() {
		return baseOption;
	}
	
	@Override
	public String toString() {
		return getCopyNoCopyExpression();
	}

}
