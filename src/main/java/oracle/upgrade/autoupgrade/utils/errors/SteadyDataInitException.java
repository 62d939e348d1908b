/*
 * A subclass of AutoUpgException, so any handler of that type also catches this one.
 */
package oracle.upgrade.autoupgrade.utils.errors;

/**
 * The data a stage starts from could not be set up.
 */
public class SteadyDataInitException extends AutoUpgException {
    private static final long serialVersionUID = 1L;

    public SteadyDataInitException(String message) {
        super(message);
    }
}
