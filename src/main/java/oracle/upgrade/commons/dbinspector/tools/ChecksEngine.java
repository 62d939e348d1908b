/*
 * Builds one SQL runner for its stage, from the source home for pre stages and the target home
 * otherwise, and lends it, the settings and the logger to every check it creates. loadChecks lists
 * the class files of the checks package from folders or jars. It makes each concrete Check through
 * its public ChecksEngine constructor and keeps those matching the stage and source version,
 * sorted by class name. containersOf gives each check's containers, run runs one check in one
 * container into a CheckResult, and fix runs its fixup. val, unzipResourceToTemp and getFilesBase
 * serve the checks themselves.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Finds the checks of the checks package, tells which apply, and runs them against the
 * database: through the source home before the upgrade, the target home after it.
 */
public final class ChecksEngine {

    static final String CHECKS_PACKAGE = "oracle.upgrade.commons.dbinspector.checks";
    private static final String FIXUPS_FOLDER = "/oracle/upgrade/commons/dbinspector/fixups/";

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final Stage stage;
    private final String filesBase;
    private final ExecuteSql sql;

    public ChecksEngine(UpgradeConfig uc, UpgLogger logger, Stage stage, String filesBase) {
        this.uc = uc;
        this.logger = logger;
        this.stage = stage;
        this.filesBase = filesBase;
        // The runner is fixed here, so one engine never mixes the source and target homes.
        this.sql = stage.isPre() ? ExecuteSql.execFromSource(logger, uc) : ExecuteSql.execFromTarget(logger, uc);
    }

    UpgradeConfig getUc() {
        return uc;
    }

    UpgLogger getLogger() {
        return logger;
    }

    ExecuteSql getSql() {
        return sql;
    }

    /** The folder the checks write their own files in. */
    public String getFilesBase() {
        return filesBase;
    }

    /** The classpath folder of the scripts the fixups ship with. */
    public String getFixUpsFolder() {
        return FIXUPS_FOLDER;
    }

    /**
     * A value the checks compare with: DB_VERSION_4_DOTS is the source version with four dots,
     * C_ORACLE_VERSION_REPORT the target version, C_LTZ_CONTENT_VER the latest time zone file
     * version of the target home (oracore/zoneinfo/timezlrg_N.dat); the other C_ values are the
     * release constants of the target version.
     */
    public String val(String key) {
        switch (key) {
            case "DB_VERSION_4_DOTS":
                return Utilities.convert_version_to_n_dots(uc.getSourceVersion(), 4);
            case "C_ORACLE_VERSION_REPORT":
                return uc.getTargetVersion();
            case "C_LTZ_CONTENT_VER":
                return latestTimeZoneVersion();
            default:
                break;
        }
        // Other keys go to the target version's release constants, made again on each call; an
        // unknown key throws with the key as its message.
        Object value = new ReleaseConstants(uc.getTargetVersion()).getReleaseConstants().get(key);
        if (value == null) {
            throw new IllegalArgumentException(key);
        }
        return value.toString();
    }

    private String latestTimeZoneVersion() {
        Path zoneinfo = Paths.get(uc.getTargetHome(), "oracore", "zoneinfo");
        int latest = -1;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(zoneinfo, "timezlrg_*.dat")) {
            for (Path f : files) {
                // Only the digits of the name remain: timezlrg_32.dat gives 32, and with files 31
                // and 35 the result is 35.
                String n = f.getFileName().toString().replaceAll("\\D", "");
                latest = n.isEmpty() ? latest : Math.max(latest, Integer.parseInt(n));
            }
        } catch (IOException e) {
            // A missing or unreadable folder fails here.
            throw new IllegalStateException(lang.entxt("CHK_NO_TZ_FILES", zoneinfo), e);
        }
        // Also fails when no file matched or none had digits.
        if (latest < 0) {
            throw new IllegalStateException(lang.entxt("CHK_NO_TZ_FILES", zoneinfo));
        }
        return String.valueOf(latest);
    }

    /**
     * Copies a resource of the classpath into the files base and gives the copy's path.
     */
    public String unzipResourceToTemp(String resource) {
        // The copy goes to filesBase/fixups under the resource's file name, so same-named
        // resources from different folders replace each other.
        Path target = Paths.get(filesBase, "fixups", Paths.get(resource).getFileName().toString());
        // A resource path starting with '/' is read from the classpath root, as with
        // getFixUpsFolder() plus a name.
        try (InputStream in = ChecksEngine.class.getResourceAsStream(resource)) {
            if (in == null) {
                // getResourceAsStream gives null for a missing resource. This exception is not an
                // IOException, so it leaves without passing through the catch below.
                throw new IllegalStateException(lang.entxt("CHK_NO_RESOURCE", resource));
            }
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException(lang.entxt("CHK_NO_RESOURCE", resource), e);
        }
        return target.toString();
    }

    /**
     * Every check of the checks package that applies to this stage and the source version,
     * by name.
     */
    public List<Check> loadChecks() {
        List<Check> checks = new ArrayList<>();
        // The names come sorted, so checks load, and later run, in alphabetical order of class
        // name.
        for (String name : checkClassNames()) {
            try {
                Class<?> c = Class.forName(CHECKS_PACKAGE + "." + name);
                // Interfaces count as abstract and are skipped, as are classes that are not
                // checks.
                if (!Check.class.isAssignableFrom(c) || Modifier.isAbstract(c.getModifiers())) {
                    continue;
                }
                // Only a public constructor taking a ChecksEngine is found; a missing one, or an
                // exception thrown inside it, is logged and that class skipped.
                Check check = (Check) c.getConstructor(ChecksEngine.class).newInstance(this);
                if (applies(check)) {
                    checks.add(check);
                }
            } catch (ReflectiveOperationException e) {
                logger.warn(lang.entxt("CHK_LOAD_FAILED", name), e);
            }
        }
        return checks;
    }

    boolean applies(Check check) {
        String version = uc.getSourceVersion();
        // Example: with minIncVersion NONE and maxExcVersion "19", a check of this stage applies
        // only while cmpVersions ranks the source version below 19.
        return check.stage == stage
                && (isNone(check.minIncVersion) || Utilities.cmpVersions(version, check.minIncVersion) >= 0)
                && (isNone(check.maxExcVersion) || Utilities.cmpVersions(version, check.maxExcVersion) < 0);
    }

    private static boolean isNone(String version) {
        return version == null || version.equals(Constants.NONE);
    }

    /** CDB$ROOT and the PDBs of a CDB for a PDB-compatible check, CDB$ROOT alone otherwise. */
    public List<String> containersOf(Check check) {
        List<String> containers = new ArrayList<>();
        // A non-CDB has one container, named by its SID, whatever PDBCompatible says.
        if (!uc.isCdb()) {
            containers.add(uc.getSID());
            return containers;
        }
        containers.add("CDB$ROOT");
        if (check.PDBCompatible) {
            // Example: a CDB with PDB1 and PDB2 gives CDB$ROOT, PDB1 and PDB2 for a PDB-compatible
            // check.
            containers.addAll(uc.getPdbNamesList());
        }
        return containers;
    }

    /**
     * Runs a check in a container. A check that fails to run counts as not passed, with the
     * cause as its message.
     */
    public CheckResult run(Check check, String container) {
        String oh = stage.isPre() ? uc.getSourceHome() : uc.getTargetHome();
        boolean passed;
        String message;
        try {
            String result = check.checkCode(oh, container).getResult();
            passed = Action.SUCCESS.equals(result);
            // The result's parts become the message arguments: a result "A#3" fills the
            // CHECK_<NAME> text with A and 3.
            message = passed ? "" : lang.txt("CHECK_" + check.getName().toUpperCase(), (Object[]) result.split("#"));
        } catch (Exception e) {
            logger.error(lang.entxt("CHK_RUN_FAILED", check.getName(), container, e.getMessage()), e);
            passed = false;
            message = lang.txt("CHK_RUN_FAILED", check.getName(), container, e.getMessage());
        }
        logger.info(lang.entxt("CHK_RESULT", check.getName(), container, passed));
        return new CheckResult(check.getName(), container, stage, String.valueOf(check.severity), passed,
                check.fixable, message);
    }

    /**
     * Runs the fixup of a check in a container, in the home the checks of this stage run in.
     */
    public Action fix(Check check, String container) throws Exception {
        String oh = stage.isPre() ? uc.getSourceHome() : uc.getTargetHome();
        // run is always true here; exceptions reach the caller, where executeFixups records them.
        return check.fixUpCode(oh, container, true);
    }

    /** The simple names of the classes in the checks package, from a folder or a jar. */
    private static TreeSet<String> checkClassNames() {
        TreeSet<String> names = new TreeSet<>();
        String path = CHECKS_PACKAGE.replace('.', '/');
        try {
            // The package may be found in several folders and jars; the TreeSet merges their names
            // without duplicates.
            Enumeration<URL> urls = ChecksEngine.class.getClassLoader().getResources(path);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if (url.getProtocol().equals("jar")) {
                    // A jar URL's path looks like file:/x/a.jar!/oracle/..., and the part between
                    // file: and '!' is the jar's path.
                    String jar = url.getPath().substring("file:".length(), url.getPath().indexOf('!'));
                    // Going through a file URL and toURI turns escapes such as %20 back into
                    // characters.
                    try (JarFile jarFile = new JarFile(Paths.get(new URL("file:" + jar).toURI()).toFile())) {
                        for (Enumeration<JarEntry> e = jarFile.entries(); e.hasMoreElements();) {
                            addClassName(names, e.nextElement().getName(), path + "/");
                        }
                    }
                } else {
                    // listFiles gives null when the URL is not a listable folder, which is treated
                    // as empty.
                    File[] files = new File(url.toURI()).listFiles();
                    for (File f : files == null ? new File[0] : files) {
                        addClassName(names, path + "/" + f.getName(), path + "/");
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            // Failing to list the package becomes unchecked, so it reaches callers of loadChecks.
            throw new IllegalStateException(e);
        }
        return names;
    }

    private static void addClassName(TreeSet<String> names, String entry, String prefix) {
        // An entry outside the package gives an empty rest and is skipped.
        String rest = entry.startsWith(prefix) ? entry.substring(prefix.length()) : "";
        // Only classes directly in the package count: checks/Foo.class gives Foo, while
        // checks/sub/Bar.class and Foo$1.class are skipped.
        if (rest.endsWith(".class") && !rest.contains("/") && !rest.contains("$")) {
            names.add(rest.substring(0, rest.length() - ".class".length()));
        }
    }
}
