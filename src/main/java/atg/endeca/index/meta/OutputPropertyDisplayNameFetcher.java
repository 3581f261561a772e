package atg.endeca.index.meta;

import atg.endeca.index.EndecaIndexingOutputConfig;
import atg.endeca.meta.DisplayNameFetcher;
import atg.nucleus.GenericService;
import atg.repository.search.indexing.specifier.OutputProperty;

import java.util.Locale;

import javax.validation.constraints.NotNull;

/**
 * This component fetches display names for attribute names.<br/>
 * This implementation of the {@link DisplayNameFetcher} interface
 * looks up the {@link OutputProperty} for the attribute name in
 * {@link #getIndexingOutputConfig()}'s
 * {@link EndecaIndexingOutputConfig#getOutputNameToOutputProperty()} map.
 * When one is found, the display name is determined from the
 * {@link OutputProperty#getPropertyDescriptor()}'s display name for the locale.
 * Null is returned, if no match is found.
 *
 */
public class OutputPropertyDisplayNameFetcher extends GenericService implements DisplayNameFetcher {
  /**
   * class version.
   */
  public static final String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/meta/OutputPropertyDisplayNameFetcher.java#1 $";
  
  /**
   * The indexing output config holding the output properties.
   */
  private EndecaIndexingOutputConfig mIndexingOutputConfig;
  
  /**
   * Sets the value of the indexingOutputConfig property.
   * 
   * 
   * @param pIndexingOutputConfig object to set.
   */
  public void setIndexingOutputConfig(EndecaIndexingOutputConfig pIndexingOutputConfig) {
    mIndexingOutputConfig = pIndexingOutputConfig;
  }
  
  /**
   * Returns the value of the indexingOutputConfig property.
   * 
   * 
   * @return the indexing output config
   */
  @NotNull
  public EndecaIndexingOutputConfig getIndexingOutputConfig() {
    return mIndexingOutputConfig;
  }

  /* (non-Javadoc)
   * Determines the display name by looking up the corresponding
   * {@link OutputProperty} and then determines the display name based
   * on its property descriptor.
   */
  @Override
  public String getDisplayName(String pAttributeName, Locale pLocale) {
    // Requires indexingOutputConfig to be set before use. An attribute name with no entry gives
    // null here, and that leads to a null result rather than an exception.
    OutputProperty outputProp = getIndexingOutputConfig().getOutputNameToOutputProperty().get(pAttributeName);

    String strResult = null;
    
    vlogDebug("Got OutputProperty {0} for attribute name {1}", outputProp, pAttributeName);
    
    // A missing output property and a property without a descriptor are handled the same way: both
    // leave the result null, which callers take to mean no display name.
    if( outputProp != null && outputProp.getPropertyDescriptor() != null ) {
      strResult = outputProp.getPropertyDescriptor().getDisplayName(pLocale);
    }
    
    vlogDebug("Returning result \"{0}\" for attribute name {1}", strResult, pAttributeName);
    
    return strResult;
  }

}
