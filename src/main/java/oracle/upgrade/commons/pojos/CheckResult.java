package oracle.upgrade.commons.pojos;

import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The outcome of one check in one container.
 */
public final class CheckResult {

    private final String checkName;
    private final String container;
    private final Stage stage;
    private final String severity;
    private final boolean passed;
    private final boolean fixable;
    private final String message;

    public CheckResult(String checkName, String container, Stage stage, String severity, boolean passed,
            boolean fixable, String message) {
        this.checkName = checkName;
        this.container = container;
        this.stage = stage;
        this.severity = severity;
        this.passed = passed;
        this.fixable = fixable;
        this.message = message;
    }

    public String getCheckName() {
        return checkName;
    }

    public String getContainer() {
        return container;
    }

    public Stage getStage() {
        return stage;
    }

    public String getSeverity() {
        return severity;
    }

    public boolean isPassed() {
        return passed;
    }

    public boolean isFixable() {
        return fixable;
    }

    /** The check's message when it did not pass, empty otherwise. */
    public String getMessage() {
        return message;
    }
}
