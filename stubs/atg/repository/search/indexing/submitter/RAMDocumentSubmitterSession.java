// Stand-in for the indexing framework's in-memory session (the host platform is not available).
package atg.repository.search.indexing.submitter;

import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.ContextAwareDocumentSubmitterSession;
import atg.repository.search.indexing.IndexingException;
import atg.repository.search.indexing.submitter.actions.ValidateableAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Records what is submitted and deleted as a list of actions. */
public class RAMDocumentSubmitterSession implements ContextAwareDocumentSubmitterSession {
  RAMDocumentSubmitter mSubmitter;
  List<Object> mActions = new ArrayList<>();

  /** @param pIndexingMode "Full" or "Incremental" */
  public RAMDocumentSubmitterSession(String pIndexingMode) { }

  /** @param pIndexingMode "Full" or "Incremental" @param pSubmitter the submitter that began it */
  public RAMDocumentSubmitterSession(String pIndexingMode, RAMDocumentSubmitter pSubmitter) {
    this(pIndexingMode);
    mSubmitter = pSubmitter;
  }

  /** @return the recorded actions, in order */
  public List<Object> getActions() { return mActions; }

  public void submitDocument(Context pContext, String pContent) {
    mActions.add(new Action("submit", pContext.getDocumentId(), pContent));
  }
  public void deleteDocument(String pDocumentURL, String pIndexingHashString) throws IndexingException {
    mActions.add(new Action("delete", pDocumentURL, null));
  }
  public void deleteDocumentByProperty(String pPropertyName, String pValue) throws IndexingException {
    mActions.add(new Action("delete", pPropertyName + "=" + pValue, null));
  }
  public void deleteDocumentByProperties(Map pProperties) throws IndexingException {
    mActions.add(new Action("delete", String.valueOf(pProperties), null));
  }
  public void submitRefinementConfig(String pRefinementXML) throws IndexingException {
    mActions.add(new Action("refinement", null, pRefinementXML));
  }
  public void deleteRefinementConfig(String pName) throws IndexingException {
    mActions.add(new Action("deleteRefinement", pName, null));
  }
  public void setContext(Context pContext) {
  }

  /** Ends the session through its submitter. */
  public void endSession() throws IndexingException {
    if (mSubmitter != null) mSubmitter.endSession(this);
  }
  /** Cancels the session through its submitter. */
  public void cancelSession() throws IndexingException {
    if (mSubmitter != null) mSubmitter.cancelSession(this); else mActions.clear();
  }

  /** One recorded submit or delete. */
  public static class Action implements ValidateableAction {
    final String mType, mId, mContent;
    Action(String pType, String pId, String pContent) { mType = pType; mId = pId; mContent = pContent; }
    /** @return the submitted text */
    public String getContent() { return mContent; }
    public boolean validate(Object pValidationData, List pErrors) { return true; }
    public String toString() { return mType + " " + mId; }
  }
}
