package atg.endeca.index;

import atg.nucleus.logging.LoggingFormatter;
import atg.repository.search.indexing.specifier.OutputItemSpecifier;
import atg.repository.search.indexing.specifier.OutputProperty;

import java.text.MessageFormat;
import java.util.Map;

/**
 * Changes output property names of an output item specifier.
 * <p>
 * Property paths matching one of the configured replaceWithTypePrefixes are replaced with the item type,
 * and the configured prefix and suffix replacement maps are applied to each output name.
 * Each change is recorded in the property's {@link PropertyTransformationRecord}.
 *
 * @see EndecaIndexingOutputConfig
 */
public class PropertyNameMunger extends LoggingFormatter {

    public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/PropertyNameMunger.java#4 $$Change: 1179550 $";
    
    EndecaIndexingOutputConfig mIndexingOutputConfig;
    Map<OutputProperty, PropertyTransformationRecord> mPropToTrans;
    
    EndecaIndexingOutputConfig getIndexingOutputConfig() {
        return mIndexingOutputConfig;
    }
    
    /**
     * A map set explicitly replaces the one held by the output config.
     */
    public Map<OutputProperty, PropertyTransformationRecord> getOutputPropertyToTransformations() {
        if (mPropToTrans != null) return mPropToTrans;
        return getIndexingOutputConfig().getOutputPropertyToTransformations();
    }

    public void setOutputPropertyToTransformations(Map<OutputProperty, PropertyTransformationRecord> pPropToTrans) {
        mPropToTrans = pPropToTrans;
    }

    public PropertyNameMunger(EndecaIndexingOutputConfig pIndexingOutputConfig) {
        // The config also serves as the logging source for this formatter.
        super(pIndexingOutputConfig);
        mIndexingOutputConfig = pIndexingOutputConfig;
    }
    /**
     * Builds this specifier's property path and renames its outputs, then recurses into sub-items
     * with that path as their parent. For example, with "." configured and type "product", the
     * root path is "product" and a sub-item "childSKUs" gets "product.childSKUs". If that path is
     * itself configured, it becomes the sub-item's own type, such as "sku".
     */
    protected void mungeAllOutputPropertyNames(OutputItemSpecifier pSpecifier, String pParentPropertyPath) {

        // If '.' is among the replaceWithTypePrefixes, the root properties are prefixed
        // with the item type.
        String strParentPath = pParentPropertyPath;
        // The item-type prefix for "." applies only at the root, where no parent path was passed
        // in.
        if (strParentPath == null && isReplaceWithTypePrefix(".")) {
            // only prefix if there is no parent property
            if (pSpecifier.getItemDescriptorName() != null) strParentPath = pSpecifier.getItemDescriptorName();
            else vlogWarning("Unable to prefix root with item type because item type is not set.");
        }

        // Build the property path of this specifier from the parent path and the property name.
        StringBuilder strbuf = new StringBuilder();
        if (strParentPath != null) strbuf.append(strParentPath);
        if (pSpecifier.getPropertyName() != null) {
            // The dot is added only between two parts, so a lone part has no leading separator.
            if (strbuf.length() != 0) strbuf.append(".");
            strbuf.append(pSpecifier.getPropertyName());
        }

        // check to see if we should be prefixing ourselves with our type
        String strPropertyPath = (strbuf.length() > 0 ? strbuf.toString() : null);
        // Either the relative path or the specifier's absolute path may trigger the swap. When the
        // type is unknown, the computed path is kept.
        if (isReplaceWithTypePrefix(strPropertyPath) || isReplaceWithTypePrefix(pSpecifier.getAbsolutePropertyPath())) {
            if (pSpecifier.getItemDescriptorName() != null) strPropertyPath = pSpecifier.getItemDescriptorName();
            else vlogWarning("Unable to use type prefix with specifier {0} with item type because item type is not set.", pSpecifier);
        }

        // Munge all output properties and apply any prefix or suffix configuration rules.
        mungeOutputPropertyNames(pSpecifier, pSpecifier.getMetaProperties(), strPropertyPath);
        mungeOutputPropertyNames(pSpecifier, pSpecifier.getTextProperties(), strPropertyPath);
        mungeOutputPropertyNames(pSpecifier, pSpecifier.getGenerativeMetaProperties(), strPropertyPath);
        mungeOutputPropertyNames(pSpecifier, pSpecifier.getGenerativeTextProperties(), strPropertyPath);

        // iterate over all the sub-items
        for (OutputItemSpecifier specCur : pSpecifier.getSubItems()) mungeAllOutputPropertyNames(specCur, strPropertyPath);
    }
    /**
     * Null or empty arrays and null entries are skipped.
     */
    protected void mungeOutputPropertyNames(OutputItemSpecifier pSpecifier, OutputProperty[] pProperties, String pParentPath) {
        if (pProperties == null || pProperties.length == 0) return;
        // determine if we need to use a type prefix
        boolean bReplacingWithType = isReplaceWithTypePrefix(pParentPath)
            || isReplaceWithTypePrefix(pSpecifier.getAbsolutePropertyPath());
        // The type is chosen in this order: the property's subtype name, then its parent subtype
        // descriptor's name, then the specifier's type.
        String strSpecTypeName = pSpecifier.getItemDescriptorName();
        for (OutputProperty propertyCur : pProperties) {
            if (propertyCur == null) continue;
            String strParentPath;
            if (!bReplacingWithType) strParentPath = pParentPath;
            else {
                // we need to compute an item type to use for the prefix
                if (propertyCur.getSubtypeName() != null) strParentPath = propertyCur.getSubtypeName();
                else if (propertyCur.getParentSubtypeItemDescriptor() != null)
                    strParentPath = propertyCur.getParentSubtypeItemDescriptor().getItemDescriptorName();
                else strParentPath = strSpecTypeName;
                // warn if we could not compute a type name
                if (strParentPath == null) {
                    vlogWarning("Could not replace prefix \"{0}\" or \"{1}\" with type, because couldn't determine type.",
                    pParentPath, pSpecifier.getAbsolutePropertyPath());
                    // With no type found, the property keeps the plain parent path.
                    strParentPath = pParentPath;
                }
            }

            mungeProperty(pSpecifier, propertyCur, strParentPath);

        }
    }

    /**
     * @return true if we should replace a property prefix with a type.
     */
    protected boolean isReplaceWithTypePrefix(String pPropertyPath) {
        // The match is exact, not a prefix match, and a null path never matches. Configured
        // entries must be non-null.
        String[] prefixes = getIndexingOutputConfig().getReplaceWithTypePrefixes();
        if (pPropertyPath == null || prefixes == null) return false;
        for (String strCur : prefixes) if (strCur.equals(pPropertyPath)) return true;
        return false;
    }
    /**
     * Joins the parent path to the property name, then applies the prefix rules and then the
     * suffix rules, so suffix keys see the prefixed result. A null parent leaves the bare name.
     */
    protected void mungeProperty(OutputItemSpecifier pSpecifier, OutputProperty pProperty, String pParentPath) {
        // output names taken from the configuration are kept
        if (pProperty.getOutputNameIsFromConfig()) return;

        // add the parent's name to the property name to get a path
        String strPath = pProperty.getPropertyName();
        // For example, parent "sku" and name "color" give "sku.color".
        if (pParentPath != null) strPath = pParentPath + "." + strPath;

        // apply default-based rules
        strPath = applyPrefixReplacementMap(pProperty, strPath);
        strPath = applySuffixReplacementMap(pProperty, strPath);

        // if the property name was changed, install it
         if (pProperty.getOutputName() != null && pProperty.getOutputName().equals(strPath)) {
            // leave the property path unchanged
            vlogDebug("Output name {0.outputName} unchanged", pProperty);
        } else {
            // rename the output property
            String strMessage = MessageFormat.format("Changed output name {0} to {1}",
                pProperty.getOutputName(), strPath);

            // save this transformation for later
            PropertyTransformationRecord ptransformation =  getOutputPropertyToTransformations().get(pProperty);
            // Every output property being renamed needs an entry in the transformation map.
            ptransformation.addTransformationMessage(strMessage);
            if (isLoggingDebug()) logDebug(strMessage);

            // install the new output name on the property
            pProperty.setOutputName(strPath);
        }
    }
    /**
     * The first entry in the map's iteration order whose key starts the path wins, and only one
     * entry applies. For example, {"product.":"p."} turns "product.displayName" into
     * "p.displayName".
     */
    public String applyPrefixReplacementMap(OutputProperty pProperty, String pPropertyPath) {
        Map<String,String> mapPrefixes = getIndexingOutputConfig().getPrefixReplacementMap();
        String strResult = pPropertyPath;
        if (mapPrefixes != null) for (Map.Entry<String,String> entryCur : mapPrefixes.entrySet()) {
            if (pPropertyPath.startsWith(entryCur.getKey())) {
                strResult = entryCur.getValue() + pPropertyPath.substring(entryCur.getKey().length());
                break;
            }
        }
        // This is a reference comparison. Any matching entry yields a new string, so it is
        // recorded even if the text comes out the same.
        if (strResult != pPropertyPath) {
            String strMessage = MessageFormat.format("Prefix replacement changed \"{0}\" to \"{1}\".",
                pPropertyPath, strResult);
            getTransformationRecord(pProperty).addTransformationMessage(strMessage);
            if (isLoggingDebug()) logDebug(strMessage);
        }
        return strResult;
    }
    /**
     * The first entry whose key ends the path wins. For example, {".id":".key"} turns "p.sku.id"
     * into "p.sku.key".
     */
    public String applySuffixReplacementMap(OutputProperty pProperty, String pPropertyPath) {
        Map<String,String> mapSuffixes = getIndexingOutputConfig().getSuffixReplacementMap();
        String strResult = pPropertyPath;
        if (mapSuffixes != null) for (Map.Entry<String,String> entryCur : mapSuffixes.entrySet()) {
            if (pPropertyPath.endsWith(entryCur.getKey())) {
                strResult = pPropertyPath.substring(0, pPropertyPath.length() - entryCur.getKey().length())
                    + entryCur.getValue();
                break;
            }
        }
        // This is a reference comparison, as in the prefix step.
        if (strResult != pPropertyPath) {
            String strMessage = MessageFormat.format("Suffix replacement changed \"{0}\" to \"{1}\".",
                pPropertyPath, strResult);
            getTransformationRecord(pProperty).addTransformationMessage(strMessage);
            if (isLoggingDebug()) logDebug(strMessage);
        }
        return strResult;
    }
    /**
     * @return the PropertyTransformationRecord associated with a property
     */
    protected PropertyTransformationRecord getTransformationRecord(OutputProperty pProperty) {
        return getOutputPropertyToTransformations().get(pProperty);
    }
}
