/*
 * Checks the display names the fetcher gives for dotted record property names, in English and
 * French. It expects null for a record property that isn't a repository property and for an
 * unknown one.
 */
package atg.endeca.index.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import atg.endeca.index.SearchFixture;
import java.util.Locale;
import org.junit.Rule;
import org.junit.Test;

/** Display names of record properties. */
public class OutputPropertyDisplayNameFetcherTest {
  @Rule
  public SearchFixture mFixture = new SearchFixture();

  @Test
  public void givesTheDisplayNameOfTheRepositoryProperty() throws Exception {
    OutputPropertyDisplayNameFetcher fetcher = mFixture.get("OutputPropertyDisplayNameFetcher");
    assertEquals("Brand", fetcher.getDisplayName("product.brand", Locale.ENGLISH));
    // The SKU price is reached through the childSKUs reference.
    assertEquals("Price", fetcher.getDisplayName("product.childSKUs.price", Locale.FRENCH));
    assertEquals("Name", fetcher.getDisplayName("category.name", Locale.ENGLISH));
    assertNull(fetcher.getDisplayName("record.type", Locale.ENGLISH));
    assertNull(fetcher.getDisplayName("product.unknown", Locale.ENGLISH));
  }
}
