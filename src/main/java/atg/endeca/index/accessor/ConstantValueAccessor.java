package atg.endeca.index.accessor;

import atg.repository.RepositoryItem;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.PropertyAccessorImpl;
import atg.repository.search.indexing.specifier.PropertyTypeEnum;

/**
 * A PropertyAccessorImpl subclass for accessing constant value. The object 
 * could be set to any type. This is helpful when applying transforms when 
 * constant value is required.
 * 
 * The setStringValue(String pStringValue) and getStringValue() method
 * can be use to specify constant string values in property XML file.
 * 
 * The setIntValue(Integer pIntValue) and getIntValue() method can be
 * used the same way for constant int values.
 */
public class ConstantValueAccessor 
extends PropertyAccessorImpl 
{
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/accessor/ConstantValueAccessor.java#3 $$Change: 1174377 $"; //$NON-NLS-1$
 
  /**
   * setValue, setStringValue and setIntValue all write this one field, so the setter called last
   * decides the value, whatever its type.
   */
  private Object mValue;
  
  
  public ConstantValueAccessor() { }

  /**
   * Set the constant value in the attached-property-map, that could be of any 
   * type including primitives.
   * 
   * <p>
   * This can be useful for applying transforms when constant value is required.
   * 
   * @param pValue - the constant value of the item. 
   */
  public void setValue(Object pValue) 
  {
    mValue = pValue;
  }

  /**
   * Gets the constant value of the item.
   */
  public Object getValue() 
  {
    return mValue;
  }
  
  /**
   * Set the constant value in the attached-property-map, that must be of 
   * string type and assign it to mValue.
   * 
   * <p>
   * This can be useful for applying transforms when constant value is required.
   * 
   * @param pStringValue - the constant value of the item. 
   */
  public void setStringValue(String pStringValue) 
  {
    mValue = pStringValue;
  }

  /**
   * Gets the constant value of the item as a string, or null if no value is set.
   */
  public String getStringValue() 
  {
    if(mValue == null)
    {
      return null;
    }
    // Values that are not strings are converted with toString, so an Integer 5 stored through
    // setIntValue reads back as "5".
    return mValue.toString();
  }
  /**
   * Returns the constant value, whatever the item or property being indexed.
   * 
   * @param pContext - Context object holding indexing state and other objects.
   * @param pItem - The repository item being indexed.
   * @param pPropertyName - The property that we are trying to index.
   */
  protected Object getTextOrMetaPropertyValue(Context pContext,
                                              RepositoryItem pItem,
                                              String pPropertyName,
                                              PropertyTypeEnum pType) 
  {
    // The item, property name and type are ignored. Every item indexed gets the same object, and
    // gets null when no value was set.
    return mValue;
  }

  /**
   * Set the constant value in the attached-property-map, that must be of 
   * int type.
   * 
   * <p>
   * This can be useful for applying transforms when constant value is required.
   * 
   * @param pIntValue - the constant value of the item. 
   */
  public void setIntValue(Integer pIntValue) 
  {
    mValue = pIntValue;
  }

  /**
   * Gets the constant value of the item as an Integer, or null if it is not a number.
   */
  public Integer getIntValue() 
  {
    // Any Number is narrowed with intValue, so a Double 3.7 reads back as 3. A String "5" stored
    // through setStringValue is not parsed and yields null.
    if(mValue instanceof Number)
    {
      return ((Number)mValue).intValue();
    }
    else
    {
      return null;
    }
  }

}
