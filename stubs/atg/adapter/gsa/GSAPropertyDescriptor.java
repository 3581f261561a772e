// Stand-in for the platform's SQL-repository property descriptor (the host platform is not available).
package atg.adapter.gsa;

import atg.repository.RepositoryItem;
import atg.repository.RepositoryPropertyDescriptor;
import java.lang.reflect.Array;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A property of an in-memory repository item type. It converts values to its
 * type when they are set (strings are parsed; items are kept as their ids) and
 * turns stored ids back into items when they are read. A subtype holds an
 * inherited copy of each property of its super-type.
 */
public class GSAPropertyDescriptor extends RepositoryPropertyDescriptor implements Cloneable {

  static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

  boolean mInherited;

  /** @param pName the property name */
  public GSAPropertyDescriptor(String pName) {
    super(pName);
  }

  /** @return true if this is a subtype's copy of a super-type's property */
  public boolean isInherited() { return mInherited; }

  /**
   * @param pSubType a subtype of this property's item type
   * @return the subtype's inherited copy of this property
   */
  GSAPropertyDescriptor inheritBy(GSAItemDescriptor pSubType) {
    try {
      GSAPropertyDescriptor copy = (GSAPropertyDescriptor) clone();
      copy.mInherited = true;
      copy.mItemDescriptor = pSubType;
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * @param pValue a value given for this property
   * @return the value as stored: converted to the property type, items as ids,
   *   multiple values (a collection, an array or comma-separated text) as a list or set
   */
  Object toStored(Object pValue) {
    if (pValue == null) return null;
    if (getComponentPropertyType() == null) return convert(pValue, getPropertyType());
    Collection<Object> result = Set.class.isAssignableFrom(getPropertyType()) ? new LinkedHashSet<Object>() : new ArrayList<Object>();
    if (pValue instanceof Collection) {
      for (Object value : (Collection<?>) pValue) result.add(convert(value, getComponentPropertyType()));
    } else if (pValue.getClass().isArray()) {
      for (int i = 0; i < Array.getLength(pValue); i++) result.add(convert(Array.get(pValue, i), getComponentPropertyType()));
    } else {
      for (String value : pValue.toString().split(",")) {
        if (!value.trim().isEmpty()) result.add(convert(value.trim(), getComponentPropertyType()));
      }
    }
    return result;
  }

  /**
   * @param pValue one value
   * @param pType the class to convert it to
   * @return the converted value; for RepositoryItem, the item's id
   */
  Object convert(Object pValue, Class<?> pType) {
    if (pValue == null) return null;
    if (pType == RepositoryItem.class) {
      return pValue instanceof RepositoryItem ? ((RepositoryItem) pValue).getRepositoryId() : pValue.toString().trim();
    }
    if (pType == Map.class) {
      Map<String, String> map = new LinkedHashMap<String, String>();
      if (pValue instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) pValue).entrySet()) map.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
      else for (String pair : pValue.toString().split(",")) {
        String[] kv = pair.split("=", 2);
        if (kv.length == 2) map.put(kv[0].trim(), kv[1].trim());
      }
      return map;
    }
    if (pType.isInstance(pValue) && pType != Date.class) return pValue;
    String text = pValue.toString().trim();
    Number number = pValue instanceof Number ? (Number) pValue : null;
    try {
      if (pType == String.class) return pValue.toString();
      if (pType == Integer.class) return number != null ? Integer.valueOf(number.intValue()) : Integer.valueOf(text);
      if (pType == Long.class) return number != null ? Long.valueOf(number.longValue()) : Long.valueOf(text);
      if (pType == Double.class) return number != null ? Double.valueOf(number.doubleValue()) : Double.valueOf(text);
      if (pType == Float.class) return number != null ? Float.valueOf(number.floatValue()) : Float.valueOf(text);
      if (pType == Boolean.class) return number != null ? Boolean.valueOf(number.intValue() != 0) : Boolean.valueOf(text);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Property " + getName() + ": not a number: " + text);
    }
    if (Date.class.isAssignableFrom(pType)) {
      long time = pValue instanceof Date ? ((Date) pValue).getTime() : number != null ? number.longValue() : parseDate(text);
      return pType == Timestamp.class ? new Timestamp(time) : new Date(time);
    }
    return pValue;
  }

  long parseDate(String pText) {
    if (pText.matches("\\d{9,}")) return Long.parseLong(pText);
    for (String format : DATE_FORMATS) {
      try {
        return new SimpleDateFormat(format).parse(pText).getTime();
      } catch (ParseException e) {
        // try the next format
      }
    }
    throw new IllegalArgumentException("Property " + getName() + ": not a date (yyyy-MM-dd[ HH:mm:ss]): " + pText);
  }

  /**
   * @param pStored a stored value
   * @param pRepository the repository of the item
   * @return the value as read: ids of references turned into items (missing ones left out), collections copied
   */
  Object fromStored(Object pStored, GSARepository pRepository) {
    if (pStored == null) return null;
    if (getPropertyItemDescriptor() != null) return pRepository.findItem((String) pStored, getPropertyItemDescriptor());
    if (pStored instanceof Map) return new LinkedHashMap<Object, Object>((Map<?, ?>) pStored);
    if (!(pStored instanceof Collection)) return pStored;
    Collection<Object> result = pStored instanceof Set ? new LinkedHashSet<Object>() : new ArrayList<Object>();
    for (Object value : (Collection<?>) pStored) {
      Object item = getComponentItemDescriptor() == null ? value
        : pRepository.findItem((String) value, getComponentItemDescriptor());
      if (item != null) result.add(item);
    }
    return result;
  }
}
