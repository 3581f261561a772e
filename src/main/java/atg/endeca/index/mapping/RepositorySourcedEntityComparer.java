package atg.endeca.index.mapping;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.core.util.StringUtils;
import atg.endeca.index.EndecaIndexingOutputConfig;
import atg.endeca.index.record.Record;
import atg.endeca.mapping.RepositorySourcedEntity;
import atg.nucleus.logging.LoggingFormatter;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.search.indexing.IndexingException;
import atg.repository.search.indexing.IndexingOutputConfig;
import atg.repository.search.indexing.producer.UpdateFromRequestVariantProducer;
import atg.repository.search.indexing.specifier.OutputItemSpecifier;
import atg.repository.search.indexing.specifier.OutputProperty;
import atg.repository.search.indexing.specifier.PropertyTypeEnum;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class does spot comparison checks between the flattened mapped repository item (as mapped by the wrapping
 * mapper) and an actual repository item to identify faults or destructive mapping behaviors.
 */
public class RepositorySourcedEntityComparer extends LoggingFormatter {
    public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/mapping/RepositorySourcedEntityComparer.java#3 $$Change: 1174377 $";

    private WrappingMapper mWrappingMapper;

    /**
     * @param pWrappingMapper
     *        the wrapping mapper to set
     */
    public void setWrappingMapper(WrappingMapper pWrappingMapper) {
        this.mWrappingMapper = pWrappingMapper;
    }

    /**
     * @return the wrappingMapper
     */
    public WrappingMapper getWrappingMapper() {
        return this.mWrappingMapper;
    }

    /**
     * @param pWrappingMapper
     */
    public RepositorySourcedEntityComparer(WrappingMapper pWrappingMapper) {
        super(pWrappingMapper);
        this.mWrappingMapper = pWrappingMapper;
    }

    /**
     * Compares the actual RepositoryItem with properties from pEntity (which should be the entity for the corresponding
     * map saved with the top level item).
     * 
     * @param pEntity
     *        the initialized RepositorySourcedEntity as initialized by the WrappingMapper
     * @return a list of error messages or empty if no errors caught
     */
    public List<String> compareRepositoryItemToMap(RepositorySourcedEntity pEntity) {
        // The result is never null. A RepositoryException anywhere in the loop ends the remaining
        // checks and is added as one entry.
        List<String> errorsAndWarnings = new ArrayList<String>();
        try {
            Map<String, Object> mapRepoProps = pEntity.getRepositoryNamedValues();
            WrappingMapper wm = getWrappingMapper();

            EndecaIndexingOutputConfig ioc = wm.getIndexingOutputConfig();

            RepositoryItem ritem = pEntity.getTopLevelRepositoryItem();

            List<OutputProperty> propsOut = ioc.getAllOutputProperties();

            for (OutputProperty opropCur : propsOut) {
                // Suppressed and non-repository properties have no repository value to compare
                // against.
                if (opropCur.isSuppress() || opropCur.isNonRepositoryProperty())
                    continue;

                // Skip special "$" source paths other than $repositoryId
                String strPropPath = opropCur.getSourcePropertyPath();
                // The skip tests the source path, but the exception tests the property name. Only
                // a property named $repositoryId gets through with a $ path.
                if (strPropPath.contains("$") && !"$repositoryId".equals(opropCur.getPropertyName())) {
                    vlogDebug("skipping {0}", strPropPath);
                    continue;
                }

                // A property under a multi-valued parent can yield zero or many values per record,
                // so a single-value compare would mislead. It is compared only when that multi
                // parent is the repository-item specifier itself.
                OutputItemSpecifier specMulti = getFirstMultiParentSpecifier(opropCur);
                if (specMulti != null) {
                    // The above test assumes predecessor multis to property produce 0-or-many values.
                    // This exception handles the "repositoryItem" multi-value simulation that isn't
                    // allowed at the top level.
                    if (!specMulti.getAbsolutePropertyPath().equals(
                        wm.getRepositoryItemIdentifyingOutputProperty().getParentSpecifier().getAbsolutePropertyPath()))
                        continue;
                }

                // Stays false when reading the mapped values fails and becomes true once the
                // repository side is being read. Only a failure on the mapped side is excused by a
                // subtype limiter.
                boolean bGotOneValue = false;

                // CollectionPropertyNotFoundException must be caught before its superclass
                // PropertyNotFoundException. Multi-entry collections are skipped silently rather
                // than reported.
                try {
                    // This will potentially drill into Collection values and take non-null ones
                    Object valEquiv = getSubPathPropertyValue(mapRepoProps, strPropPath, pEntity, opropCur);
                    bGotOneValue = true;
                    Object valRepo = getSubPathPropertyValue(ritem, strPropPath, pEntity, opropCur);

                    // some crude handling of types :
                    // TODO work out how to handle other types as we run into them

                    boolean bMatched;
                    // Both null is a match. If only one is null, it matches only when the mapped
                    // value is null and the repository value is an empty Collection or Map.
                    if (valRepo == null && valEquiv == null) {
                        bMatched = true;
                    } else if (valRepo == null || valEquiv == null) {
                        System.out.println("valRepo = " + valRepo + ", valEquiv = " + valEquiv);

                        // this is to avoid an NPE, we are trying to consider empty but not null Vectors to be "equal" to null
                        if (valEquiv == null
                                && ((valRepo instanceof Collection && ((Collection) valRepo).isEmpty()) || (valRepo instanceof Map && ((Map) valRepo)
                                        .isEmpty())))
                            bMatched = true;
                        else
                            bMatched = false;
                    } else if (valRepo instanceof Date && valEquiv instanceof Date) {
                        // DATE losses it's fraction value
                        long msecDiff = ((Date) valRepo).getTime() - ((Date) valEquiv).getTime();
                        // Dates within 2 s count as equal, since mapped dates carry whole seconds
                        // only. For example, 12:00:00.900 against 12:00:00.000 differs by 900 ms
                        // and matches.
                        bMatched = Math.abs(msecDiff) < 2000;
                    } else if (valRepo == null && valEquiv instanceof Number && ((Number) valEquiv).intValue() == 0) {
                        bMatched = true;
                    } else {
                        // valRepo is non-null here. equals is type-strict, so Integer 5 and Long 5
                        // do not match.
                        bMatched = valRepo.equals(valEquiv);
                    }

                    if (!bMatched) {
                        String strWarning =
                            MessageFormat.format("Equiv value does not match repo value for property {2} ({0} != {1})",
                                valEquiv, valRepo, strPropPath);
                        errorsAndWarnings.add(strWarning);
                        if (isLoggingWarning())
                            this.logWarning(strWarning);
                    } else {
                        vlogInfo("Matched property {0}", strPropPath);
                    }
                } catch (CollectionPropertyNotFoundException cpe) {
                    // ignore any missing properties that drill down into Collections
                } catch (PropertyNotFoundException pnf) {
                    // How to distinquish actual not found property vs. one limited by subtype ? Perhaps special exception ?
                    // At least ignore specific subtype property READ failures as there are SchemaException failures
                    // that are missed during validation but produce missing property failures on reading instances
                    // that don't match the subtype...
                    if (!bGotOneValue && hasSubTypeLimiter(opropCur))
                        continue;

                    // LoggingFormatter.format reads the bean property that {0.sourcePropertyPath} names,
                    // which java.text.MessageFormat would refuse.
                    String strError = format("Failed to find property {0.sourcePropertyPath}", opropCur);
                    errorsAndWarnings.add(strError);
                    if (isLoggingError())
                        logError(strError, pnf);
                }
            }
        } catch (RepositoryException rexc) {
            // Reached only for errors outside the per-property catches, such as fetching the
            // top-level item. Any properties not yet checked are skipped.
            this.logError(rexc);
            errorsAndWarnings.add(rexc.toString());
        }

        return errorsAndWarnings;
    }

    /**
     * Checks for subtype limiting specifiers anywhere.
     * 
     * @param pProperty
     * @return
     */
    protected boolean hasSubTypeLimiter(OutputProperty pProperty) {
        // Checks the property first, then every ancestor specifier up to the root.
        if (pProperty.getSubtypeName() != null)
            return true;

        // walk up spec list and if any of them have a subtype, indicate true
        for (OutputItemSpecifier spec = pProperty.getParentSpecifier(); spec != null; spec = spec.getParentSpecifier())
            if (spec.getSubtypeName() != null)
                return true;

        return false;
    }

    /**
     * Gets the value of a sub-property that may appear on a property that is actually a Collection. If such a
     * Collection holds exactly one entry, the property is read from that entry.
     * 
     * @param pBean
     * @param pPropertyName
     * @return
     * @throws PropertyNotFoundException
     */
    @SuppressWarnings("unchecked")
    protected Object getSubPathPropertyValue(Object pBean, String pPropertyName, RepositorySourcedEntity pEntity,
                                             OutputProperty pOutputProperty) throws PropertyNotFoundException {
        Object objValue = pBean;

        // See if we have to handle $repositoryItem vs. repositoryItem
        WrappingMapper wm = getWrappingMapper();
        String strRepositoryItemProperty =
            wm.getRepositoryItemIdentifyingOutputProperty().getParentSpecifier().getAbsolutePropertyPath();
        // Paths under the repository-item specifier have that prefix stripped and are read from
        // one chosen item. For example, with specifier path "sku", "sku.price" reads "price" from
        // the chosen sku.
        if (!StringUtils.isEmpty(strRepositoryItemProperty) && pPropertyName.startsWith(strRepositoryItemProperty + ".")) {
            // see if the repository item supported property is a Collection, then we have to get
            // the "correct" entry in the Collection in order to query the submember property
            boolean bFound = false;
            Object objItem = DynamicBeans.getSubPropertyValue(pBean, strRepositoryItemProperty);
            RepositoryItem item;
            try {
                // Fetched before the collection check. A failure here surfaces as
                // PropertyNotFoundException("repositoryItem").
                item = pEntity.getRepositoryItem();
            } catch (RepositoryException rexc) {
                throw new PropertyNotFoundException("repositoryItem");
            }
            if (objItem instanceof Collection) {
                Collection collItem = (Collection) objItem;
                // An empty collection yields null without reading any sub-property.
                if (collItem.size() == 0)
                    return null;
                // Choice order: the sole entry, else the entity's own item if the collection
                // contains it. Otherwise it falls back to the entity's item after the warning.
                if (collItem.size() == 1) {
                    // then there's only one choice by default
                    objValue = collItem.iterator().next();
                    bFound = true;
                } else if (collItem.contains(item)) {
                    // then we'll use the current item
                    objValue = item;
                    bFound = true;
                } else {
                    vlogWarning("Failed to find repo item in {0}", collItem);
                }
            }

            try {
                if (!bFound)
                    objValue = pEntity.getRepositoryItem();

                // If the item lookup throws, the prefix is kept and the full path is read from the
                // previous objValue.
                pPropertyName = pPropertyName.substring((strRepositoryItemProperty + ".").length());
            } catch (RepositoryException rexc) {
                // ignored
            }
        }

        // Consumes one dot-separated segment per pass. For example, "a.b.c" reads a, then b from
        // that value, then c.
        for (;;) {
            int ix = pPropertyName.indexOf('.');
            String name;
            if (ix == -1)
                name = pPropertyName;
            else {
                name = pPropertyName.substring(0, ix);
                pPropertyName = pPropertyName.substring(ix + 1);
            }

            try {
                objValue = DynamicBeans.getPropertyValue(objValue, name);
            } catch (PropertyNotFoundException pne) {
                // With a subtype limiter, the missing segment is logged and the value is null.
                if (!(objValue instanceof Collection)) {
                    // ignore missing property issues if the current property has a subtype specifier
                    // that may prevent it from existing...
                    if (hasSubTypeLimiter(pOutputProperty)) {
                        vlogWarning("Ignoring not found property {0} because of subtype specifier", pOutputProperty
                            .getSourcePropertyPath());
                        return null;
                    } else
                        // this looks bad, the sub property can't be found in the explicit mapping
                        throw pne;
                } else {
                    // we have an issue, drill into some "multi" Collection
                    Collection collValue = (Collection) objValue;
                    vlogDebug("Collection property: {0}, size = {1}", name, collValue.size());
                    // Empty collection gives null. More than one entry throws
                    // CollectionPropertyNotFoundException, which the caller ignores. Exactly one
                    // entry is read through.
                    if (collValue.size() == 0)
                        return null;
                    else if (collValue.size() != 1) {
                        vlogWarning("Multi-value collection found when resolving property {0}, ignoring", pOutputProperty
                            .getSourcePropertyPath());
                        throw new CollectionPropertyNotFoundException(pOutputProperty.getSourcePropertyPath());
                    }

                    Object objFirst = collValue.iterator().next();
                    objValue = DynamicBeans.getPropertyValue(objFirst, name);
                }
            }

            // stop early on a null value for an intermediate level of the property hierarchy
            if (objValue == null && ix != -1)
                break;

            // Stops after the last segment. With the null check above, a null at an intermediate
            // level returns null instead of reading further.
            if (ix == -1)
                break;
        }

        return objValue;
    }

    /**
     * Get the first parent specifier of pOutputProperty that is a "multi-value item". Returns null if pOutputProperty has
     * no multi-value items in its hierarchy.
     * 
     * @param pOutputProperty
     * @return
     */
    protected OutputItemSpecifier getFirstMultiParentSpecifier(OutputProperty pOutputProperty) {
        return getFirstMultiParentSpecifier(pOutputProperty.getParentSpecifier());
    }

    /**
     * Find first parent specifier that is a multi-value item that will enumerate 0-or-more top level items.
     * 
     * @param pSpecifier
     * @return
     */
    @SuppressWarnings("unchecked")
    protected OutputItemSpecifier getFirstMultiParentSpecifier(OutputItemSpecifier pSpecifier) {
        WrappingMapper wm = getWrappingMapper();

        // don't look for multi-specifiers on top document level specifiers as they are
        // "illusionary" in that they represent the implicit top-level of the mapped data
        // so to avoid problems with identifying repository item, just don't take any part of
        // it as a multi-specifier
        List<OutputItemSpecifier> docLevelSpecifiers =
            Arrays.asList(wm.getIndexingOutputConfig().getDocumentLevelSpecifiers());

        // specFound is overwritten while walking up, so the result is the multi specifier nearest
        // the root. For chain a(multi) > b(multi) > property, it returns a.
        OutputItemSpecifier specFound = null;
        for (OutputItemSpecifier specCur = pSpecifier; specCur != null; specCur = specCur.getParentSpecifier()) {
            // Document-level specifiers are never returned, but the walk continues past them to
            // their parents.
            if (docLevelSpecifiers.contains(specCur))
                continue; // skip this level

            if (specCur.isMulti())
                specFound = specCur;
            else {
                RepositoryPropertyDescriptor rpd = specCur.getPropertyDescriptor();
                // A specifier with no property descriptor counts as single-valued.
                if (rpd != null && rpd.isMultiValued())
                    specFound = specCur;
            }
        }

        return specFound;
    }

    /**
     * Is true if the supplied repo property is a multi-card type (include the implicit form of lists and maps), or has an
     * ancestor property which is.
     * 
     * @param pOutputProperty
     * @return
     */
    protected boolean hasMultiParent(OutputProperty pOutputProperty) {
        return null != getFirstMultiParentSpecifier(pOutputProperty.getParentSpecifier());
    }

    /**
     * Coerce the string values (nested map structure) from pStringValuesMap to objects that match the OutputProperty types
     * that would be used when generating records normally.
     * 
     * @param pStringValuesMap
     *        what we need.
     * @return a map which has the same structure, but with objects as values.
     */
    public Map<String, List<Object>> coerceToOutputPropertyTypes(Map<String, List<String>> pStringValuesMap) {
        Map<String, List<Object>> mapResult = new HashMap<String, List<Object>>();

        // For each value in pStringValuesMap coerce it to the correct type :
        for (Map.Entry<String, List<String>> entryCur : pStringValuesMap.entrySet()) {
            String strName = entryCur.getKey();

            List<String> listValues = entryCur.getValue();
            // A null list drops the key from the result. An empty list is kept as an empty list.
            if (listValues == null)
                continue;

            OutputProperty oprop = getWrappingMapper().getOutputPropertyForOutputPropertyName(strName);
            // Names with no OutputProperty keep their raw String values.
            if (oprop == null)
                vlogWarning("Could not find OutputProperty for {0}, treating as String.", strName);

            List<Object> listCoercedValues = new ArrayList<Object>(listValues.size());
            mapResult.put(strName, listCoercedValues);
            for (String strValue : listValues) {
                if (oprop == null)
                    listCoercedValues.add(strValue);
                else
                    listCoercedValues.add(coerceToOutputPropertyType(oprop, strValue));
            }
        }

        return mapResult;
    }

    /**
     * Coerce pValue to the correct type (presumably the type of the output property). This method is considered pretty
     * fragile if EII changes any of the assumptions it requires.
     * 
     * 
     * @param pProperty
     *        the property used to coerce to a standard type.
     * @param pValue
     *        the value that sometimes needs to be converted.
     * @return an object that is the type required for pProperty
     */
    protected Object coerceToOutputPropertyType(OutputProperty pProperty, String pValue) {
        PropertyTypeEnum propType = pProperty.getPropertyType();

        // A null value is returned before any type handling, so it never reaches the parsers.
        if (pValue == null)
            return null;

        if (propType == null || propType == PropertyTypeEnum.UNKNOWN) {
            if (isLoggingDebug())
                logDebug("Unknown type for property " + pProperty.getOutputName() + ", assuming String");
            propType = PropertyTypeEnum.STRING;
        }

        if (PropertyTypeEnum.STRING == propType || PropertyTypeEnum.ENUM == propType || PropertyTypeEnum.TEXT == propType ||
            PropertyTypeEnum.INFO == propType)
            return pValue;

        if (PropertyTypeEnum.BOOLEAN == propType) {
            // Only "1" or "true" (any case) give TRUE. Every other string, including "yes" or "",
            // gives FALSE.
            if ("1".equals(pValue) || "true".equalsIgnoreCase(pValue))
                return Boolean.TRUE;
            // Anything other than "1" or "true" is considered false
            else {
                return Boolean.FALSE;
            }
        }

        if (propType == PropertyTypeEnum.DATE) {
            // "0" means no date. Other values are milliseconds since 1970, as the record formatter
            // writes them, so "1000" becomes Date(1000 ms). Non-numeric text throws
            // NumberFormatException.
            if ("0".equals(pValue))
                return null;

            // DATE values come back as the number of milliseconds since 1970.
            long lResult = Long.parseLong(pValue);
            return new Date(lResult);
        }

        if (propType == PropertyTypeEnum.FLOAT) {
            // Malformed numbers throw NumberFormatException out of coerceToOutputPropertyTypes.
            // The same holds for INTEGER below.
            return Float.parseFloat(pValue);
        }

        if (propType == PropertyTypeEnum.INTEGER) {
            return Integer.parseInt(pValue);
        }

        // Any type without a branch above aborts the whole map coercion.
        throw new IllegalArgumentException("Don't know how to convert " + pValue + " to a " + propType);
    }

    /**
     * Creates a set of test flattened mapped maps for pId but does not go back to the repository to get actual property
     * values. The purpose of this call is to possibly catch mapping anomilies without going back and forth from the
     * database.
     * 
     * @param pId
     * @return a collection of flattened maps, may have more than one entry if there is contextualization.
     * @throws IndexingException
     */
    public List<Map<String, List<Object>>> createTestFlattenedMapsForId(String pId) throws IndexingException {
        List<Record> records = getWrappingMapper().getIndexingOutputConfig().generateTestRecords(pId);
        vlogInfo("records {0}", records);

        List<Map<String, List<Object>>> listResult = new ArrayList<Map<String, List<Object>>>();

        for (Record recordCur : records) {
            // the data coming out of generateTestRecords has Strings for values,
            // so have to coerce to the corresponding output property type
            Map<String, List<Object>> mapCoerced = coerceToOutputPropertyTypes(recordCur.getNameToValuesMap());
            // One coerced map is added per record, in record order.
            listResult.add(mapCoerced);
        }

        return listResult;
    }

    /**
     * This method is used to take a a record as generated by the repository; can be run within the context of the actual
     * contextualization or not.
     * 
     * @param pRecord
     *        the record to compare
     * @return
     * @throws IndexingException
     */
    public List<String> wrapRecordAndCompareToRepositoryItem(Record pRecord) throws IndexingException {
        final Map<String, List<Object>> mapCoerced = coerceToOutputPropertyTypes(pRecord.getNameToValuesMap());
        vlogInfo("coercedMap: {0}", mapCoerced);

        // final so the anonymous helper below can add to it.
        final List<String> errorsAndWarnings = new ArrayList<String>();

        WrappingMapper wrappingMapper = getWrappingMapper();

        // create a repositorySourcedEntity from the coerced map
        final RepositorySourcedEntityImpl rse = new RepositorySourcedEntityImpl(wrappingMapper, mapCoerced, null, pRecord);
        vlogInfo("repositorySourcedEntity = {0}", rse);
        vlogInfo("repositorySourcedEntity.repoNamedValues = {0}", rse.getRepositoryNamedValues());
        // Item lookup failures are recorded, and the comparison still runs.
        try {
            vlogInfo("repositorySourcedEntity.repoItem = {0}", rse.getRepositoryItem());
            vlogInfo("repositorySourcedEntity.topLevelRepoItem = {0}", rse.getTopLevelRepositoryItem());
        } catch (RepositoryException rexc) {
            errorsAndWarnings.add(rexc.toString());
            if (isLoggingError())
                logError(rexc);
        }

        // now go get the url property for the record, which should be a context...
        // but don't bomb out if it's not found or something...
        String strUrl = null;

        // but only try when we can
        OutputProperty opropUrl = wrappingMapper.getSourcePropertyPathToOutputProperty().get("$url");

        // Without a $url mapping, strUrl stays null and the record is compared with no context.
        if (opropUrl != null) {
            strUrl = (String) rse.getValue().get(opropUrl.getOutputName());
        }

        if (strUrl == null) {
            vlogDebug("Comparing with no context");

            // okay, again from the repositorySourcedEntity, create a new Map
            // and compare with the passed in entry...
            errorsAndWarnings.addAll(compareRepositoryItemToMap(rse));
        } else {
            // don't set up unless we have to... should be null if there's only default context...
            try {
                // The comparison runs inside doWithState, under whatever request state execute
                // sets up for strUrl.
                new UpdateFromRequestVariantProducer.UpdateAndRestoreRequestStateHelper<Object, Exception>() {
                    public Object doWithState(DynamoHttpServletRequest pRequest, IndexingOutputConfig pConfig,
                                              Map<String, String> pUniqueParams) throws Exception {
                        // using the rse object here, check the itemToPropertyValues for
                        // differences
                        errorsAndWarnings.addAll(compareRepositoryItemToMap(rse));

                        return null;
                    }
                }.execute(ServletUtil.getCurrentRequest(), wrappingMapper.getIndexingOutputConfig(), strUrl);
            } catch (Exception exc) {
                // Exceptions from the helper are recorded, as item lookup failures are.
                errorsAndWarnings.add(exc.toString());
                if (isLoggingError())
                    logError(exc);
            }
        }

        return errorsAndWarnings;
    }

    /**
     * An exception that is thrown to indicate that a Collection is being traverse. Maybe we need to handle this more in
     * the case where Collection is empty and a sub-property is being accessed ?
     */
    @SuppressWarnings("serial")
    class CollectionPropertyNotFoundException extends PropertyNotFoundException {
        /**
         * @param pMessage
         */
        public CollectionPropertyNotFoundException(String pMessage) {
            // Thrown for multi-entry collections. As a PropertyNotFoundException subtype it passes
            // existing throws clauses, and compareRepositoryItemToMap catches it first and ignores
            // it.
            super(pMessage);
        }

        /**
         * @param pMessage
         * @param pException
         */
        public CollectionPropertyNotFoundException(String pMessage, Exception pException) {
            super(pMessage, pException);
        }

        /**
         * @param pException
         */
        public CollectionPropertyNotFoundException(Exception pException) {
            super(pException);
        }
    }
}
