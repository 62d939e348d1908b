/*
 * Builds a text parameter file from a running database's parameters. spfileContent runs one query
 * in CDB$ROOT that joins v$parameter2 with v$spparameter, processRows turns each delimited row
 * into instance-qualified name/value entries, and summary hashes those entries. createPFile writes
 * the file only when none is readable at the configured path, then appends a signature line
 * carrying the content hash and a build hash. The factories pick the target or source connection.
 * The mock instance has neither a connection nor a path, so only processRows and summary can run
 * on it.
 */
package oracle.upgrade.commons.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.collect.MultimapLinkedList;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * PFileReplicator is responsible to create a pfile based the contents
 * of a spfile
 */
public class PFileReplicator {
	
	private final Language lang;
	private final UpgLogger logger;
	private final ExecuteSql sql;
	private final String pFileLocation;	
	private final Pattern commaSeparatedValues;		

	private final List<String> parametersWhoseValueCanContainCommas;
	private final String queryDelimiter;
	private final Pattern  parametersThatShouldBeIgnored;   

	/**
	 * sql stays null when either the logger or the config is null. The write check on the parent
	 * directory only logs an error, and construction still succeeds.
	 */
	private PFileReplicator(UpgradeConfig uc, UpgLogger logger, String pFileLocation, boolean upgMode) {
		lang = Language.getInstance();
		// Matches at least one character, then one or more groups of a comma followed by at least
		// one character: "a,b" matches, while "ab" and ",b" do not.
		commaSeparatedValues = Pattern.compile("([\\w\\W]+)(,[\\w\\W]+)+");
		// Regexes for names whose whole value is quoted as one string. formatValue anchors each
		// with ^ and $ and matches it ignoring case, so log_archive_dest_2 qualifies.
		parametersWhoseValueCanContainCommas = Arrays.asList("event", "_trace_events", "log_archive_dest_\\d+");
		// Must equal the separator concatenated in the spfileContent query, because processRows
		// splits each row on it.
		queryDelimiter = ":_:";
		// Names matched in full, ignoring case: any name containing instance_mode or spfile, or
		// exactly IFILE. processRows drops these.
		parametersThatShouldBeIgnored = Pattern.compile(".*instance_mode.*|IFILE|.*spfile.*", Pattern.CASE_INSENSITIVE);         
		this.logger = logger;
		this.pFileLocation = pFileLocation;
		if (logger != null && uc != null) {
			if (upgMode) {
				this.sql = ExecuteSql.execFromTarget(logger, uc);
			} else {
				this.sql = ExecuteSql.execFromSource(logger, uc);
			}
			File file = new File(pFileLocation);
			if (!file.getAbsoluteFile().getParentFile().canWrite()) {
				logger.error(lang.entxt("PFR_WRITE_ERROR", file.getAbsolutePath()), 
				             lang.txt( "PFR_WRITE_ERROR", file.getAbsolutePath()));
			}
		} else {
			this.sql = null;
		}

	}
	
	public static PFileReplicator newInstanceUpgMode(UpgradeConfig uc, UpgLogger logger, String pFileLocation) {
		return new PFileReplicator(uc,logger,pFileLocation, true);
	}
	
	public static PFileReplicator newInstance(UpgradeConfig uc, UpgLogger logger, String pFileLocation) {
		return new PFileReplicator(uc,logger,pFileLocation, false);
	}	
	
	public static PFileReplicator newMockInstance(UpgLogger logger) {
		return new PFileReplicator(null,logger,null,false);
	}		
	
	/**
	 * A readable file at the path is reused, not overwritten. The path is returned in every case,
	 * even when building failed, because createPFileFromScratch only logs its errors.
	 */
	public String createPFile() {
		logger.info(lang.entxt("PFR_START_COPY"));                
		if (!new File(pFileLocation).canRead()) {
			createPFileFromScratch();
		} else {
			logger.info(lang.entxt("PFR_PFILE_EXISTS", pFileLocation));
		}
		return pFileLocation;
	}
	
	private void createPFileFromScratch(){
		try {		
			logger.info(lang.entxt("PFR_CREATING_FROM", "memory"));
			createPfileFromQuery();
			logger.info(lang.entxt("PFR_SIGNING_PFILE",pFileLocation));
		} catch (SQLException e) {
			logger.error(lang.entxt("PFR_UNABLE_TO_CREATE_PFILE"), e, lang.txt("PFR_UNABLE_TO_CREATE_PFILE"));
		} catch (IOException e) {
			logger.error(lang.entxt("IOEXCEPTION_ERROR"), e, lang.txt("IOEXCEPTION_ERROR"));
		}
	
	}
	
	public Multimap<String, String> spfileContent() throws SQLException {
		// Each row carries six delimiter-ended fields: name, spfile value, isspecified (NOSPF
		// without an spfile entry), current value, sid (NULL when absent) and type. Carriage
		// returns are removed and line feeds become spaces, so each parameter stays on one line.
		// Only non-default or spfile-specified parameters are kept, ordered by name and ordinal.
		return processRows(sql.quickSQL("CDB$ROOT", 
				String.join(System.lineSeparator(),
				"with myTmp as (select instance_name from sys.gv$instance)",
				"select vp.name || ':_:' ||",
				"replace(replace(nvl(vsp.value,''), chr(13), ''), chr(10), ' ') || ':_:' ||",
				"nvl(vsp.isspecified,'NOSPF') || ':_:' ||",
				"replace(replace(vp.value, chr(13), ''), chr(10), ' ') || ':_:' ||",
				"nvl(vsp.sid,'NULL') || ':_:' ||",
				"vp.type || ':_:' pfile",
				"from sys.v$parameter2 vp left outer join sys.v$spparameter vsp ",
				"on vp.name=vsp.name and (vsp.sid='*' or vsp.sid in (select instance_name from myTmp)) and vp.ordinal=vsp.ordinal",
				"where vp.isdefault = 'FALSE' or nvl(vsp.isspecified,'NOSPF')='TRUE' ",
				"order by vp.name,vp.ordinal;")						   		
		, false));
	}
	
	public String  summary(Multimap<String, String> content) {		
		logger.info(lang.entxt("PFR_M1"));	
		StringBuilder sb = new StringBuilder();		
		// Each key is followed directly by its values joined with the delimiter, so the hash
		// depends on keys, values and their order.
		content.createAsMap().forEach((k,v) -> sb.append(k).append(String.join(":_:",v)));	
    try{
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(sb.toString().getBytes());
    	byte[] digest = md.digest();		  	
    	// The 16-byte digest becomes 32 hex characters.
    	String myHash = DatatypeConverter.printHexBinary(digest).toUpperCase();	  	  	
			logger.info(lang.entxt("PFR_M2", myHash));
	    return myHash;
    }  
		catch(NoSuchAlgorithmException e) {
			logger.error(e.getMessage(), e);  
			// Rethrown unchecked, so callers of summary do not have to handle it.
			throw new IllegalStateException(e.getMessage());
		}
	}		
	
	private void createPfileFromQuery() throws IOException, SQLException {		
		// get spfile parameters
		Multimap<String, String> spFileParameters = spfileContent();   
	  // The hash comes from the same entries that are written below, so the signature describes
	  // the written lines.
	  String  contentHash = summary(spFileParameters);		
	
		File file = new File(pFileLocation);
		// createNewFile returns false when the file already exists, so an existing file is never
		// truncated here.
		if (!file.createNewFile()) {
			throw new IOException("Cannot create " + pFileLocation);
		}
		// write parameters in the new file
		try (FileWriter fw = new FileWriter(file);
		     BufferedWriter bw = new BufferedWriter(fw)) {			    	    
			bw.write("# autoupgrade pfile " + new Date().toString() + System.lineSeparator());			
            for (String paramName : spFileParameters.keySet()) {
                // A key with several values, such as a parameter with several ordinals, yields one
                // name=value line per value.
                for (String paramValue : spFileParameters.values(paramName)) {
                	bw.write(paramName + "=" + paramValue);
				    bw.newLine();
				    bw.flush();					  	  
                }
            }
		}	
		// The signature is appended after the writers close, by reopening the file in append mode.
		addSignatureToFile(pFileLocation, contentHash);			
	}
	
	public Multimap<String, String> processRows(List<String> rawRows) {
		Multimap<String, String> output = MultimapLinkedList.create();
		for (String row : rawRows) {
			// split drops the trailing empty piece left by the final delimiter, so a complete row
			// gives exactly six parts.
			String[] part = row.split(queryDelimiter);
			if (part.length != 6) {				
				logger.info(lang.entxt("PFR_IGNORING_PARAMETER", part[0]));
				continue;
			}
			//if type = 3 or 6 it is a number
			String type = part[5];
			// Unquoted values keep their raw text. Quoted current values pass through formatValue,
			// which may turn them into a quoted list.
			boolean quoteValue = !(type.equals("3") || type.equals("6")); 
			String pName = part[0], spValue, pValue, isSpecified = part[2],
					instance = (part[4].equals("NULL")) ? "" : part[4];
			if (quoteValue) {					
				spValue = "'" + part[1].trim() + "'";
			    pValue = formatValue(part[0], part[3]);										
			} else {
				spValue = part[1].trim();
				pValue = part[3];	
			}
			Matcher matcher = parametersThatShouldBeIgnored.matcher(pName);
			if (matcher.matches()) {					
				logger.info(lang.entxt("PFR_IGNORING_PARAMETER", pName));
				continue;
			}
			// The check uses the current value even when the spfile value is the one kept, so a
			// parameter whose current value is empty is dropped either way.
			if (pValue.replace("'","").trim().length() == 0) {				
				logger.info(lang.entxt("PFR_IGNORING_PARAMETER", pName));
				continue;
			}
			String paramName;
			// Example: the row processes:_:300:_:TRUE:_:300:_:*:_:3:_: gives key *.processes with
			// the unquoted spfile value 300. With sid NULL and isspecified NOSPF, the key is plain
			// processes and the current value is used.
			if (!instance.equals("")) {
				paramName = instance + "." + pName;
			} else {
				paramName = pName;
			}
			if (isSpecified.equalsIgnoreCase("TRUE")) {
				output.put(paramName, spValue);
			} else {
				output.put(paramName, pValue);
			}			
		}	
		return output;
	}	
	
	/**
	 * Example: for a name outside the list, the value "a, b" becomes 'a','b'. For event, the same
	 * value becomes 'a, b' as one string.
	 */
	private String formatValue(String pName, String input) {
		Matcher commaSeparatedMatcher = commaSeparatedValues.matcher(input);
		StringBuilder sb = new StringBuilder();
		boolean commaParameter = false;
		for (String expresion : parametersWhoseValueCanContainCommas) {
			String regex = "^" + expresion + "$";
			Matcher commaParamMatcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(pName);
			if (commaParamMatcher.matches()) {
				commaParameter = true;
				break;
			}
		}
		if (commaParameter) {
			sb.append("'").append(input).append("'");	
		} else {			
			if (commaSeparatedMatcher.find()) {
				String values[] = input.split(",");
				for (String value : values) {
					sb.append("'").append(value.trim()).append("',");
				}
				// Removes the comma appended after the last element.
				sb.deleteCharAt(sb.length() - 1);
			}  else {
				sb.append("'").append(input).append("'");		
			}	
		}			
		return sb.toString();
	}
	
	private void addSignatureToFile(String sourcePFile, String contentHash) throws IOException {
		File file = new File(sourcePFile);
		
		// getBundle throws MissingResourceException when the bundle is absent. A bundle without
		// build.hash gives an empty hash field.
		ResourceBundle buildInfo = ResourceBundle.getBundle("resources.common.build_info");
		String buildHash = buildInfo.containsKey("build.hash")?buildInfo.getString("build.hash"):"";		
		
		// A local timestamp to the second, placed in the signature alongside the build and content
		// hashes.
		String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String dbuiMark = "# DBUpgradeInspector["+date+"] hash["+buildHash+"] content["+contentHash+"]" + Constants.NEW_LINE;
		try (
		    Writer output = new BufferedWriter(new FileWriter(file, true));) {
			output.append(dbuiMark);
		}
	}
}
