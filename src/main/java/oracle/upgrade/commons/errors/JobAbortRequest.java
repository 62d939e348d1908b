package oracle.upgrade.commons.errors;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * Raised when a job was asked to stop while it ran; the job ends without going on.
 */
public class JobAbortRequest extends AutoUpgException {
    private static final long serialVersionUID = 1L;

    public JobAbortRequest() {
        super(null);
    }
}
