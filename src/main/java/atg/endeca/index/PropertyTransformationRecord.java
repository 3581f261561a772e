/*
 * Records what was done to one output property: the property itself, its property name captured at
 * construction, a source label that starts as "xml file", an ordered list of transformation
 * messages and two flags for a merged-in text property and meta status. PropertyNameMunger looks a
 * record up per property and appends a message for each prefix, suffix or name change it applies.
 */
package atg.endeca.index;

import atg.repository.search.indexing.specifier.OutputProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a record of the changes made to an output property (renaming, merging a text property in, etc).
 */
public class PropertyTransformationRecord {
    
    public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/PropertyTransformationRecord.java#3 $$Change: 1174377 $";
    private String mSource = "xml file";
    public void setSource(String pSource) { mSource = pSource; }
    public String getSource() { return mSource; }
    /**
     * Starts empty; addTransformationMessage appends to whatever list is held here, so a list set
     * through setTransformations must accept add calls.
     */
    private List<String> mTransformations = new ArrayList<String>(0);
    /**
     * Taken from getPropertyName, not the output name, so it keeps the property name even after
     * the output name is renamed.
     */
    String mOriginalOutputPropertyName;
    private OutputProperty mOutputProperty;
    private boolean mTextPropertyMergedIn;
    private boolean mMeta;
    public void setTransformations(List<String> pTransformations) { mTransformations = pTransformations; }
    public List<String> getTransformations() { return mTransformations; }
    public String getOriginalOutputPropertyName() {
        return mOriginalOutputPropertyName;
    }
    public OutputProperty getOutputProperty() {
        return mOutputProperty;
    }
    public void setTextPropertyMergedIn(boolean pTextPropertyMergedIn) {
        mTextPropertyMergedIn = pTextPropertyMergedIn;
    }
    public boolean isTextPropertyMergedIn() {
        return mTextPropertyMergedIn;
    }
    public void setMeta(boolean pMeta) {
        mMeta = pMeta;
    }
    public boolean isMeta() {
        return mMeta;
    }
    /**
     * pOutputProperty must not be null, because its property name is read here.
     */
    public PropertyTransformationRecord(OutputProperty pOutputProperty) {
        mOutputProperty = pOutputProperty;
        mOriginalOutputPropertyName = pOutputProperty.getPropertyName();
    }
    /**
     * Appends in call order, so the list reads as the sequence of changes made to the property.
     */
    public void addTransformationMessage(String pMessage) {
        getTransformations().add(pMessage);
    }
}
