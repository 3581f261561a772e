package atg.endeca.index.schema;

import atg.endeca.index.DynamicEndecaIndexingOutputConfig;
import atg.endeca.index.EndecaIndexingOutputConfig;
import atg.endeca.index.admin.IndexingTask;
import atg.repository.search.indexing.BulkLoaderResults;
import atg.repository.search.indexing.IndexingException;

/**
 * Extension of {@link SchemaExporter} that allows the use of the {@link DynamicEndecaIndexingOutputConfig} class to make
 * the Output properties dynamic. The dynamic properties are recalculated before {@link #performBaselineUpdate(IndexingTask)}
 * and, when forcing to baseline on change is enabled, in {@link #isForceToBaseline()}.
 */
public class DynamicSchemaExporter extends SchemaExporter {
	/** Class version string */
	public static final String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/schema/DynamicSchemaExporter.java#1 $";

	@Override
	public BulkLoaderResults performBaselineUpdate(final IndexingTask pTask) throws IndexingException {

		// Recalculate the dynamic output properties before running the baseline
		final EndecaIndexingOutputConfig ioc = getIndexingOutputConfig();
		// Other config types run the baseline with their properties as configured.
		if (ioc instanceof DynamicEndecaIndexingOutputConfig) {
			((DynamicEndecaIndexingOutputConfig) ioc).recalculateDynamicProperties();
		}
		// The recalculation must come first so the baseline runs against the current dynamic
		// properties.
		return super.performBaselineUpdate(pTask);
	}

	@Override
	public boolean isForceToBaseline() {
		// With force-on-change off, this returns false without recalculating and without
		// consulting the superclass.
		if (isForceToBaselineOnChange()) {
			final EndecaIndexingOutputConfig ioc = getIndexingOutputConfig();
			if (ioc instanceof DynamicEndecaIndexingOutputConfig) {
				((DynamicEndecaIndexingOutputConfig) ioc).recalculateDynamicProperties();
			}
			// Recalculating first lets the superclass decide using the current dynamic property
			// set.
			return super.isForceToBaseline();
		}
		return false;
	}
}
