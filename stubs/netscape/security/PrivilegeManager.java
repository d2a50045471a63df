// Stand-in for the browser's privilege API, which no registry serves. It
// grants nothing by itself: the host decides whether the system clipboard
// may be used.
package netscape.security;

public class PrivilegeManager {
  private static PrivilegeManager privilegeManager = new PrivilegeManager();

  public static PrivilegeManager getPrivilegeManager() {
    return privilegeManager;
  }

  /**
   * Never asks or throws; Netscape's version asks the user and throws when refused.
   */
  public static void enablePrivilege(String target) {
  }
}
