/*
 * Collects files under a list of target paths and packs them into one ZIP archive while printing
 * progress. generateZip drops target paths that do not exist and walks each remaining one with
 * analyzePath. That walk recurses through directories and records each accepted file's absolute
 * path and size in the shared targets, filesSz and logsSzBytes fields. createZip then reads those
 * fields in walk order and writes one entry per file, named by cleanPath. The walk has to finish
 * first, because its byte total is the denominator of the progress percentage.
 */
package oracle.upgrade.autoupgrade.utils.collector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.ux.ProgressBar;
import oracle.upgrade.commons.lang.Language;

public class TracesPredator
{
	private final Language lang = Language.getInstance();
	private boolean verbosity;
	private List<String>  targetsPath;
	/**
	 * Absolute paths of accepted files in walk order; nothing removes duplicates, so a file
	 * reached from two overlapping targets appears twice.
	 */
	private List<String>  targets   = new ArrayList<>();
    private String        outputFile;
    /**
     * Current recursion depth, reset to 1 for each target; analyzePath turns it into the
     * indentation of the verbose listing.
     */
    private int           level;
    /**
     * Sum of the sizes of all accepted files, built during the walk and used by createZip as the
     * progress denominator.
     */
    private long          logsSzBytes = 0;
    /**
     * Running byte count in createZip, increased before each file's contents are written.
     */
    private long          procdLogsSzBytes = 0;
    private Map<String,Long>filesSz = new HashMap<>();
    /**
     * Null only when the exclusivePath constructor is used, and in that case analyzePath takes
     * every file.
     */
    private Pattern       allowedExtensions;
    private Set<String>   exclusivePath;

    public TracesPredator(List<String> targetsPath, String outputFile, boolean verbosity)
	{
       	this.targetsPath = targetsPath;
       	this.outputFile = outputFile;
    	this.verbosity = verbosity;
        // A file is allowed when its name ends in one of these extensions.
        this.allowedExtensions = Pattern
                .compile(".*\\.(log|cfg|json|xml|ora|success|failure|results|trc|rpt|lst|sql|err|html)$");

    }

    /**
     * allowedFiles is a whole regular expression, not an extension list, and it is compiled here,
     * so a malformed one throws PatternSyntaxException at construction; isFileAllowed uses find,
     * so an unanchored expression passes any name containing a match.
     */
    public TracesPredator(List<String> targetsPath, String outputFile, boolean verbosity, String allowedFiles)
	{
       	this.targetsPath = targetsPath;
       	this.outputFile = outputFile;
    	this.verbosity = verbosity;
        this.allowedExtensions = Pattern
                .compile(allowedFiles);
    }

	/**
	 * This constructor sets exclusivePath, which cleanPath uses to shorten entry names.
	 * allowedExtensions stays null here, so every file is taken.
	 */
	public TracesPredator(List<String> targetsPath, String outputFile, boolean verbosity, Set<String> exclusivePath)
	{
       	this.targetsPath = targetsPath;
       	this.outputFile = outputFile;
    	this.verbosity = verbosity;
    	this.exclusivePath = exclusivePath;
	}

    private boolean pathExists(String path)
    {
        return new File(path).exists();
    }

    public void generateZip()
    {
       	// Missing targets are removed from the caller's list through the iterator, so targetsPath
       	// must be a modifiable list; they are reported and get no further processing.
       	for (Iterator<String> pathIterator = targetsPath.iterator(); pathIterator.hasNext();)
       	{
       		String path = pathIterator.next();
       		if (!pathExists(path))
       		{
       			pathIterator.remove();
       			System.out.println(lang.txt("ZIP_INVALID_PATH", path));
       		}
       		else
       		{
       			// Each target starts its listing at one space of indentation.
       			level = 1;
	       		this.analyzePath (new File(path));
       		}
       	}
    	// This is responsible to compress and create the ZIP. 
       	if (!createZip())
       		throw new ConfigurationError(lang.txt("OP_ZIP_ERROR", outputFile));
        System.out.println(lang.txt("ZIP_DONE",outputFile));
    }

    private void analyzePath (File parentNode)
    {
        // listFiles gives null when the node is not a directory, so a target naming a single file
        // becomes a one-element array and goes through the same file test below.
        File[] listOfFiles = parentNode.listFiles();
        if (listOfFiles == null)
        {
            listOfFiles = new File[1];
            listOfFiles[0] = parentNode;
        }
        // A string of level spaces, e.g. level 2 gives two; it is built before the loop, so a
        // subdirectory's own line uses this depth while its children get one more.
        String repeated = new String(new char[this.level]).replace("\0", " "); // indentation of 'level' spaces
        try 
        {
	        for (File file : listOfFiles)
	        {
			    // An entry that is neither an accepted file nor a directory is skipped without any
			    // output.
			    if (file.isFile() && (allowedExtensions == null || isFileAllowed(file.getName())))
			    {
			        if (verbosity)
			        {
			            System.out.println(repeated + file.getName());
			        }
			        logsSzBytes += file.length();
			        // Keyed by absolute path, so a file reached twice keeps one size entry while
			        // targets holds it twice.
			        this.filesSz.put(file.getAbsolutePath(), file.length());
		       		this.targets.add(file.getAbsolutePath());
			    } 
			    else 
			    if (file.isDirectory()) 
			    {
			         // Depth rises around the recursive call and falls after it, so sibling
			         // entries keep the same indentation.
			         level=level+1;
			        if (verbosity)
			        {
			            System.out.println(repeated + "+" + file.getName());
			        }

			       	//list all files below current file.
			        this.analyzePath(new File(file.getParent(), file.getName())); 
			        level=level-1;
			    }
		    }
		}
		catch (NullPointerException e)
			{
				System.err.println ("NullPointerException in " + TracesPredator.class.getName());
				System.err.println ("details: " + e.getMessage());
			}
    }
    /**
     * Returns false only when the outer try fails, such as when the output file cannot be opened;
     * a failure on one input file is printed and the loop moves on.
     */
    private boolean createZip() 
    {
    	System.out.println("Processing: " + this.logsSzBytes + " [bytes] in " + this.targets.size() + " Files ");
        ProgressBar pb = new ProgressBar("Folder successfully compressed\nFile created: "+ this.outputFile, "SPIN");
        int BUF_SIZE = 1024;
        // start progress bar
        pb.start();
        // Create file output stream
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outputFile)))
        {
            // Loop through file paths
            for (String file : targets) 
            {
            	
                procdLogsSzBytes += filesSz.get(file);
                // Floored share of bytes counted so far: with 4000 bytes in total and a first file
                // of 1000 bytes, p is 25.0.
                double p = Math.floor(procdLogsSzBytes/ (double) logsSzBytes *100);
                // Set progress
                pb.setProgress(p);
                if (verbosity)
	            {
                  System.out.println("Adding : " + file);
              }
              // Put new ZipEntry with individual file's path
              String cleanFn = cleanPath(file);

              // An entry name that matches no exclusivePath prefix is the whole absolute path with
              // forward slashes.
              ZipEntry ze = new ZipEntry(cleanFn);// remove prefix not relevant.
              // ZipOutputStream throws ZipException on a duplicate entry name. That target is
              // left out and the loop goes on with the next one.
              try
              {
                  zos.putNextEntry(ze);
              }
              catch (ZipException e)
              {
                  System.err.println(e.getMessage());
                  continue;
              }
              // Create file stream
              try (FileInputStream in = new FileInputStream(file)) 
              {
                  // Read the file stream, and write to zip stream
                  byte[] buffer = new byte[BUF_SIZE];
                  // Each file is copied in BUF_SIZE chunks of 1024 bytes until read returns a
                  // non-positive count.
                  int len;
                  while ((len = in.read(buffer)) > 0) 
                  {
                      zos.write(buffer, 0, len);
                  }

              }
              catch (Exception e)
              {
                System.err.println(e.getMessage());
              }
            }
        } 
        catch (Exception e) {
            System.err.println(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * The first prefix in Set iteration order that occurs in the path decides the name, which
     * starts at that prefix's last component: prefix /u01/logs/job1 and file
     * /u01/logs/job1/a/b.log give 0 + 9 + 1, so job1/a/b.log. Backslashes become forward slashes
     * either way.
     */
    private String cleanPath(String file)
    {
		if (this.exclusivePath != null)
		{
			for (String prefix : this.exclusivePath)
			{
				if (file.contains(prefix))
				{
					String pathWithinZip = file.substring(file.indexOf(prefix) + prefix.lastIndexOf(File.separator) + 1);
					return pathWithinZip.replaceAll("\\\\","/");
				}
			}
		}
		return file.replaceAll("\\\\","/");

    }
    /**
     * Uses find rather than matches; the default pattern is anchored with .* and $, so it acts as
     * a suffix test: alert.log passes and alert.log.1 does not.
     */
    private boolean isFileAllowed(String fileName) 
    {

        Matcher m = allowedExtensions.matcher(fileName);
        return m.find();
    }	

}
