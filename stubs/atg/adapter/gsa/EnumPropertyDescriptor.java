// Stand-in for the platform's enumerated repository property descriptor (the host platform is not available).
package atg.adapter.gsa;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A property whose value is one of a list of options. Values are stored and
 * read as the option's value text; an option's code is accepted when setting.
 */
public class EnumPropertyDescriptor extends GSAPropertyDescriptor {

  /** One option of an enumerated property: its value, numeric code and display-name resource key. */
  public static class EnumeratedOption {
    String mValue;
    int mCode;
    String mResource;
    String mBundle;

    /**
     * @param pValue the value text
     * @param pCode the numeric code
     * @param pResource the key of the localized value in pBundle, or null
     * @param pBundle the resource bundle name, or null
     */
    public EnumeratedOption(String pValue, int pCode, String pResource, String pBundle) {
      mValue = pValue;
      mCode = pCode;
      mResource = pResource;
      mBundle = pBundle;
    }

    /** @return the value text */
    public String getValue() { return mValue; }

    /**
     * @param pLocale the locale, or null for the default one
     * @return the value localized from the resource bundle, or null if there is none
     */
    public String getLocalizedValue(Locale pLocale) {
      if (mResource == null || mBundle == null) return null;
      try {
        return ResourceBundle.getBundle(mBundle, pLocale != null ? pLocale : Locale.getDefault()).getString(mResource);
      } catch (MissingResourceException e) {
        return null;
      }
    }

    @Override
    public String toString() { return mValue + "(" + mCode + ")"; }
  }

  List<EnumeratedOption> mOptions = new ArrayList<EnumeratedOption>();

  /** @param pName the property name */
  public EnumPropertyDescriptor(String pName) {
    super(pName);
    setPropertyType(String.class);
  }

  /** @return the options, in definition order */
  public EnumeratedOption[] getEnumeratedOptions() {
    return mOptions.toArray(new EnumeratedOption[0]);
  }

  @Override
  Object convert(Object pValue, Class<?> pType) {
    if (pValue == null) return null;
    String text = pValue.toString().trim();
    for (EnumeratedOption option : mOptions) {
      if (option.mValue.equals(text) || String.valueOf(option.mCode).equals(text)) return option.mValue;
    }
    throw new IllegalArgumentException("Property " + getName() + ": no option " + text + " in " + mOptions);
  }
}
