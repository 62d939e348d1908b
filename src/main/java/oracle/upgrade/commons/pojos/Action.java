package oracle.upgrade.commons.pojos;

/**
 * What a check's code returns: its result ("SUCCESS" when the check passes, otherwise the
 * values of its message separated by '#'), or that its fixup is there.
 */
public final class Action {

    public static final String SUCCESS = "SUCCESS";

    private final String result;

    private Action(String result) {
        this.result = result;
    }

    public static Action newJavaResult(String result) {
        return new Action(result);
    }

    public static Action newJavaFix() {
        return new Action(SUCCESS);
    }

    public String getResult() {
        return result;
    }
}
