// A plain stand-in for the application controller, which runs scripts on other machines and is
// not available here: it only logs what it was asked to do and answers success.
package atg.endeca.eacclient;

import atg.nucleus.GenericService;

/**
 * An ApplicationScriptRunner that logs each request and reports it done; it runs
 * nothing, since the application controller it would call is not available.
 */
public class LoggingApplicationScriptRunner extends GenericService implements ApplicationScriptRunner {

  /**
   * Logs the request to run a script.
   * @param pScriptName the script's name
   * @return true
   */
  @Override
  public boolean runUpdateScript(String pScriptName) {
    vlogInfo("Asked to run update script {0}; no application controller here, reporting success.", pScriptName);
    return true;
  }

  /**
   * Logs the request to promote content.
   * @return true
   */
  @Override
  public boolean promoteContent() {
    vlogInfo("Asked to promote content; no application controller here, reporting success.");
    return true;
  }
}
