/*
 * Reads the whole checklist file at once and skips blank and '#' lines. Each other line goes
 * through FxEntry.parse, and only entries of the checks stage the fixups belong to are kept,
 * grouped by container in file order. The result has the shape that executeFixups and the fixup
 * form of executeChecks take.
 */
package oracle.upgrade.commons.dbinspector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Reads a checklist (see FxEntry for the line) into the fixup entries of each container.
 */
public final class FixupParser {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final UpgradeConfig uc;
    private final DeployMode mode;

    public FixupParser(UpgLogger logger, UpgradeConfig uc, DeployMode mode) {
        this.logger = logger;
        this.uc = uc;
        this.mode = mode;
    }

    /**
     * The entries of the checklist whose checks belong to the checks stage of the given stage
     * (PRECHECKS for PREFIXUPS, POSTCHECKS for POSTFIXUPS), by container in file order. Blank
     * lines and lines starting with '#' are skipped.
     *
     * @param checklistDir the directory the checklist is in
     * @param strict true to refuse a malformed line (the one caller passes true; nothing asks to skip one)
     */
    public Map<String, List<FxEntry>> parse(Stage stage, String checklistFile, String checklistDir, boolean strict)
            throws IOException {
        // Any other stage is used as is.
        Stage checksStage = stage == Stage.PREFIXUPS ? Stage.PRECHECKS
                : stage == Stage.POSTFIXUPS ? Stage.POSTCHECKS : stage;
        logger.info(lang.entxt("FXP_PARSING", checklistFile, checklistDir, uc.getSID(), mode));
        Map<String, List<FxEntry>> entries = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Paths.get(checklistFile))) {
            // Lines are trimmed only for this test; FxEntry.parse trims each field of a parsed
            // line.
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            FxEntry entry;
            try {
                entry = FxEntry.parse(line);
            } catch (IllegalArgumentException e) {
                // Any bad line stops the whole parse, with the file and line in the message and
                // the parse error kept as the cause.
                throw new IllegalArgumentException(lang.txt("FXP_BAD_LINE", checklistFile, line), e);
            }
            // Entries of other stages are dropped without notice.
            if (entry.getStage() == checksStage) {
                // Container keys are kept exactly as written, so CDB$ROOT and cdb$root would form
                // two groups.
                entries.computeIfAbsent(entry.getContainer(), k -> new ArrayList<>()).add(entry);
            }
        }
        return entries;
    }
}
