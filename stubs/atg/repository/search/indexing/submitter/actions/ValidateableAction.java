// Stand-in for the indexing framework's recorded session action (the host platform is not available).
package atg.repository.search.indexing.submitter.actions;

import java.util.List;

/** An action recorded by an in-memory session, which can check itself. */
public interface ValidateableAction {
  /** @return true if the action is valid; problems are added to pErrors */
  boolean validate(Object pValidationData, List pErrors);
}
