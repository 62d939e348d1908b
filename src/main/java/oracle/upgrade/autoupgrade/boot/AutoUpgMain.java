package oracle.upgrade.autoupgrade.boot;

public class AutoUpgMain {
  public static void main(String[] args) {
  }
}
