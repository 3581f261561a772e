// Stand-in for the indexing framework's item stack (the host platform is not available).
package atg.repository.search.indexing;

import atg.repository.RepositoryItem;
import atg.repository.search.indexing.specifier.OutputItemSpecifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The items being output and their specifiers, from the top-level item down to
 * the nested item currently read.
 */
public class ItemAndSpecifierStack {

  List<Object> mItems = new ArrayList<>();
  List<OutputItemSpecifier> mSpecifiers = new ArrayList<>();

  /** @param pItem an item (or other nested value) @param pSpecifier its specifier */
  public synchronized void pushParent(Object pItem, OutputItemSpecifier pSpecifier) {
    mItems.add(pItem);
    mSpecifiers.add(pSpecifier);
  }

  /** Removes the innermost item. */
  public synchronized void popParent() {
    mItems.remove(mItems.size() - 1);
    mSpecifiers.remove(mSpecifiers.size() - 1);
  }

  /** Removes all items. */
  public synchronized void clearParents() {
    mItems.clear();
    mSpecifiers.clear();
  }

  /** @return the top-level item, or null */
  public synchronized RepositoryItem getTopLevelItem() { return mItems.isEmpty() ? null : (RepositoryItem) mItems.get(0); }

  /** @return the top-level specifier, or null */
  public synchronized OutputItemSpecifier getTopLevelSpecifier() { return mSpecifiers.isEmpty() ? null : mSpecifiers.get(0); }

  /** @param pItemAndSpecifierStack the stack whose items are copied into this one */
  public void copyFrom(ItemAndSpecifierStack pItemAndSpecifierStack) {
    synchronized (pItemAndSpecifierStack) {
      List<Object> items = new ArrayList<>(pItemAndSpecifierStack.mItems);
      List<OutputItemSpecifier> specs = new ArrayList<>(pItemAndSpecifierStack.mSpecifiers);
      synchronized (this) {
        mItems = items;
        mSpecifiers = specs;
      }
    }
  }
}
