package oracle.upgrade.commons.errors;

import java.util.regex.Pattern;

/**
 * The kinds of lines searched for in SQL*Plus output and in log files. Each pattern is used with
 * find(); SQL_ERRORS is also used with matches() on whole lines, so it spans the whole line.
 */
public enum ErrConstants {
	/** An error line of the database or its tools, e.g. "ORA-00942: table or view does not exist". */
	SQL_ERRORS(".*\\b(ORA|PLS|SP2|TNS|LRM)-\\d{4,5}:.*"),
	/** Errors after which nothing more can run: the instance is down or the session is lost. */
	STOP_ERRORS("\\bORA-(01012|01017|01034|01092|03113|03114|12560):"),
	/** Errors that only say the wanted state is already there: the PDB is already closed or open. */
	IGNORE_ERRORS("\\bORA-(65019|65020):"),
	/** Warnings of SQL*Plus, e.g. "Warning: Procedure created with compilation errors." */
	WARNINGS("^\\s*Warning:");

	private final Pattern regex;

	ErrConstants(String regex) {
		this.regex = Pattern.compile(regex);
	}

	public Pattern getRegex() {
		return regex;
	}
}
