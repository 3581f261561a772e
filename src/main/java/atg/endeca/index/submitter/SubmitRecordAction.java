package atg.endeca.index.submitter;

import atg.endeca.index.record.Record;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.submitter.actions.ValidateableAction;

import java.util.List;

/**
 * A record submitter action that submits a populated record (with properties/document)
 * to be distributed to subordinate submitters, if necessary.
 */
public class SubmitRecordAction implements ValidateableAction {
  /**
   * Definition of the version of this class.
   */
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/submitter/SubmitRecordAction.java#3 $"
      + "$Change: 1174377 $";

  // -------------------------------------
  // Variables ...
  // -------------------------------------
  
  /**
   * The context for the record being submitted.
   */
  private Context mContext;
  
  /**
   * The record being submitted.
   */
  private Record mRecord;
  
  /**
   * The hash value.
   */
  private String mIndexingHashValue;
  
  // -------------------------------------
  // Constructor
  // -------------------------------------
  
  /**
   * Constructor.
   * 
   * @param pContext    the document context.
   * @param pRecord the record.
   * 
   */
  public SubmitRecordAction(Context pContext, Record pRecord)
  {
    mContext=pContext;
    mRecord=pRecord;
    // The hash is copied once here, so later changes to the context's hash are not seen. With a
    // null context, as the RAM session always passes, it stays null.
    if (getContext()!=null)
    {
      mIndexingHashValue=getContext().getIndexingHashValue();
    }
  }
  
  // -------------------------------------
  // Properties
  // -------------------------------------
  
  /**
   * @return the context.
   */
  public Context getContext()
  {
    return mContext;
  }

  /**
   * @return the record.
   */
  public Record getRecord()
  {
    return mRecord;
  }
  
  /**
   * @return the indexing hash value.
   */
  public String getIndexingHashValue()
  {
    return mIndexingHashValue;
  }
  
  
  /**
   * @return String representation for debugging/logging purposes.
   */
  @Override
  public String toString() {
    StringBuffer sb= new StringBuffer();
    // The label reads SubmitDocumentAction, so that is the text to look for in log output from
    // this class.
    sb.append("SubmitDocumentAction: [ context: ");
    sb.append(getContext());
    sb.append(", record: ");
    sb.append(getRecord());
    sb.append("]");
    return sb.toString();
  }

  // -------------------------------------
  // ValidateableAction Methods
  // -------------------------------------
  
  /**
   * Accepts every submission without checking it.
   * 
   * @param pValidationData Validation data, maybe something like a field map.
   * @param pErrors An errors collection passed from the caller.
   * 
   * @return always true.
   */
  public boolean validate(Object pValidationData, List pErrors) {
    // Neither argument is read, so pErrors never gains entries.
    return true;
  } 

}
