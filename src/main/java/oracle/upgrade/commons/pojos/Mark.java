/*
 * Records when one job stage began and ended. The start time is taken when the object is built;
 * the end stays empty until setEnd is called, so an absent end means the stage is still open.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Optional;

import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Start and end time of one stage of a job. A new mark starts now.
 */
public final class Mark implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Stage stage;
    /**
     * Either setter can store null, which is why both getters wrap their value in
     * Optional.ofNullable.
     */
    private LocalDateTime start = LocalDateTime.now();
    private LocalDateTime end = null;

    public Mark(Stage stage) {
        this.stage = stage;
    }

    public Stage getStage() {
        return stage;
    }

    public void setStart(LocalDateTime start) {
        this.start = start;
    }

    public Optional<LocalDateTime> getStart() {
        return Optional.ofNullable(start);
    }

    public void setEnd(LocalDateTime end) {
        this.end = end;
    }

    public Optional<LocalDateTime> getEnd() {
        return Optional.ofNullable(end);
    }
}
