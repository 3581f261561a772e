/*
 * Checks how the default formatter of a new EndecaIndexingOutputConfig writes boolean, date,
 * integer, float and string values into record text.
 */
package atg.endeca.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import atg.endeca.index.formatter.EndecaPropertyFormatter;
import atg.repository.search.indexing.specifier.OutputProperty;
import atg.repository.search.indexing.specifier.PropertyTypeEnum;
import java.util.Date;
import org.junit.Test;

/** Values as the output config's default formatter writes them into records. */
public class EndecaPropertyFormatterTest {

  /** Formats with the formatter every EndecaIndexingOutputConfig starts with. */
  static String format(PropertyTypeEnum pType, Object pValue) throws Exception {
    OutputProperty prop = new OutputProperty();
    prop.setPropertyName("p");
    prop.setPropertyType(pType);
    EndecaIndexingOutputConfig config = new EndecaIndexingOutputConfig();
    // Fails early unless the default formatter is an EndecaPropertyFormatter, so the value checks
    // below test that class.
    assertTrue(config.getDefaultFormatter() instanceof EndecaPropertyFormatter);
    return config.getDefaultFormatter().formatPropertyValue(prop, pValue);
  }

  @Test
  public void booleansAreOneOrZeroWhateverTheirForm() throws Exception {
    // Any nonzero number counts as true: 7L must give "1".
    for (Object yes : new Object[] {Boolean.TRUE, 1, 7L, "true", "1"}) assertEquals("true: " + yes, "1", format(PropertyTypeEnum.BOOLEAN, yes));
    for (Object no : new Object[] {Boolean.FALSE, 0, 0L, "false", "0"}) assertEquals("false: " + no, "0", format(PropertyTypeEnum.BOOLEAN, no));
  }

  @Test
  public void datesAndIntegersAreLongsOthersText() throws Exception {
    assertEquals("1000", format(PropertyTypeEnum.DATE, new Date(1000)));
    // An INTEGER property given a Date expects its milliseconds, the same as DATE.
    assertEquals("1000", format(PropertyTypeEnum.INTEGER, new Date(1000)));
    // 2.7 must give "2", so the fraction is cut off, not rounded to 3.
    assertEquals("2", format(PropertyTypeEnum.INTEGER, 2.7));
    assertEquals("2.7", format(PropertyTypeEnum.FLOAT, 2.7));
    assertEquals("abc", format(PropertyTypeEnum.STRING, "abc"));
    // A null value expects the empty string, not "null".
    assertEquals("", format(PropertyTypeEnum.STRING, null));
  }
}
