package atg.endeca.index.configuration;

import atg.nucleus.GenericService;
import atg.repository.PropertiesChangedEvent;
import atg.repository.RepositoryChangedItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.search.indexing.ConfigRepositoryItemChanged;
import atg.repository.search.indexing.ConfigRepositoryItemChangedProcessor;
import atg.repository.search.indexing.IndexingOutputConfig;
import atg.repository.search.indexing.MonitorInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Used by Endeca indexing configurations to determine if it should qualify
 * a change to an item. A change to an item by default only qualifies if
 * a monitored property has changed. This is implemented as part of the ATG
 * search indexing module framework, see atg.repository.search.indexing.
 * </p>
 */

public class EndecaOutputConfigRepositoryItemChangedProcessor extends GenericService
  implements ConfigRepositoryItemChangedProcessor {
  /**
   * The class version string.
   */
  public static final String CLASS_VERSION =
    "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/configuration/EndecaOutputConfigRepositoryItemChangedProcessor.java#3 $" +
    "$Change: 1179550 $";

  /**
   * Entries are compared against "itemDescriptorName.propertyName", the same qualified form used
   * for the configuration's monitored list below.
   */
  private String[] mAdditionalMonitoredProperties = null;

  /**
   * Returns the list of additional names of properties to monitor for changes.
   * A modification qualifies for indexing if it changes the values of 1 or more
   * properties whose names match one of the elements in this list.
   *
   * @return The names of the the properties to monitor for changes.
   */
  public String[] getAdditionalMonitoredProperties() {
    return mAdditionalMonitoredProperties;
  }

  /**
   * Sets the names of the the properties to monitor for changes.
   * A modification qualifies for indexing if it changes the values
   * of 1 or more properties whose names match one of the elements in this list.
   *
   * @param pAdditionalMonitoredProperties
   *          The names of additional properties to monitor for changes.
   */
  public void setAdditionalMonitoredProperties(String[] pAdditionalMonitoredProperties) {
    mAdditionalMonitoredProperties = pAdditionalMonitoredProperties;
  }

  private String[] mMonitoredPropertiesToIgnore = null;

  /**
   * Returns the list of names of properties to ignore for monitoring
   * changes. Changes to these properties alone do not qualify a modification
   * for indexing.
   *
   * @return The names of the the properties to ignore for monitoring changes.
   */
  public String[] getMonitoredPropertiesToIgnore() {
    return mMonitoredPropertiesToIgnore;
  }

  /**
   * Sets the names of the the properties to ignore for monitoring changes.
   *
   * @param pMonitoredPropertiesToIgnore
   *          The names of the the properties to ignore for monitoring changes.
   */
  public void setMonitoredPropertiesToIgnore(String[] pMonitoredPropertiesToIgnore) {
    mMonitoredPropertiesToIgnore = pMonitoredPropertiesToIgnore;
  }

  /**
   * This is the only method in the ConfigRepositoryItemChangedProcessor
   * interface. Returns null if none of the monitored properties of the item
   * changed its value. Otherwise, returns the given
   * ConfigRepositoryItemChanged.
   *
   * See ConfigRepositoryItemChangedProcessor.modifyPropertyChangedItem for
   * details on parameters passed to this method and the return values.
   *
   * @param pIndexingOutputConfig a config for the indexing configuration the change applies to
   * @param pConfigRepositoryItemChanged a OneItemRepositoryItemChanged encapsulating the
   *        itemDescriptor, item, changes to the item, and the monitor info
   * @param pEvent a standard RepositoryPropertiesChangedEvent
   * @param pItemDescriptor the repository descriptor for the affected item
   * @param pItem the repository item
   * @param pMonitorInfo the view descriptor for the assembled result item
   * @return if the item qualifies as an index change, will return the pConfigRepositoryItemChanged,
   *         otherwise null
   */
  @Override
  public ConfigRepositoryItemChanged
    modifyPropertiesChangedItem (IndexingOutputConfig pIndexingOutputConfig,
                                 ConfigRepositoryItemChanged pConfigRepositoryItemChanged,
                                 PropertiesChangedEvent pEvent,
                                 RepositoryItemDescriptor pItemDescriptor,
                                 RepositoryItem pItem,
                                 MonitorInfo pMonitorInfo) {
                                   
    List<String> monitoredProperties = pIndexingOutputConfig.getMonitoredItemDescriptorProperties();
    // Work on a copy so that additions and removals never alter the configuration's own list.
    // Otherwise they would pile up across events.
    List<String> monitoredPropertiesCopy = new ArrayList<String>(monitoredProperties);

    RepositoryChangedItem item = pEvent.getItem();

    String changedItemDescriptorName = null;

    // A null item passes the change through as is. Only the discard path below returns null.
    if (null == item) {
      if (isLoggingDebug()) {
        logDebug("No item found, may be a cache invalidation event. Not processing event: " + pEvent);
      }
      return pConfigRepositoryItemChanged;
    }

    try {
      changedItemDescriptorName = item.getItemDescriptor().getItemDescriptorName();
    }
    catch (RepositoryException e) {
      logError("Could not get item descriptor name for item " + item.getRepositoryId(),
               e);
      // If the descriptor name cannot be resolved, the change is kept rather than dropped.
      return pConfigRepositoryItemChanged;
    }

    if (null == getAdditionalMonitoredProperties()) {
      if (isLoggingDebug()) {
        logDebug("No additional monitored property names specified.");
      }
    } else {
      for (String addtionalPropertyName : getAdditionalMonitoredProperties()) {
        monitoredPropertiesCopy.add(addtionalPropertyName);
      }
    }

    if (null != getMonitoredPropertiesToIgnore()) {
      for (String propertyToIgnore : getMonitoredPropertiesToIgnore()) {
        // remove(Object) drops one occurrence per ignored name, so a name present twice in the
        // combined list stays monitored.
        if (monitoredPropertiesCopy.contains(propertyToIgnore)) {
          monitoredPropertiesCopy.remove(propertyToIgnore);
          if (isLoggingDebug()) {
            logDebug("Ignoring monitored property " +  propertyToIgnore);
          }
        }
      }
    }

    List<String> changedProperties = new ArrayList<String>();
    boolean shouldDiscard = true;

    @SuppressWarnings("unchecked")
    Map<RepositoryPropertyDescriptor,Object> changes =
      (Map<RepositoryPropertyDescriptor, Object>) pEvent.getProperties();

    // With no property map there is nothing to compare, so the change is kept.
    if (changes == null) {
      if (isLoggingDebug()) {
        logDebug("No changes on the event to check for monitored properties.");
      }
      return pConfigRepositoryItemChanged;
    }

    Set<RepositoryPropertyDescriptor> newDescriptors = changes.keySet();

    for (RepositoryPropertyDescriptor newDescriptor : newDescriptors) {

      String propertyName = newDescriptor.getName();

      for (String monitoredProperty : monitoredPropertiesCopy) {

        // Names are qualified by descriptor. For example, "product.displayName" matches the
        // property "displayName" only on an item whose descriptor is "product".
        if ((monitoredProperty != null) && monitoredProperty.equals(changedItemDescriptorName + "." + propertyName)) {
          Object newValue = changes.get(newDescriptor);
          Object oldValue = item.getOldPropertyValue(newDescriptor);
          // A change to a different value counts, including a property set from or to null.
          if ((newValue == null) ? (oldValue != null) : !newValue.equals(oldValue)) {
            changedProperties.add(propertyName);
            shouldDiscard = false;
          }
        }
      }
    }

    // Returning null tells the framework to discard this change.
    if (shouldDiscard) {
      if (isLoggingDebug()) {
        logDebug("Discarding change to item " + item.getRepositoryId() +
                 " as monitored properties have not changed.");
      }
      return null;
    }

    if (isLoggingDebug()) {
      logDebug("Queuing changes to item since the following monitored properties have changed: " +
               changedProperties.toString());
    }

    return pConfigRepositoryItemChanged;
  }
}
