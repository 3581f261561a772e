/*
 * Collects dimension records submitted during indexing and regenerates a refinement configuration
 * XML file from them. processSubmittedRecords finds the target file and hands off to
 * writeRefinementConfiguration. That method, under a lock on this instance, adds each record
 * passing includeInRefinementsConfig to a Records object stored as a context global attribute per
 * application key, so records build up across calls. It then rewrites the whole file from the
 * collected list. Each dimension name picks a refinement type, falling back to "default", and that
 * type's RefinementSettings writes a REFINEMENT element with optional STATS and DYNAMIC_RANKING
 * children.
 */
package atg.endeca.index.schema;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.core.util.StringUtils;
import atg.endeca.index.EndecaContext;
import atg.endeca.index.admin.IndexingTask;
import atg.endeca.index.record.Record;
import atg.endeca.index.record.Records;
import atg.nucleus.ServiceException;
import atg.repository.search.indexing.IndexingException;
import atg.repository.search.indexing.XMLWriter;
import atg.repository.search.indexing.XMLWriterException;
import atg.vfs.VirtualFile;
import atg.vfs.VirtualFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Post processes submitted records to update the refinements configuration xml.
 */
public class RefinementConfigUpdater extends ProjectDirectoryRecordsSubmittedPostProcessor<SchemaExporter> {
	public static final String CLASS_VERSION =
	    "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/schema/RefinementConfigUpdater.java#1 $";

	/**
	 * XML declaration
	 */
	static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>";

	/**
	 * Refinement config doc type declatation
	 */
	static final String DOCTYPE = "<!DOCTYPE REFINEMENTS_CONFIG SYSTEM \"refinement_config.dtd\">";

	static final String REFINEMENTS_CONFIG_ELEM_NAME = "REFINEMENTS_CONFIG";

	static final String REFINEMENT_ELEM_NAME = "REFINEMENT";

	static final String STATS_ELEM_NAME = "STATS";

	static final String DYNAMIC_RANKING_ELEM_NAME = "DYNAMIC_RANKING";

	/**
	 * Settings key used for dimensions with no override type or an unknown one;
	 * validateRefinementMaps requires an entry under this key.
	 */
	static final String DEFAULT_REFINEMENT_TYPE_NAME = "default";

	/**
	 * The application key is appended to this prefix, so each application keeps its own collected
	 * Records in the context.
	 */
	public static final String RECORDS_PREFIX_ATTR_NAME =
	    "atg.endeca.index.schema.RefinementConfiguratioUpdater.records_";

	/**
	 * A map from refinement type name to refinement settings.
	 */
	private Map<String, String> mRefinementTypeToSettings;

	/**
	 * A map from refinement type name to refinement settings.
	 */
	private Map<String, RefinementSettings> mRefinementTypeToSettingsObject;

	/**
	 * Set the refinement type to refinement settings string map. "Settings" are a semi-colon separated list of
	 * colon separated key-value pairs, where the key is the bean property name, e.g "showNumRecords".
	 * 
	 * @param pRefinementTypeToSettings
	 *          map from refinement type to settings.
	 * @throws PropertyNotFoundException
	 */
	public void setRefinementTypeToSettings(Map<String, String> pRefinementTypeToSettings)
	    throws PropertyNotFoundException {
		// Both maps are replaced on every call; a null argument leaves an empty settings-object
		// map rather than null. For example, the value "showNumRecords:true;maxRecordsCount:5"
		// yields settings with STATS output and MAX_RECORDS_COUNT="5".
		mRefinementTypeToSettings = pRefinementTypeToSettings;
		mRefinementTypeToSettingsObject = new HashMap<String, RefinementSettings>();

		if (pRefinementTypeToSettings != null) {
			for (Map.Entry<String, String> entryCur : pRefinementTypeToSettings.entrySet()) {
				RefinementSettings settings = createRefinementSettings();
				settings.setPropertiesFromString(entryCur.getValue());
				mRefinementTypeToSettingsObject.put(entryCur.getKey(), settings);
			}
		}
	}

	public Map<String, String> getRefinementTypeToSettings() {
		return mRefinementTypeToSettings;
	}

	public Map<String, RefinementSettings> getRefinementTypeToSettingsObject() {
		return mRefinementTypeToSettingsObject;
	}

	/**
	 * A map from dimension name to refinement setting type.
	 */
	private Map<String, String> mDimensionNameToRefinementType = new HashMap<String, String>();

	/**
	 * Null becomes an empty map so that validateRefinementMaps can iterate and
	 * createRefinementsConfiguration can look up names without null checks.
	 */
	public void setDimensionNameToRefinementType(Map<String, String> pDimensionNameToRefinementType) {
		if (pDimensionNameToRefinementType != null) {
			mDimensionNameToRefinementType = pDimensionNameToRefinementType;
		} else {
			mDimensionNameToRefinementType = new HashMap<String, String>();
		}
	}

	public Map<String, String> getDimensionNameToRefinementType() {
		return mDimensionNameToRefinementType;
	}

	/**
	 * A set of dimension names to exclude from output to the config xml.
	 */
	private volatile Set<String> mExcludedDimensionNames = new HashSet<String>();

	/**
	 * A fresh set is built and then swapped into the volatile field, so includeInRefinementsConfig
	 * sees either the old set or the complete new one; duplicate names collapse.
	 */
	public void setExcludedDimensionNames(String[] pExcludedDimensionNames) {
		Set<String> setNew = new HashSet<String>();

		if (pExcludedDimensionNames != null) {
			setNew.addAll(Arrays.asList(pExcludedDimensionNames));
		}

		mExcludedDimensionNames = setNew;
	}

	public String[] getExcludedDimensionNames() {
		return mExcludedDimensionNames.toArray(new String[] {});
	}

	public Set<String> getExcludedDimensionNamesSet() {
		return mExcludedDimensionNames;
	}

	public RefinementConfigUpdater() {
		// Separators are converted to the platform's; the {appName} token is kept literally in the
		// sub-path.
		setFileSubPath("config/mdex/{appName}.refinement_config.xml".replace("/", File.separator));
	}

	/**
	 * Does the work to update the refinement config.
	 * 
	 * @param pContext
	 *          - indexing context
	 * @param pTask
	 *          - indexing task
	 * @param pExporter
	 *          - schema exporter
	 * @param pRecords
	 *          - submitted records
	 */
	@Override
	public void processSubmittedRecords(EndecaContext pContext, IndexingTask pTask, SchemaExporter pExporter,
	    Records pRecords) throws IndexingException {
		// When no file is found, this call's records are not added to the collected set either,
		// because that happens only in writeRefinementConfiguration.
		VirtualFile fileTarget = getFileToUpdate(pExporter.getIndexingApplicationConfiguration(), pContext);
		if (fileTarget == null) {
			vlogError("Failed to find a configured search refinement configuration XML file. "
			    + "Will not update refinement configuration.");
		} else {
			writeRefinementConfiguration(pContext, fileTarget, pRecords, pExporter);
		}
	}

	protected void writeRefinementConfiguration(EndecaContext pContext, VirtualFile pFile, Records pRecords,
	    SchemaExporter pExporter) throws IndexingException {
		String strKey = pExporter.getApplicationKeyFromContext(pContext);

		// Serializes the get-or-create of the shared Records attribute with the file rewrite, so
		// concurrent submissions for this instance cannot create two collections or interleave
		// writes.
		synchronized (this) {
			try {
				String strAttrRecords = RECORDS_PREFIX_ATTR_NAME + strKey;
				Records records = (Records) pContext.getGlobalAttribute(strAttrRecords);
				if (records == null) {
					records = pExporter.createEmptyRecords();
					pContext.setGlobalAttribute(strAttrRecords, records);
				}

				// Null input only logs; the file is left unchanged and nothing is added.
				if (pRecords != null && pRecords.getRecords() != null) {
					for (Record record : pRecords.getRecords()) {
						if (includeInRefinementsConfig(record)) {
							records.addRecord(record);
						}
					}

					// write all to disk
					writeRefinementsConfigurationToFile(records.getRecords(), pFile);
				} else {
					vlogError("Null records: {0}", pRecords);
				}
			} catch (IOException e) {
				// I/O failures, including wrapped XML writer errors, are logged here and not
				// rethrown, so the caller sees the step as completed.
				vlogError(e, "Error while updating {0}.", pFile);
			}
		}
	}

	/**
	 * Example: a record named "color" with type "dimension" is kept unless "color" is excluded;
	 * any other type, such as "property", is dropped.
	 */
	protected boolean includeInRefinementsConfig(Record pRecord) {
		String strName = pRecord.getOnlyValueForPropertyName("attribute.name");

		if (!getExcludedDimensionNamesSet().contains(strName)) {

			// We also only include records that are really dimensions
			if ("dimension".equals(pRecord.getOnlyValueForPropertyName("attribute.type"))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * XMLWriterException is wrapped as IOException so that writeRefinementConfiguration handles
	 * both failure kinds in one catch.
	 */
	protected void writeRefinementsConfigurationToFile(List<Record> pRecords, VirtualFile pFile) throws IOException {
		try {
			String strContent = createRefinementsConfiguration(pRecords);
			VirtualFileUtils.writeChars(pFile, "utf8", strContent.toCharArray());
		} catch (XMLWriterException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Creates the refinements configuration.
	 * 
	 * @param pRecords
	 *          - records to export
	 * @throws IOException
	 *           If an I/O error occurs
	 * @return a string containing the XML output
	 */
	public String createRefinementsConfiguration(List<Record> pRecords) throws IOException, XMLWriterException {
		// The whole document is built in memory first, so the file is written in a single call
		// only after generation succeeds.
		StringWriter writer = new StringWriter(2048);
		XMLWriter xw = new XMLWriter();
		xw.setWriter(writer);
		xw.setPrettyPrint(true);

		xw.writeXMLDeclaration();
		// The newline and DOCTYPE go straight to the underlying writer, placing the declaration
		// before the root element opened below.
		xw.getWriter().write("\n");
		xw.getWriter().write(DOCTYPE);
		xw.getWriter().write("\n");
		xw.writeOpenTag(REFINEMENTS_CONFIG_ELEM_NAME);

		Map<String, RefinementSettings> typeToSettings = getRefinementTypeToSettingsObject();
		RefinementSettings settingsDefault = typeToSettings.get(DEFAULT_REFINEMENT_TYPE_NAME);
		Map<String, String> dimNameToType = getDimensionNameToRefinementType();

		for (Record recordCur : pRecords) {
			String strName = recordCur.getOnlyValueForPropertyName("attribute.name");

			RefinementSettings settings;
			// Example: mapping "brand" to " compact " trims to "compact" and uses those settings.
			// An unmapped name uses the default, and an unknown type logs a warning and also uses
			// the default.
			String strOverrideType = dimNameToType.get(strName);
			if (strOverrideType != null) {
				vlogDebug("Using override type {0} for dimension {1}", strOverrideType, strName);
				RefinementSettings settingsFound = typeToSettings.get(strOverrideType.trim());
				if (settingsFound == null) {
					vlogWarning("Failed to find type {0}, using default", strOverrideType);
					settings = settingsDefault;
				} else {
					settings = settingsFound;
				}
			} else {
				vlogDebug("Using default type for dimension {0}", strName);
				settings = settingsDefault;
			}
			// One REFINEMENT element per record, in the order the records were collected.
			settings.outputRefinementsElement(xw, strName);
		}

		// Closes the REFINEMENTS_CONFIG root opened before the loop.
		xw.writeCloseTag();

		return writer.toString();
	}

	/**
	 * Matches the system identifier written in the DOCTYPE constant.
	 */
	@Override
	protected String getOutputSystemDoctype() {
		return "refinement_config.dtd";
	}

	/**
	 * Factory hook called for each entry in setRefinementTypeToSettings; a subclass may return a
	 * settings subclass whose extra bean properties setPropertiesFromString can then set.
	 */
	protected RefinementSettings createRefinementSettings() {
		return new RefinementSettings();
	}

	/**
	 * Validates that the refinement type and settings properties make sense.
	 * 
	 * @throws ServiceException
	 *           thrown if refinement type and settings aren't set up correctly.
	 */
	public void validateRefinementMaps() throws ServiceException {
		// The null branch is reached only if setRefinementTypeToSettings was never called, since
		// that setter always creates a map.
		Map<String, RefinementSettings> typeToSettings = getRefinementTypeToSettingsObject();

		if (typeToSettings == null) {
			throw new ServiceException("Property refinementTypeToSettings must be set (and must contain settins for "
			    + "a \"default\" type.");
		} else if (typeToSettings.get(DEFAULT_REFINEMENT_TYPE_NAME) == null) {
			throw new ServiceException("Property refinementTypeToSettings must contain settings for a "
			    + "\"default\" type. ");
		}

		// Types are trimmed the same way as in createRefinementsConfiguration, so every type
		// accepted here is also found at output time.
		for (Map.Entry<String, String> entryCur : getDimensionNameToRefinementType().entrySet()) {
			String strType = entryCur.getValue().trim();
			if (null == typeToSettings.get(strType)) {
				throw new ServiceException("Unknown refinement type \"" + strType + "\" specified for dimension "
				    + entryCur.getKey());
			}
		}
	}

	/**
	 * Settings objects for refinement config.
	 */
	public static class RefinementSettings {
		private String mSortType;

		private String mSortOrder;

		/**
		 * Nullable wrapper: null means the DVAL_COLLAPSE_THRESHOLD attribute is omitted.
		 */
		private Integer mDvalCollapseThreshold;

		/**
		 * Primitive, defaults to false; this alone decides whether a STATS element is written.
		 */
		private boolean mShowNumRecords;

		/**
		 * Written only inside STATS, so it has no effect unless showNumRecords is true.
		 */
		private Integer mMaxRecordsCount;

		/**
		 * Null omits COUNT; any non-null value forces a DYNAMIC_RANKING element.
		 */
		private Integer mCountRefinements;

		/**
		 * Setting this true forces a DYNAMIC_RANKING element; when that element is present, MORE
		 * is written either way.
		 */
		private boolean mShowMore;

		/**
		 * Three states: null omits TOP_REFINEMENTS_SORT, true gives "DYNAMIC_RANK", false gives
		 * "DEFAULT"; any non-null value forces a DYNAMIC_RANKING element.
		 */
		private Boolean mSortByDynamicRank;

		public RefinementSettings() {
		}

		public void setSortType(String pSortType) {
			mSortType = pSortType;
		}

		public String getSortType() {
			return mSortType;
		}

		public void setSortOrder(String pSortOrder) {
			mSortOrder = pSortOrder;
		}

		public String getSortOrder() {
			return mSortOrder;
		}

		public void setDvalCollapseThreshold(Integer pDvalCollapseThreshold) {
			mDvalCollapseThreshold = pDvalCollapseThreshold;
		}

		public Integer getDvalCollapseThreshold() {
			return mDvalCollapseThreshold;
		}

		public void setShowNumRecords(boolean pShowNumRecords) {
			mShowNumRecords = pShowNumRecords;
		}

		public boolean isShowNumRecords() {
			return mShowNumRecords;
		}

		public void setMaxRecordsCount(Integer pMaxRecordsCount) {
			mMaxRecordsCount = pMaxRecordsCount;
		}

		public Integer getMaxRecordsCount() {
			return mMaxRecordsCount;
		}

		public void setCountRefinements(Integer pCountRefinements) {
			mCountRefinements = pCountRefinements;
		}

		public Integer getCountRefinements() {
			return mCountRefinements;
		}

		public void setShowMore(boolean pShowMore) {
			mShowMore = pShowMore;
		}

		public boolean isShowMore() {
			return mShowMore;
		}

		public void setSortByDynamicRank(Boolean pSortByDynamicRank) {
			mSortByDynamicRank = pSortByDynamicRank;
		}

		public Boolean isSortByDynamicRank() {
			return mSortByDynamicRank;
		}

		public boolean needsStatsElement() {
			return isShowNumRecords();
		}

		/**
		 * Example: showMore false and countRefinements 10 yield an element with COUNT="10"
		 * MORE="FALSE". All three unset means no element.
		 */
		public boolean needsDynamicRankingElement() {
			if (isSortByDynamicRank() != null || isShowMore() || getCountRefinements() != null) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Attributes must be written between writeOpenTagOpen and writeOpenTagClose. The child
		 * elements are opened with writeOpenTagClose(true) and get no matching close call, while
		 * REFINEMENT is closed at the end.
		 */
		public void outputRefinementsElement(XMLWriter pWriter, String pDimensionName) throws IOException,
		    XMLWriterException {
			pWriter.writeOpenTagOpen(REFINEMENT_ELEM_NAME);
			outputRefinementAttributes(pWriter, pDimensionName);
			pWriter.writeOpenTagClose();

			if (needsStatsElement()) {
				pWriter.writeOpenTagOpen(STATS_ELEM_NAME);
				outputStatsAttributes(pWriter, pDimensionName);
				pWriter.writeOpenTagClose(true);
			}

			if (needsDynamicRankingElement()) {
				pWriter.writeOpenTagOpen(DYNAMIC_RANKING_ELEM_NAME);
				outputDynamicRankingAttributes(pWriter, pDimensionName);
				pWriter.writeOpenTagClose(true);
			}

			pWriter.writeCloseTag();
		}

		protected void outputRefinementAttributes(XMLWriter pWriter, String pDimensionName) throws IOException,
		                                                                                           XMLWriterException {
			// NAME is always written; the other three appear only when their values are non-null.
			pWriter.writeTagAttribute("NAME", pDimensionName);

			if (getSortType() != null) {
				pWriter.writeTagAttribute("SORT_TYPE", getSortType());
			}

			if (getSortOrder() != null) {
				pWriter.writeTagAttribute("SORT_ORDER", getSortOrder());
			}

			if (getDvalCollapseThreshold() != null) {
				pWriter.writeTagAttribute("DVAL_COLLAPSE_THRESHOLD", getDvalCollapseThreshold().toString());
			}
		}

		protected void outputStatsAttributes(XMLWriter pWriter, String pDimensionName) throws IOException,
		                                                                                      XMLWriterException {
			// Always true when reached through outputRefinementsElement, because STATS is written
			// only when showNumRecords is set.
			if (isShowNumRecords()) {
				pWriter.writeTagAttribute("NUM_RECORDS", "TRUE");
			}

			if (getMaxRecordsCount() != null) {
				pWriter.writeTagAttribute("MAX_RECORDS_COUNT", getMaxRecordsCount().toString());
			}
		}

		protected void outputDynamicRankingAttributes(XMLWriter pWriter, String pDimensionName) throws IOException,
		                                                                                               XMLWriterException {
			if (getCountRefinements() != null) {
				pWriter.writeTagAttribute("COUNT", getCountRefinements().toString());
			}

			// Unlike the other attributes, MORE appears whenever the element is written.
			pWriter.writeTagAttribute("MORE", isShowMore() ? "TRUE" : "FALSE");

			if (isSortByDynamicRank() != null) {
				pWriter.writeTagAttribute("TOP_REFINEMENTS_SORT",
				    isSortByDynamicRank().booleanValue() ? "DYNAMIC_RANK" : "DEFAULT");
			}
		}

		/**
		 * Sets a list of properties in this object as specified in the pString.
		 * 
		 * @param pString
		 *          semicolon separated list of property name-property values.
		 * @throws PropertyNotFoundException
		 */
		public void setPropertiesFromString(String pString) throws PropertyNotFoundException, IllegalArgumentException {
			// Null leaves every property unchanged.
			if (pString == null) {
				return;
			}

			// Example: "sortType:alpha; showMore:true;;" splits into entries, trims them, and
			// skips the empty ones. Each entry splits at its first colon, so values may contain
			// colons, and DynamicBeans converts the string to the property's type. Entries applied
			// before a malformed one or an unknown key stay applied.
			String[] entries = StringUtils.splitStringAtCharacter(pString, ';');
			for (String strEntry : entries) {
				strEntry = StringUtils.trimToNull(strEntry);
				if (strEntry != null) {
					int idxColon = strEntry.indexOf(":");
					if (idxColon == -1) {
						throw new IllegalArgumentException("Missing colon in element of " + pString);
					}

					String strKey = strEntry.substring(0, idxColon).trim();
					String strValue = strEntry.substring(idxColon + 1).trim();
					DynamicBeans.setPropertyValueFromString(this, strKey, strValue);
				}
			}
		}
	}

}
