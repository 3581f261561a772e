package atg.endeca.index.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import atg.endeca.index.SearchFixture;
import java.util.Locale;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 4 of issue 7: display names of record properties. */
public class OutputPropertyDisplayNameFetcherTest {
  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  @Test
  public void givesTheDisplayNameOfTheRepositoryProperty() throws Exception {
    SearchFixture fixture = new SearchFixture(mFolder.getRoot());
    try {
      OutputPropertyDisplayNameFetcher fetcher = fixture.get("OutputPropertyDisplayNameFetcher");
      assertEquals("Brand", fetcher.getDisplayName("product.brand", Locale.ENGLISH));
      assertEquals("Price", fetcher.getDisplayName("product.childSKUs.price", Locale.FRENCH));
      assertEquals("Name", fetcher.getDisplayName("category.name", Locale.ENGLISH));
      assertNull(fetcher.getDisplayName("record.type", Locale.ENGLISH));
      assertNull(fetcher.getDisplayName("product.unknown", Locale.ENGLISH));
    } finally {
      fixture.stop();
    }
  }
}
