package atg.endeca.index;

import atg.endeca.index.admin.ContainerFixture;
import atg.endeca.index.admin.SimpleIndexingAdmin;
import atg.endeca.index.record.Record;
import atg.nucleus.Nucleus;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import recordstore.RecordStore;

/**
 * A test rule: starts the shipped configuration with every record store, the sample search
 * project and the saved ids in a test folder, reads what the jobs wrote, and stops it after.
 */
public class SearchFixture extends ExternalResource {
  /** The folder of the catalog's indexing components. */
  public static final String INDEX = ContainerFixture.INDEX;

  final TemporaryFolder mFolder = new TemporaryFolder();
  public File mDir;
  public File mStores;
  public File mProject;
  public Nucleus mNucleus;

  @Override
  protected void before() throws Throwable {
    mFolder.create();
    mDir = mFolder.getRoot();
    mStores = new File(mDir, "stores");
    mStores.mkdirs();
    mProject = new File(mDir, "project");
    mNucleus = ContainerFixture.start(mDir);
  }

  /** @param pPath a component path, relative ones in {@link #INDEX} @return the component */
  @SuppressWarnings("unchecked")
  public <T> T get(String pPath) {
    return (T) mNucleus.resolveName(pPath.startsWith("/") ? pPath : INDEX + pPath);
  }

  /** @return the catalog's indexing admin */
  public SimpleIndexingAdmin admin() {
    return get(ContainerFixture.ADMIN);
  }

  /** @return the records of a store */
  public List<Record> records(String pStore) throws Exception {
    return new RecordStore(mStores, pStore).read().getRecords();
  }

  /** @return the records of a store whose property has the value */
  public List<Record> records(String pStore, String pProperty, String pValue) throws Exception {
    List<Record> result = new ArrayList<>();
    for (Record record : records(pStore)) {
      List<String> values = record.getValueListForPropertyName(pProperty);
      if (values != null && values.contains(pValue)) result.add(record);
    }
    return result;
  }

  /** @return the only record of a store whose property has the value */
  public Record record(String pStore, String pProperty, String pValue) throws Exception {
    List<Record> found = records(pStore, pProperty, pValue);
    if (found.size() != 1) throw new AssertionError(pProperty + "=" + pValue + " in " + pStore + ": " + found);
    return found.get(0);
  }

  /** @return a file of the sample project, read as text */
  public String project(String pName) throws Exception {
    return Files.readString(new File(mProject, "config/mdex/" + pName).toPath());
  }

  /** Applies add-item, update-item and remove-item tags to the catalog. */
  public void change(String pTags) {
    ((atg.adapter.gsa.GSARepository) mNucleus.resolveName("/atg/commerce/catalog/ProductCatalog")).applyTags(pTags);
  }

  /** Stops the container. */
  @Override
  protected void after() {
    mNucleus.stopNucleus();
    System.clearProperty(RecordStore.DIRECTORY_PROPERTY);
    mFolder.delete();
  }
}
