// Stand-in for the indexing framework's constants (the host platform is not available).
package atg.repository.search.indexing;

import atg.repository.search.indexing.specifier.PropertyTypeEnum;

/** Property type constants of the indexing framework. */
public interface IndexingConstants {
  /** No type configured. */
  PropertyTypeEnum PROP_TYPE_UNKNOWN = PropertyTypeEnum.UNKNOWN;
  /** Boolean values. */
  PropertyTypeEnum PROP_TYPE_BOOLEAN = PropertyTypeEnum.BOOLEAN;
  /** Whole numbers. */
  PropertyTypeEnum PROP_TYPE_INTEGER = PropertyTypeEnum.INTEGER;
  /** Dates. */
  PropertyTypeEnum PROP_TYPE_DATE = PropertyTypeEnum.DATE;
}
