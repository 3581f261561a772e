package atg.endeca.index.dimension;

import atg.endeca.configuration.ApplicationConfiguration;
import atg.endeca.index.RecordSubmitterSession;
import atg.endeca.index.configuration.IndexingApplicationConfiguration;
import atg.endeca.index.record.Record;
import atg.nucleus.GenericService;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.DocumentSubmitterSession;
import atg.repository.search.indexing.IndexingException;
import atg.repository.search.indexing.IndexingSynchronization;

import java.util.List;
import java.util.Locale;

/**
 * This implementation of {@link atg.repository.search.indexing.IndexingSynchronization}
 * is responsible for exporting the metadata for the root and an optional
 * place holder (dummy) node of a record store dimension.
 */
public class DimensionRootNodeSynchronization
  extends GenericService
  implements IndexingSynchronization
{
  //---------------------------------------------------------------------------
  // C O N S T A N T S
  //---------------------------------------------------------------------------
  /**
   *   The version string for this class.
   **/
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/dimension/DimensionRootNodeSynchronization.java#4 $$Change: 1179550 $";
  
  //---------------------------------------------------------------------------
  // P R O P E R T I E S
  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------
  // Property: DimensionName
  //---------------------------------------------------------------------------
  /**
   *   The name of this dimension.
   **/
  private String mDimensionName;  

  public void setDimensionName (String pDimensionName) {
    mDimensionName = pDimensionName;
  }
  public String getDimensionName () {
    return mDimensionName;
  }
  
  //---------------------------------------------------------------------------
  // Property : Locales
  //---------------------------------------------------------------------------
  private Locale[] mLocales;
  
  public void setLocales(Locale[] pLocales) {
    mLocales = pLocales;
  }
  
  public Locale[] getLocales() {
    return mLocales;
  }
  
  //---------------------------------------------------------------------------
  // property: DummyNodeId
  //---------------------------------------------------------------------------
  /**
   *  The ID for this dimension's dummy node
   */
  private String mDummyNodeId = null;

  /**
   * Sets the id of this dimension's dummy node
   * @beaninfo
   */
  public void setDummyNodeId(String pDummyNodeId) {
    mDummyNodeId = pDummyNodeId;
  }
  /**
   * Returns the id of this dimension's dummy node
   * @beaninfo
   */
  public String getDummyNodeId() {
    return mDummyNodeId;
  }

  //---------------------------------------------------------------------------
  // property: DummyNodeDisplayName
  //---------------------------------------------------------------------------
  /**
   *  The display name for this dimension's dummy node
   */
  private String mDummyNodeDisplayName = null;
  
  /**
   * Sets the display name of this dimension's dummy node
   * @beaninfo
   */
  public void setDummyNodeDisplayName(String pDummyNodeDisplayName) {
    mDummyNodeDisplayName = pDummyNodeDisplayName;
  }
  /**
   * Returns the display name of this dimension's dummy node
   * @beaninfo
   */
  public String getDummyNodeDisplayName() {
    return mDummyNodeDisplayName;
  }

  //---------------------------------------------------------------------------
  // property: DummyNodeIdPropertyName
  //---------------------------------------------------------------------------
  /**
   *  The name of a property to include with this dummy node's id
   */
  private String mDummyNodeIdPropertyName = null;
  
  /**
   * Sets the name of a property to include with this dimension's dummy node id
   * @beaninfo
   */
  public void setDummyNodeIdPropertyName(String pDummyNodeIdPropertyName) {
    mDummyNodeIdPropertyName = pDummyNodeIdPropertyName;
  }
  /**
   * Returns a property name to include with this dimension's dummy node id
   * @beaninfo
   */
  public String getDummyNodeIdPropertyName() {
    return mDummyNodeIdPropertyName;
  }

  //---------------------------------------------------------------------------
  // property: DummyNodeParentSpec
  //---------------------------------------------------------------------------
  /**
   *  The value for the dimval.parent_spec property of the dummy node
   *  Only used when DummyNodeid is set.
   */
  private String mDummyNodeParentSpec = null;
  
  /**
   * Sets the dimval.parent_spec property of the dummy node
   * @beaninfo
   */
  public void setDummyNodeParentSpec(String pDummyNodeParentSpec) {
    mDummyNodeParentSpec = pDummyNodeParentSpec;
  }
  /**
   * Gets the dimval.parent_spec property of the dummy node
   * @beaninfo
   */
  public String getDummyNodeParentSpec() {
    return mDummyNodeParentSpec;
  }

  //---------------------------------------------------------------------------
  // property: RootNodeParentSpec
  //---------------------------------------------------------------------------
  
  /**
   * the root can either be created under the document root (null) of some other
   * parent constant as specified.
   */
  private String mRootNodeParentSpec = null;
  
  /**
   * Sets the parent spec to use for the root node of this dimension or null
   * to place the root node at the top level.
   *
   * @param pRootNodeParentSpec
   */
  public void setRootNodeParentSpec(String pRootNodeParentSpec) {
    mRootNodeParentSpec = pRootNodeParentSpec;
  }
  /**
   * Returns the root node parent spec, or <code>null</code> for the top level.
   * @beaninfo
   */
  public String getRootNodeParentSpec() {
    return mRootNodeParentSpec;
  }
  
  //---------------------------------------------------------------------------
  // property: IndexingApplicationConfiguration
  //---------------------------------------------------------------------------
  private IndexingApplicationConfiguration mIndexingApplicationConfiguration;


  public IndexingApplicationConfiguration getIndexingApplicationConfiguration() {
    return mIndexingApplicationConfiguration;
  }


  public void setIndexingApplicationConfiguration(
      IndexingApplicationConfiguration indexingApplicationConfiguration
    ){
    mIndexingApplicationConfiguration = indexingApplicationConfiguration;
  }

  
  
  //---------------------------------------------------------------------------
  // I N T E R F A C E   IndexingSynchronization: METHOD
  //---------------------------------------------------------------------------
  /**
  *   Does nothing.
  **/
  public void beforeSessionEnd (Context pContext)
    throws IndexingException
  {
    // Do nothing.
  } // method beforeSessionEnd
  //---------------------------------------------------------------------------
  /**
  *    Creates the root node for the dimension, plus the dummy node when a
  *    dummy node id is configured.
  *   <p>
  *    If routing determinants are configured, this creates one root (and dummy)
  *    node per routing determinant; otherwise one per configured locale, or a
  *    single one without a locale.
  *   </p>
  **/
  public void afterSessionStart (Context pContext)
    throws IndexingException
  {
    // Routing determinants take precedence over the Locales property: when at least one is
    // configured, Locales is not consulted at all.
    List<ApplicationConfiguration.RoutingDeterminant> routingDeterminants =
    getIndexingApplicationConfiguration().getApplicationConfiguration().getRoutingDeterminants();
    
    // A null or empty determinant list falls back to Locales. With two locales and a dummy id,
    // four records are submitted in the order root, dummy, root, dummy.
    if(routingDeterminants == null || routingDeterminants.isEmpty()) {
      Locale[] locales = getLocales();
      if(locales == null || locales.length == 0) {
        // With neither determinants nor locales, exactly one root is written, under a null locale
        // and a null routing object.
        outputRootNode(pContext, null, null);
        // The dummy node is written only when DummyNodeId is set; the dummy display name, parent
        // spec and id property settings have no effect otherwise.
        if(getDummyNodeId() != null) {
          outputDummyNode(pContext, null, null);
        }
      } else {
        for (Locale localeCur : locales) {
          outputRootNode(pContext, localeCur, null);
          if(getDummyNodeId() != null) {
            outputDummyNode(pContext, localeCur, null);
          }
        }
      }
    } else {
      // One root, and optionally one dummy, per determinant, each submitted under that
      // determinant's locale and routing object. The root always goes before its dummy.
      for(ApplicationConfiguration.RoutingDeterminant routingDeterminant : routingDeterminants) {
        outputRootNode(pContext, routingDeterminant.getLocale(), routingDeterminant.getRoutingObject());
        if(getDummyNodeId() != null) {
          outputDummyNode(pContext, routingDeterminant.getLocale(), routingDeterminant.getRoutingObject());
        }
      } 
    }
  } // method afterSessionStart
  //=========================================================================
  /**
   *   Writes the root node for this dimension, whose spec is the dimension
   *   name.
   *   
   *   pContext - the pContext to use when submitting the node.
   *   pLocale - the Locale to use when submitting the node.
   *   pRoutingObject - the routing object to use when submitting the node. Can be null.
   **/
  protected void
    outputRootNode (Context pContext, Locale pLocale, Object pRoutingObject)
    throws IndexingException
    {
      // Write the root node for the given locale
  
      // The CurrentApplicationRoutingObject and the locale are captured before
      // being replaced, and restored in a finally block.
      
      // store away the current value
      Object routingObjectRestore = getIndexingApplicationConfiguration().getRoutingObjectAdapter()
                .getCurrentApplicationRoutingObject(pContext);
      
      getIndexingApplicationConfiguration().getRoutingObjectAdapter()
              .setCurrentApplicationRoutingObject(pContext, pRoutingObject);
      
      // The routing object is replaced even when pRoutingObject is null, so a null argument sets it
      // to null for the duration of this call.
      Locale localeRestore = pContext.getCurrentDocumentLocale();
      pContext.setCurrentDocumentLocale(pLocale);
      
      // Becomes true only after the submit call returns; an exception from submission leaves it
      // false, so the finally block counts a failure and the exception still propagates.
      boolean bCompleted = false;

      try
      {
        // Create a record for the local application.
        Record record = new Record();
        // The root node uses the dimension name as its dimension spec, display name, qualified
        // spec and spec, so for a dimension "color" all four are "color".
        record.addPropertyValue("dimval.dimension_spec", getDimensionName());
        record.addPropertyValue("dimval.display_name", getDimensionName());
        record.addPropertyValue("dimval.qualified_spec", getDimensionName());
        record.addPropertyValue("dimval.spec", getDimensionName());
        // A null parent spec places the root at the top level; otherwise it hangs below the
        // configured parent.
        record.addPropertyValue("dimval.parent_spec", getRootNodeParentSpec());
  
        if (isLoggingDebug ())
          logDebug("Submitting record " + record + " to locale " + pLocale);
          
        // write or submit the record
        DocumentSubmitterSession sess = pContext.getDocumentSubmitterSession();
        // Record-aware sessions take the Record object itself; any other session gets its XML
        // string form.
        if (sess instanceof RecordSubmitterSession) {
          ((RecordSubmitterSession)sess).submitRecord(pContext, record);
          }
        else {
          sess.submitDocument(pContext, record.getAsXMLString(this));
          }
        bCompleted = true;
      }
      finally
      {
        // restore values first, before counting the result
        pContext.setCurrentDocumentLocale(localeRestore);
        getIndexingApplicationConfiguration().getRoutingObjectAdapter()
                .setCurrentApplicationRoutingObject(pContext, routingObjectRestore);
        
        // Exactly one success or one failure is counted per call, and only after the locale and
        // routing object have been restored.
        if(pContext != null) {
          if(!bCompleted) {
            pContext.incrementFailures();
          } else {
            pContext.incrementSuccesses();
          }
        }
      }
    }

  //=========================================================================
  /**
   *   Writes a dummy node for this dimension.  Dummy nodes are specific places
   *   holders in dimensions, for recors with dimensions that have no actual
   *   values but are meant to be in the dimension.  
   *   
   *   pContext - the pContext to use when submitting the node.
   *   pLocale - the Locale to use when submitting the node.
   *   pRoutingObject - the routing object to use when submitting the node. Can be null.
   **/
  protected void
    outputDummyNode (Context pContext, Locale pLocale, Object pRoutingObject)
    throws IndexingException
    {
      // Write the dummy node for the given locale
  
      // The routing object and the locale are captured before being replaced,
      // and restored in a finally block.
      Object routingObjectRestore = getIndexingApplicationConfiguration().getRoutingObjectAdapter()
                .getCurrentApplicationRoutingObject(pContext);
      if(pRoutingObject != null) {        
        getIndexingApplicationConfiguration().getRoutingObjectAdapter()
                .setCurrentApplicationRoutingObject(pContext, pRoutingObject);
      }
      
      // When pRoutingObject is null the current routing object is left as it is, unlike the root
      // node, which sets it even to null.
      Locale localeRestore = pContext.getCurrentDocumentLocale();
      pContext.setCurrentDocumentLocale(pLocale);

      boolean bCompleted = false;

      try
      {
        // Create a record for the local application.
        
        Record record = new Record();
        record.addPropertyValue("dimval.dimension_spec", getDimensionName());
        // The display name falls back to the dummy id when no dummy display name is configured.
        record.addPropertyValue("dimval.display_name", getDummyNodeDisplayName() == null ? getDummyNodeId() : getDummyNodeDisplayName());
        // May be null. This parent spec applies only to the dummy node; the root uses
        // RootNodeParentSpec.
        record.addPropertyValue("dimval.parent_spec", getDummyNodeParentSpec());
        // The qualified spec joins dimension name and dummy id with a colon: dimension "color" and
        // id "none" give "color:none". afterSessionStart calls this only when the id is set.
        record.addPropertyValue("dimval.qualified_spec", getDimensionName()+":"+getDummyNodeId());
        record.addPropertyValue("dimval.spec", getDummyNodeId());
        // When configured, the dummy id is also stored under this extra property name, in addition
        // to dimval.spec.
        if (getDummyNodeIdPropertyName() != null)
        {
          record.addPropertyValue(getDummyNodeIdPropertyName(), getDummyNodeId());
        }
  
        if (isLoggingDebug ())
          logDebug("Submitting record " + record + " to locale " + pLocale);
        
        // write or submit the record
        DocumentSubmitterSession sess = pContext.getDocumentSubmitterSession();
        if (sess instanceof RecordSubmitterSession) {
          ((RecordSubmitterSession)sess).submitRecord(pContext, record);
          }
        else {
          sess.submitDocument(pContext, record.getAsXMLString(this));
          }
        bCompleted = true;
      }
      finally
      {
        // restore locale and routing object first, before counting the result
        pContext.setCurrentDocumentLocale(localeRestore);
        if(pRoutingObject != null) {
          getIndexingApplicationConfiguration().getRoutingObjectAdapter()
                  .setCurrentApplicationRoutingObject(pContext, routingObjectRestore);
        }
  
        // Counted the same way as the root node: one success or one failure per call.
        if(pContext != null) {
          if(!bCompleted) {
            pContext.incrementFailures();
          } else {
            pContext.incrementSuccesses();
          }
        }
      }
    }
    
} // class
