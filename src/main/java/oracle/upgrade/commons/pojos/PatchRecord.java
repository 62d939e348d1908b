/*
 * A serializable pair of patch id and description. Its only view is toString, which joins the two
 * with a single space.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;

/**
 * A patch installed in a database.
 */
public final class PatchRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String patchId;
    private final String description;

    public PatchRecord(String patchId, String description) {
        this.patchId = patchId;
        this.description = description;
    }

    @Override
    public String toString() {
        // A null field prints as the text null, because of string concatenation.
        return patchId + " " + description;
    }
}
