/*
 * Checks that WrappingMapper maps indexed records back to repository items, and that the comparer
 * reports where a record and the repository differ. It also checks value coercion three ways: from
 * record strings to output types, from values to repository types, and from flat output names to
 * nested repository maps. A fresh mapper and comparer are taken from the per-test fixture before
 * each test.
 */
package atg.endeca.index.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import atg.endeca.index.SearchFixture;
import atg.endeca.index.record.Record;
import atg.endeca.mapping.RepositorySourcedEntity;
import atg.repository.RepositoryItem;
import atg.repository.search.indexing.specifier.OutputProperty;
import atg.repository.search.indexing.specifier.PropertyTypeEnum;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** Records mapped back to the repository items they came from. */
public class WrappingMapperTest {
  @Rule
  public SearchFixture mFixture = new SearchFixture();
  WrappingMapper mMapper;
  RepositorySourcedEntityComparer mComparer;

  @Before
  public void start() throws Exception {
    mMapper = mFixture.get("WrappingMapper");
    mComparer = new RepositorySourcedEntityComparer(mMapper);
  }


  @Test
  @SuppressWarnings("unchecked")
  public void recordOfABaselineMapsBackToItsItems() throws Exception {
    assertTrue(mFixture.admin().indexBaseline());
    Record record = mFixture.record("Shop_en_data", "product.repositoryId", "prod1");
    // Record values are strings. They are coerced to the output property types first, then the
    // entity is built from them together with the record.
    RepositorySourcedEntity entity = mMapper.createRepositorySourcedEntity(mComparer.coerceToOutputPropertyTypes(record.getNameToValuesMap()), record);
    assertEquals("prod1", entity.getRepositoryItem().getRepositoryId());
    assertEquals("prod1", entity.getTopLevelRepositoryItem().getRepositoryId());
    Map<String, Object> values = entity.getRepositoryNamedValues();
    assertEquals("Cotton Shirt", values.get("displayName"));
    assertEquals("prod1", values.get("id"));
    assertEquals(entity.getRepositoryItem().getPropertyValue("creationDate"), values.get("creationDate"));
    // A reference becomes a map of its indexed subproperties, with repositoryId also given as id.
    assertEquals("{displayName=Clothing, repositoryId=cat1, id=cat1}", values.get("parentCategory").toString());
    List<RepositoryItem> skus = (List<RepositoryItem>) values.get("childSKUs");
    assertEquals(19.5, skus.get(1).getPropertyValue("price"));
    // There are no differences right after the baseline; the same record is then compared again
    // after each repository change.
    assertTrue(mComparer.wrapRecordAndCompareToRepositoryItem(record).isEmpty());

    mFixture.change("<update-item item-descriptor=\"product\" id=\"prod1\"><set-property name=\"brand\" value=\"Acme\"/></update-item>");
    // The record still holds Northwind, so the message names both values.
    assertEquals("[Equiv value does not match repo value for property brand (Northwind != Acme)]",
      mComparer.wrapRecordAndCompareToRepositoryItem(record).toString());
    mFixture.change("<remove-item item-descriptor=\"product\" id=\"prod1\"/>");
    // Once the product is removed, the comparer reports the parentCategory.displayName property as
    // not found.
    assertTrue(mComparer.wrapRecordAndCompareToRepositoryItem(record).contains("Failed to find property parentCategory.displayName"));
  }

  @Test
  public void valuesAreCoercedByPropertyType() {
    OutputProperty prop = new OutputProperty();
    // Each row is type, input text and expected value. "1" and "TRUE" give true but "yes" gives
    // false, "1000" is read as milliseconds, "0" for a date gives null, and no type leaves the
    // text as it is.
    Object[][] cases = {{PropertyTypeEnum.BOOLEAN, "1", true}, {PropertyTypeEnum.BOOLEAN, "TRUE", true}, {PropertyTypeEnum.BOOLEAN, "yes", false},
      {PropertyTypeEnum.DATE, "1000", new Date(1000)}, {PropertyTypeEnum.DATE, "0", null}, {PropertyTypeEnum.FLOAT, "2.5", 2.5f},
      {PropertyTypeEnum.INTEGER, "7", 7}, {PropertyTypeEnum.ENUM, "red", "red"}, {null, "x", "x"}};
    for (Object[] c : cases) {
      prop.setPropertyType((PropertyTypeEnum) c[0]);
      // The message names the row, so a failing case can be told apart.
      assertEquals(c[0] + " " + c[1], c[2], mComparer.coerceToOutputPropertyType(prop, (String) c[1]));
    }
    ByRepositoryPropertyNameMapBuilder<Object> builder = new ByRepositoryPropertyNameMapBuilder<>(mMapper);
    // Toward repository types, a nonzero number is true, the string "0" is false but "no" is true,
    // 3.9 truncates to 3, and null stays null.
    Object[][] repo = {{Boolean.class, 0, false}, {Boolean.class, 2, true}, {Boolean.class, "0", false}, {Boolean.class, "no", true},
      {Integer.class, 3.9, 3}, {Long.class, "4", 4L}, {String.class, 5, "5"}, {Date.class, null, null}};
    for (Object[] c : repo) {
      assertEquals(c[0] + " " + c[1], c[2], builder.coerceSingleValueToRepositoryType(c[1], (Class<?>) c[0], "p"));
    }
    Map<String, List<Object>> flat = new HashMap<>();
    flat.put("product.repositoryId", List.of("prod1"));
    flat.put("product.parentCategory.repositoryId", List.of("cat1"));
    flat.put("product.childSKUs.onSale", List.of(0));
    flat.put("product.childSKUs.price", List.of("5", "6"));
    // Flat output names are nested by their dotted paths. The parent path becomes a map and
    // childSKUs becomes a list of maps.
    Map<String, Object> values = mMapper.createValuesByRepositoryNameMap(flat, true);
    assertEquals("prod1", values.get("id"));
    assertEquals("{repositoryId=cat1, id=cat1}", values.get("parentCategory").toString());
    Map<?, ?> sku = (Map<?, ?>) ((List<?>) values.get("childSKUs")).get(0);
    // 0 is coerced to false. Two price values for one SKU leave the key present with a null value.
    assertEquals(false, sku.get("onSale"));
    assertTrue(sku.containsKey("price") && sku.get("price") == null);
    assertNull(mMapper.getOutputPropertyForOutputPropertyName("nope"));
  }
}
