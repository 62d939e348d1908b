package oracle.upgrade.commons.pojos;

import java.io.Serializable;

/**
 * A script the user asks to run before or after the upgrade (before_action, after_action).
 */
public final class UserAction implements Serializable {
    private static final long serialVersionUID = 1L;

    /** How the script runs. */
    public enum Type {
        /** No action was asked for. */
        NONE,
        /** An operating system script. */
        SHELL,
        /** A SQL script, run in the database. */
        SQL
    }

    private final String script;
    private final Type actionType;
    private final boolean valid;

    public UserAction(String script, Type actionType, boolean valid) {
        this.script = script;
        this.actionType = actionType;
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }

    public String getScript() {
        return script;
    }

    public Type getActionType() {
        return actionType;
    }
}
