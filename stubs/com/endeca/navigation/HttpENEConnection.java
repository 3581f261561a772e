// Stand-in for the search server client (the search server is not available).
package com.endeca.navigation;

import atg.endeca.index.record.Record;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import recordstore.RecordStore;

/**
 * A connection to the search server at a host and port. The server stands in as the records of
 * a record-store file, or of all those in a folder: the file or folder named by the system
 * property <code>atg.mdex.&lt;host&gt;:&lt;port&gt;</code>, else the default record-store folder.
 * The records served are those with a <code>record.id</code> value, their id (spec).
 */
public class HttpENEConnection {
  /** The property that holds a record's id. */
  public static final String SPEC_PROPERTY = "record.id";

  final File mFile;

  /** @param pHost the server's host @param pPort the server's port */
  public HttpENEConnection(String pHost, int pPort) {
    String file = System.getProperty("atg.mdex." + pHost + ":" + pPort);
    mFile = file == null ? RecordStore.getDefaultDirectory() : new File(file);
  }

  /** Reaches the server over SSL; the local stand-in has nothing to encrypt. */
  public void enableSSL() {
  }

  /**
   * @param pQuery the query
   * @return the page of matching records, in store and file order, and their total count
   * @throws ENEQueryException if the server's records can't be read
   */
  public ENEQueryResults query(ENEQuery pQuery) throws ENEQueryException {
    File[] files = mFile.isFile() ? new File[] {mFile} : mFile.listFiles((pDir, pName) -> pName.endsWith(".xml"));
    if (files == null) throw new ENEQueryException("No search server records in " + mFile, null);
    Arrays.sort(files);
    List<String> specs = new ArrayList<>();
    for (File file : files) {
      try {
        for (Record record : new RecordStore(file.getParentFile(), file.getName().replaceAll("\\.xml$", "")).read().getRecords()) {
          String spec = record.getOnlyValueForPropertyName(SPEC_PROPERTY);
          if (spec != null && matches(record, pQuery.mSearches)) specs.add(spec);
        }
      } catch (IOException e) {
        throw new ENEQueryException("Can't read " + file, e);
      }
    }
    int from = (int) Math.min(pQuery.mOffset, specs.size());
    ERecList page = new ERecList();
    for (String spec : specs.subList(from, Math.min(from + pQuery.mNumERecs, specs.size()))) page.add(new ERec(spec));
    return new ENEQueryResults(new Navigation(page, specs.size()));
  }

  /** @return true if a value of each searched property holds the terms, as words in any case */
  static boolean matches(Record pRecord, List<ERecSearch> pSearches) {
    for (ERecSearch search : pSearches) {
      List<String> terms = words(search.mTerms);
      boolean any = search.mOpts != null && search.mOpts.contains("matchany");
      boolean found = false;
      List<String> values = pRecord.getValueListForPropertyName(search.mKey);
      for (String value : values == null ? List.<String>of() : values) {
        List<String> valueWords = words(value);
        found |= !terms.isEmpty() && (any ? terms.stream().anyMatch(valueWords::contains) : valueWords.containsAll(terms));
      }
      if (!found) return false;
    }
    return true;
  }

  static List<String> words(String pText) {
    String text = pText.trim().toLowerCase(Locale.ROOT);
    return text.isEmpty() ? List.of() : Arrays.asList(text.split("\\s+"));
  }
}
