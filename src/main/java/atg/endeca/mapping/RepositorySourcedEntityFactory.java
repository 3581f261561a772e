package atg.endeca.mapping;

import java.util.List;
import java.util.Map;

/** Makes {@link RepositorySourcedEntity} objects from documents: maps of property name to values. */
public interface RepositorySourcedEntityFactory {
  /**
   * @param pMap the document: property name to its values
   * @param pSourceObject the object the document came from, such as a record; may be null
   * @return an entity over the document
   */
  RepositorySourcedEntity createRepositorySourcedEntity(Map<String, List<Object>> pMap, Object pSourceObject);

  /** Wraps entities in subclasses of a given class, such as a class of the application's model. */
  interface SubclassWrapperFactory {
    /** @param pParentClass a class @return true if this factory can wrap entities in a pParentClass */
    boolean canCreateSubclassWrapper(Class pParentClass);

    /**
     * @param pEntity the entity to wrap
     * @param pParentClass the class the result must be an instance of
     * @return a pParentClass that is also a {@link RepositorySourcedEntity} delegating to pEntity
     */
    RepositorySourcedEntity createSubclassWrapper(RepositorySourcedEntity pEntity, Class pParentClass);
  }
}
