/*
 * Holds one progress row: a fixed container name and a percentage that one thread writes and
 * others read.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

/**
 * One row of the upgrade progress table: a container and how far its upgrade is. Rows are shared
 * by the threads of the containers, so the percentage is volatile.
 */
public final class UpgradePercentage {
  private final String conName;
  /**
   * Being volatile, a new value set by one thread is seen by a later read on another thread
   * without locking.
   */
  private volatile String percentage;

  public UpgradePercentage(String conName, String percentage) {
    this.conName = conName;
    this.percentage = percentage;
  }

  public String getConName() {
    return conName;
  }

  public String getPercentage() {
    return percentage;
  }

  public void setPercentage(String percentage) {
    this.percentage = percentage;
  }
}
