package atg.endeca.index.accessor;

import atg.adapter.gsa.GSARepository;
import atg.repository.Repository;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryMapper;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.PropertyAccessorImpl;

/**
 * A PropertyAccessorImpl subclass that returns the name of the repository of 
 * the repository item as reverse-mapped to the corresponding local repository.
 * 
 * <p>
 * This accessor could be use to retrieve the name of repository to which a repository
 * item belongs. To retrieve the correct repository name even if component name for the
 * repository is different locally anbd on the prod server, a reverse lookup is done
 * using a repository mapper component. The repository mapper node to be used is
 * specified in the ProductionRepsoitoryMapper property.
 * 
 * <p> 
 * This accessor can then be use on a property, with "attached-value-accessor" 
 * name="atg.endeca.index.accessor.RepositoryNameAccessor", as follows:
 * 
 * <pre>
 * <code>
 * 
 * &#x3C;property name="repositoryName" 
 *          column-name="repositoryName" 
 *          column-data-type="string" 
 *          data-type="string"&#x3E;
 *          
 *     &#x3C;attribute name="expression" value="$repository.repositoryName"/&#x3E;
 *     &#x3C;attribute name="attached-value-accessor" value="atg.endeca.index.accessor.RepositoryNameAccessor"/&#x3E;
 *     
 * &#x3C;/property&#x3E;
 * 
 * </code>
 * </pre>
 * 
 */
public class RepositoryNameAccessor 
extends PropertyAccessorImpl 
{
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/accessor/RepositoryNameAccessor.java#2 $$Change: 1174377 $"; //$NON-NLS-1$
 
  /**
   * This must be configured before any "$repository.repositoryName" property is indexed, since
   * resolveDollarProperty uses it without a null check.
   */
  private RepositoryMapper mProductionRepsoitoryMapper;

  /**
   * Returns the mapper used for reverse lookup. 
   * 
   */
  public RepositoryMapper getProductionRepsoitoryMapper() 
  {
    return mProductionRepsoitoryMapper;
  }
  /**
   * Sets the mapper used for reverse lookup. 
   * 
   * @see RepositoryNameAccessor for details.
   * 
   */
  public void setProductionRepsoitoryMapper(RepositoryMapper pProductionRepsoitoryMapper) 
  {
    mProductionRepsoitoryMapper = pProductionRepsoitoryMapper;
  }

  /**
   * Returns the name of the repository of the repository item being indexed as 
   * reverse-mapped to the corresponding local repository.
   * 
   * @param pContext Context object holding indexing state and other objects.
   * @param pItem - Repository item being indexed.
   * @param pPropertyName - The name of the property that we are attempting to 
   *                          index.
   * @return Repository name of the repository item being indexed.
   */

  protected Object resolveDollarProperty(Context pContext, RepositoryItem pItem,
                                         String pPropertyName) 
  {
    // The match ignores case. Every other dollar property goes to the superclass unchanged.
    if(pPropertyName.equalsIgnoreCase("$repository.repositoryName")) //$NON-NLS-1$
    {
      // Items must come from a GSARepository, or this cast throws ClassCastException.
      GSARepository repository = (GSARepository)pItem.getRepository();
      // With no reverse mappings configured, the item's own repository name is used unmapped.
      if(getProductionRepsoitoryMapper().getReverseRepositoryMappings() == null)
      {
        vlogDebug("No reverse mappings available in {0}, returning repository name without reverse mapping it", getProductionRepsoitoryMapper().getAbsoluteName()); //$NON-NLS-1$
        return repository.getRepositoryName();
      }
      
      // This maps the item repository's absolute component path back to the local path, and that
      // local path is then resolved to a component.
      String repoPath = getProductionRepsoitoryMapper().getReverseMappedRepositoryPath(repository.getAbsoluteName());
      Object repos = resolveName(repoPath);
      // If the mapped path resolves to nothing, or to something that is not a Repository, the
      // item's own repository name is returned. Either way a name comes back instead of an error.
      if(!(repos instanceof Repository))
      {
        if(repos == null)
        {
          vlogDebug("Can't resolve mapped repository: {0}", repoPath); //$NON-NLS-1$
        }
        else
        {
          vlogDebug("Mapped repositoryPath: {0} can't resolve to a Repository component.", repoPath); //$NON-NLS-1$
        }
        
        return repository.getRepositoryName();
      }

      return ((Repository)repos).getRepositoryName();
    }
    else
    {
      return super.resolveDollarProperty(pContext, pItem, pPropertyName);
    }
  }
}
