package atg.endeca.index;

import atg.beans.DynamicPropertyDescriptor;
import atg.naming.AbsoluteNameable;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.dynamic.manager.handlers.DescriptorValueMapAttributeHandler;
import atg.repository.search.indexing.specifier.OutputProperty;

import java.util.List;

/**
 * Overridden descriptor attribute handler supporting the provision of inital property descriptor properties
 * to dynamic repository item descriptors mapped (by property name) to an output property. Supports an
 * initialValueType whose value provides the default value in absence of any existing property value.
 * 
 * <BR><BR><B>Property:</B> initialValueType
 * <br>If not specified, only the EXISTS value is provided if an output property exists with the same name as the
 * dymaic-descriptor's name.
 */
public class EndecaDescriptorAttributeHandler extends DescriptorValueMapAttributeHandler {
    public static final String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/EndecaDescriptorAttributeHandler.java#1 $";

    //-----------------------------------------------------------------------------
    /** A list of initial values to provide */
    public enum InitialValueType {
        /** only provide the boolean "exists=true" value. */
        EXISTS,
        /** provide the textSearchable value of the output property */
        TEXT_SEARCHABLE,
        /** provide the wildcardSearchable value of the output property */
        WILDCARD_SEARCHABLE,
        /** provide the isDimension value of the output property */
        DIMENSION,
        /** provides no value */
        OUTPUT_NAME
    }

    /** value type to return. */
    private InitialValueType mInitialValueType = InitialValueType.EXISTS;

    /** @return the initialValueType type to return. */
    public InitialValueType getInitialValueType() {
        return mInitialValueType;
    }

    /** property: initialValueType */
    public void setInitialValueType(InitialValueType pInitialValueType) {
        mInitialValueType = pInitialValueType;
    }

    //-----------------------------------------------------------------------------
    // Properties
    // property: indexingOutputConfig
    private DynamicEndecaIndexingOutputConfig mIndexingOutputConfig;

    /** The IOC where we get our output property hints. */
    public DynamicEndecaIndexingOutputConfig getIndexingOutputConfig() {
        return mIndexingOutputConfig;
    }

    public void setIndexingOutputConfig(DynamicEndecaIndexingOutputConfig pIndexingOutputConfig) {
        mIndexingOutputConfig = pIndexingOutputConfig;
    }

    //-----------------------------------------------------------------------------
    public EndecaDescriptorAttributeHandler() {
    }

    //-----------------------------------------------------------------------------
    public OutputProperty findOutputProperty(DynamicPropertyDescriptor pDescriptor) {
        // Every call scans all output properties of the config, which must be set.
        List<OutputProperty> listOutputProps = getIndexingOutputConfig().getAllOutputProperties();
        String strName = pDescriptor.getName();
        RepositoryPropertyDescriptor rpropDescTarget =
                (pDescriptor instanceof RepositoryPropertyDescriptor) ? (RepositoryPropertyDescriptor) pDescriptor
                        : null;

        if (rpropDescTarget == null) {
            vlogDebug("Property descriptor {0.name} is not a RepositoryPropertyDescriptor", pDescriptor);
        }

        for (OutputProperty opropCur : listOutputProps) {
            // Matching uses the repository property name, not the output name, and is
            // case-sensitive. Suppressed properties never match.
            if (opropCur.isSuppress() || !strName.equals(opropCur.getPropertyName())) {
                continue; // skip those suppressed or with another name
            }

            DynamicPropertyDescriptor propDesc = opropCur.getPropertyDescriptor();
            // Output properties without a property descriptor can never match.
            if (propDesc != null) {
                // An exact descriptor match wins. Otherwise descriptors are treated as equivalent
                // when their item descriptors are equivalent according to areEqual.
                if (propDesc.equals(pDescriptor)) {
                    vlogDebug("Found OutputProperty for {0.name}: {1}", pDescriptor, opropCur);
                    return opropCur;
                }
                if (rpropDescTarget != null && propDesc instanceof RepositoryPropertyDescriptor) {
                    RepositoryPropertyDescriptor rpropDesc = (RepositoryPropertyDescriptor) propDesc;
                    // The first matching output property in list order is returned.
                    if (areEqual(rpropDesc.getItemDescriptor(), rpropDescTarget.getItemDescriptor())) {
                        vlogDebug("Found OutputProperty for {0.name}: {1}",
                                pDescriptor, opropCur);
                        return opropCur;
                    } else {
                        vlogDebug("Mismatch of descriptor {0.name} to OutputProperty {1} because"
                                + " item descriptors differ ({2} != {3}).",
                                pDescriptor, opropCur, rpropDesc.getItemDescriptor(),
                                        rpropDescTarget.getItemDescriptor());
                    }
                }
            }
        }
        vlogDebug("Failed to find output property for {0.name}", pDescriptor);
        return null;
    }

    /**
     * Item descriptors are treated as equal when equals holds, or when both the item descriptor
     * names and the repository names match. If both repositories are AbsoluteNameable, their
     * absolute names must match as well. For example, "product" in two repositories that share a
     * name but have different absolute names gives false.
     */
    protected boolean areEqual(RepositoryItemDescriptor pItemDesc1, RepositoryItemDescriptor pItemDesc2) {
        if (pItemDesc1.equals(pItemDesc2)) {
            return true;
        }
        if (!pItemDesc1.getItemDescriptorName().equals(pItemDesc2.getItemDescriptorName())) {
            vlogDebug("getItemDescriptorName() mismatch ({0} != {1})", pItemDesc1, pItemDesc2);
            return false;
        }
        Repository repo1 = pItemDesc1.getRepository();
        Repository repo2 = pItemDesc2.getRepository();
        if (!repo1.getRepositoryName().equals(repo2.getRepositoryName())) {
            vlogDebug("repository name mismatch ({0} != {1})", pItemDesc1, pItemDesc2);
            return false;
        }
        // This check is skipped unless both repositories are AbsoluteNameable; the name checks
        // alone then decide.
        if (repo1 instanceof AbsoluteNameable
                && repo2 instanceof AbsoluteNameable
                && !((AbsoluteNameable) repo1).getAbsoluteName().equals(
                        ((AbsoluteNameable) repo2).getAbsoluteName())) {
            vlogDebug("absolute name mismatch ({0} != {1})", pItemDesc1, pItemDesc2);
            return false;
        }
        vlogDebug("are equal ({0} == {1})", pItemDesc1, pItemDesc2);
        return true;
    }

    /**
     * Get the attribute value (e.g. boolean) for the property target, or null. Without an existing value,
     * the value selected by the initialValueType is taken from the matching output property.
     */
    @Override
    public Object getDescriptorAttributeValue(DynamicPropertyDescriptor pTargetDescriptor)
            throws RepositoryException {
        vlogDebug("getDescriptorAttributeValue({0.name}) for class {0.class} invoked.", pTargetDescriptor);
        Object objResult = super.getDescriptorAttributeValue(pTargetDescriptor);
        // An existing attribute value always wins. The initial value is only supplied when the
        // superclass returns null.
        if (objResult == null) {
            OutputProperty oprop = findOutputProperty(pTargetDescriptor);
            if (oprop != null) {
                // what property are we providing as "initial"?
                switch (getInitialValueType()) {
                case EXISTS:
                    // EXISTS returns Boolean.TRUE whenever a matching output property exists.
                    objResult = true;
                    break;
                case TEXT_SEARCHABLE:
                    objResult = oprop.isTextSearchable();
                    break;
                case WILDCARD_SEARCHABLE:
                    objResult = oprop.isWildcardSearchable();
                    break;
                case DIMENSION:
                    objResult = oprop.isDimension();
                    break;
                case OUTPUT_NAME:
                    // OUTPUT_NAME yields null, the same result as finding no output property.
                    objResult = null;
                    break;
                }
            }
        }
        vlogDebug("Returning {1} for getDescriptorAttributeValue({0.name}) for class {0.class} invoked.",
                pTargetDescriptor, objResult);
        return objResult;
    }
}
