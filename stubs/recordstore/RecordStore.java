// Stand-in for the record-store server that indexing writes to (the host platform is not available).
package recordstore;

import atg.endeca.index.record.Record;
import atg.endeca.index.record.Records;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A file-backed record store: the records of the store named N are the file
 * <code>&lt;directory&gt;/N.xml</code>, in the RECORDS/RECORD/PROP/PVAL form of {@link Records}.
 * Changes go through a transaction that is written to a temporary file and swapped in at commit.
 */
public class RecordStore {
  /** The system property that gives the default directory of the stores. */
  public static final String DIRECTORY_PROPERTY = "atg.recordstore.dir";

  File mFile;

  /** @return the directory from the system property atg.recordstore.dir, else ./recordstores */
  public static File getDefaultDirectory() {
    return new File(System.getProperty(DIRECTORY_PROPERTY, "recordstores"));
  }

  /** @param pDirectory the directory of the stores, or null for the default @param pName the store's name */
  public RecordStore(File pDirectory, String pName) {
    mFile = new File(pDirectory == null ? getDefaultDirectory() : pDirectory, pName + ".xml");
  }

  /** @return the records now in the store (none if the file is missing) */
  public Records read() throws IOException {
    Records records = new Records();
    if (mFile.exists()) try (InputStream in = new FileInputStream(mFile)) {
      records.readFromXML(in);
    }
    return records;
  }

  /**
   * @param pBaseline true to start from no records (the commit replaces the store), false to change the records there
   * @param pIdPropertyName the property that holds a record's id
   */
  public Transaction startTransaction(boolean pBaseline, String pIdPropertyName) throws IOException {
    return new Transaction(pBaseline ? new Records() : read(), pIdPropertyName);
  }

  /** Changes to a store that take effect at commit. */
  public class Transaction {
    final String mIdPropertyName;
    final Map<Object, Record> mRecords = new LinkedHashMap<>();

    Transaction(Records pRecords, String pIdPropertyName) {
      mIdPropertyName = pIdPropertyName;
      for (Record record : pRecords.getRecords()) put(record);
    }

    /** Adds a record, replacing the one with the same id; one with no id replaces one written the same. */
    public void put(Record pRecord) {
      Object key = pRecord.getValueListForPropertyName(mIdPropertyName) == null ? pRecord.getAsXMLString(null)
        : pRecord.getValueListForPropertyName(mIdPropertyName).get(0);
      mRecords.remove(key);
      mRecords.put(key, pRecord);
    }

    /** Deletes the record with the id. @return true if there was one */
    public boolean delete(String pId) {
      return mRecords.remove(pId) != null;
    }

    /** Deletes the records that have the value among the values of the property. @return how many */
    public int deleteByProperty(String pPropertyName, String pValue) {
      int count = 0;
      for (Iterator<Record> iter = mRecords.values().iterator(); iter.hasNext(); ) {
        List<String> values = iter.next().getValueListForPropertyName(pPropertyName);
        if (values != null && values.contains(pValue)) {
          iter.remove();
          count++;
        }
      }
      return count;
    }

    /** @return the records as they will be after commit */
    public List<Record> getRecords() { return new ArrayList<>(mRecords.values()); }

    /** Writes the records to a temporary file and swaps it in for the store's file. */
    public void commit() throws IOException {
      Records records = new Records();
      for (Record record : mRecords.values()) records.addRecord(record);
      mFile.getAbsoluteFile().getParentFile().mkdirs();
      File temp = File.createTempFile(mFile.getName(), ".tmp", mFile.getAbsoluteFile().getParentFile());
      try (Writer writer = new OutputStreamWriter(Files.newOutputStream(temp.toPath()), StandardCharsets.UTF_8)) {
        records.writeAsXML(writer, true, true, false);
      } catch (atg.repository.search.indexing.XMLWriterException e) {
        temp.delete();
        throw new IOException(e);
      }
      Files.move(temp.toPath(), mFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Drops the changes; the store stays as it was. */
    public void rollback() {
      mRecords.clear();
    }
  }
}
