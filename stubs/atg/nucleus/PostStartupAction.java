// Stand-in for the container's post-start-up callback (the host platform is not available).
package atg.nucleus;

/** An action the container runs once every initial service has started. */
public interface PostStartupAction {
  /** Runs the action. */
  public void performAction();
}
