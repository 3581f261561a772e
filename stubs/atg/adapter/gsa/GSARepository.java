// Stand-in for the platform's SQL repository, here kept in memory (the host platform is not available).
package atg.adapter.gsa;

import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.nucleus.ServiceAdminServlet;
import atg.nucleus.ServiceException;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.PropertiesChangedEvent;
import atg.repository.PropertiesChangedListener;
import atg.repository.Repository;
import atg.repository.RepositoryChangedItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.RepositoryUtils;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * An in-memory repository. At start it reads its item types and items from the
 * XML files of <code>definitionFiles</code> (paths relative to a configuration
 * directory, or absolute):
 * <pre>
 * &lt;gsa-template&gt;
 *   &lt;item-descriptor name=".." [super-type=".."] [sub-type-property=".."] [sub-type-value=".."]
 *       [display-name=".."] [id-property="id"] [context-membership-property=".."] [resource-bundle=".."]&gt;
 *     &lt;property name=".." [data-type="string|int|long|float|double|boolean|date|timestamp|enumerated|list|set|map"]
 *         [item-type=".."] [component-item-type=".."] [component-data-type=".."] [display-name=".."] [resource-bundle=".."]&gt;
 *       &lt;option value=".." [code=".."] [resource=".."]/&gt;  &lt;attribute name=".." value=".."/&gt;
 *     &lt;/property&gt;
 *   &lt;/item-descriptor&gt;
 *   &lt;add-item item-descriptor=".." [id=".."]&gt;&lt;set-property name=".." value=".."/&gt;&lt;/add-item&gt;
 * &lt;/gsa-template&gt;
 * </pre>
 * Values of lists and sets are comma-separated, of maps <code>k=v,k2=v2</code>
 * (read as a map of strings); references are item ids. The
 * same item tags, with <code>update-item</code>, <code>remove-item</code> and
 * <code>print-item</code>, are run by {@link #applyTags} and the admin page.
 * Listeners added with addPropertiesChangedListener on an item type
 * are told of every added, updated and removed item.
 */
public class GSARepository extends GenericService implements MutableRepository {

  /**
   * Builds item types from the XML definition files at start, keeps each item in memory under its
   * top super-type's id space, and tells the type's listeners about adds, updates and removes.
   * Unlike the platform's SQL repository, nothing is written to a database and nothing outlives a
   * restart of the service. Items made with createItem stay outside the repository until addItem
   * stores them. Property changes reach listeners only when updateItem is called.
   */
  String[] mDefinitionFiles;
  final Map<String, GSAItemDescriptor> mDescriptors = new LinkedHashMap<String, GSAItemDescriptor>();
  /** Items by id, per top super-type. */
  final Map<GSAItemDescriptor, Map<String, GSAItem>> mItems = new HashMap<GSAItemDescriptor, Map<String, GSAItem>>();
  /**
   * This stub numbers new ids from a plain counter, whereas the platform's SQL repository takes
   * new ids from its id generator.
   */
  long mNextId = 100000;

  /** @return the definition files */
  public String[] getDefinitionFiles() { return mDefinitionFiles; }
  /** @param pFiles the definition files, relative to a configuration directory or absolute */
  public void setDefinitionFiles(String[] pFiles) { mDefinitionFiles = pFiles; }

  /** @return the repository name: the component name */
  public String getRepositoryName() { return getName(); }

  /** Reads the definition files. @throws ServiceException if one can't be read or is wrong */
  @Override
  public void doStartService() throws ServiceException {
    mDescriptors.clear();
    mItems.clear();
    if (mDefinitionFiles == null) return;
    List<Element> roots = new ArrayList<Element>();
    try {
      for (String path : mDefinitionFiles) {
        roots.add(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(findFile(path)).getDocumentElement());
      }
      Map<String, Element> defs = new LinkedHashMap<String, Element>();
      for (Element root : roots) {
        for (Element el : children(root, "item-descriptor")) {
          String name = el.getAttribute("name");
          if (defs.put(name, el) != null) throw new RepositoryException("Item descriptor " + name + " defined twice");
          mDescriptors.put(name, new GSAItemDescriptor(this, name));
        }
      }
      Set<GSAItemDescriptor> done = new HashSet<GSAItemDescriptor>();
      for (String name : defs.keySet()) define(mDescriptors.get(name), defs, done);
      for (Element root : roots) {
        for (Element el : children(root, null)) {
          if (!el.getTagName().equals("item-descriptor")) applyTag(el);
        }
      }
    } catch (Exception e) {
      throw new ServiceException("Can't load repository definition " + String.join(",", mDefinitionFiles) + ": " + e.getMessage(), e);
    }
    vlogInfo("Loaded item descriptors {0}", mDescriptors.keySet());
  }

  File findFile(String pPath) {
    File file = new File(pPath);
    Nucleus nucleus = getNucleus();
    if (file.exists() || nucleus == null) return file;
    // This stub keeps the file from the last config-path directory that has it, whereas the
    // platform combines the same-named definition file from every config-path layer into one
    // definition.
    for (File dir : nucleus.getConfigPath()) {
      File inDir = new File(dir, pPath);
      if (inDir.exists()) file = inDir;
    }
    return file;
  }

  static List<Element> children(Element pParent, String pTag) {
    List<Element> result = new ArrayList<Element>();
    for (Node node = pParent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element && (pTag == null || pTag.equals(((Element) node).getTagName()))) result.add((Element) node);
    }
    return result;
  }

  static String attr(Element pEl, String pName) {
    String value = pEl.getAttribute(pName).trim();
    return value.isEmpty() ? null : value;
  }

  void define(GSAItemDescriptor pDesc, Map<String, Element> pDefs, Set<GSAItemDescriptor> pDone) throws RepositoryException {
    if (!pDone.add(pDesc)) return;
    Element el = pDefs.get(pDesc.mName);
    String superType = attr(el, "super-type");
    if (superType != null) {
      GSAItemDescriptor parent = descriptor(superType);
      define(parent, pDefs, pDone);
      pDesc.mParent = parent;
      parent.mSubTypes.add(pDesc);
      for (GSAPropertyDescriptor pd : parent.mProperties.values()) pDesc.mProperties.put(pd.getName(), pd.inheritBy(pDesc));
      pDesc.mSubTypeProperty = parent.mSubTypeProperty;
      pDesc.mContextMembershipProperty = parent.mContextMembershipProperty;
    }
    if (attr(el, "display-name") != null) pDesc.mBeanDescriptor.setDisplayName(attr(el, "display-name"));
    if (attr(el, "sub-type-property") != null) pDesc.mSubTypeProperty = attr(el, "sub-type-property");
    if (attr(el, "context-membership-property") != null) pDesc.mContextMembershipProperty = attr(el, "context-membership-property");
    pDesc.mSubTypeValue = attr(el, "sub-type-value");
    for (Element propEl : children(el, "property")) {
      GSAPropertyDescriptor pd = createProperty(pDesc, propEl, attr(el, "resource-bundle"));
      pDesc.mProperties.put(pd.getName(), pd);
    }
    if (superType == null) {
      String idName = attr(el, "id-property") != null ? attr(el, "id-property") : "id";
      GSAPropertyDescriptor idProp = pDesc.mProperties.get(idName);
      if (idProp == null) {
        idProp = new GSAPropertyDescriptor(idName);
        idProp.setItemDescriptor(pDesc);
        idProp.setPropertyType(String.class);
        pDesc.mProperties.put(idName, idProp);
      }
      idProp.setIdProperty(true);
    }
  }

  GSAPropertyDescriptor createProperty(GSAItemDescriptor pDesc, Element pEl, String pBundle) throws RepositoryException {
    String name = attr(pEl, "name");
    String type = attr(pEl, "data-type") != null ? attr(pEl, "data-type") : "string";
    boolean isEnum = type.equals("enumerated");
    GSAPropertyDescriptor pd = isEnum ? new EnumPropertyDescriptor(name) : new GSAPropertyDescriptor(name);
    pd.setItemDescriptor(pDesc);
    pd.setDisplayName(attr(pEl, "display-name") != null ? attr(pEl, "display-name") : name);
    String itemType = attr(pEl, "item-type");
    String componentItemType = attr(pEl, "component-item-type");
    if (itemType != null) {
      pd.setPropertyType(RepositoryItem.class);
      pd.setPropertyItemDescriptor(descriptor(itemType));
    } else if (type.equals("list") || type.equals("set")) {
      pd.setPropertyType(type.equals("set") ? Set.class : List.class);
      if (componentItemType != null) {
        pd.setComponentPropertyType(RepositoryItem.class);
        pd.setComponentItemDescriptor(descriptor(componentItemType));
      } else {
        String componentType = attr(pEl, "component-data-type");
        pd.setComponentPropertyType(typeClass(componentType != null ? componentType : "string"));
      }
    } else if (!isEnum) {
      pd.setPropertyType(type.equals("map") ? Map.class : typeClass(type));
    }
    String bundle = attr(pEl, "resource-bundle") != null ? attr(pEl, "resource-bundle") : pBundle;
    List<Element> options = children(pEl, "option");
    for (int i = 0; i < options.size() && isEnum; i++) {
      Element option = options.get(i);
      String code = attr(option, "code");
      ((EnumPropertyDescriptor) pd).mOptions.add(new EnumPropertyDescriptor.EnumeratedOption(attr(option, "value"),
        code != null ? Integer.parseInt(code) : i, attr(option, "resource"), bundle));
    }
    for (Element attribute : children(pEl, "attribute")) pd.setValue(attr(attribute, "name"), attribute.getAttribute("value"));
    return pd;
  }

  static Class<?> typeClass(String pType) throws RepositoryException {
    switch (pType) {
      // This stub maps short to Integer and big-decimal to Double, whereas the platform uses Short
      // and BigDecimal. Platform types such as binary and array give Unknown data-type here.
      case "string": case "big-string": return String.class;
      case "int": case "integer": case "short": return Integer.class;
      case "long": return Long.class;
      case "float": return Float.class;
      case "double": case "big-decimal": return Double.class;
      case "boolean": return Boolean.class;
      case "date": return Date.class;
      case "timestamp": return Timestamp.class;
      default: throw new RepositoryException("Unknown data-type " + pType);
    }
  }

  GSAItemDescriptor descriptor(String pName) throws RepositoryException {
    GSAItemDescriptor desc = mDescriptors.get(pName);
    if (desc == null) throw new RepositoryException("No item descriptor " + pName + " in repository " + getRepositoryName());
    return desc;
  }

  public String[] getItemDescriptorNames() { return mDescriptors.keySet().toArray(new String[0]); }

  public RepositoryItemDescriptor getItemDescriptor(String pName) throws RepositoryException { return descriptor(pName); }

  public RepositoryItem getItem(String pId, String pDescriptorName) throws RepositoryException {
    return findItem(pId, descriptor(pDescriptorName));
  }

  /**
   * @param pId an id
   * @param pDesc an item type of this repository
   * @return the item of that id, if it is of that type or a subtype, else null
   */
  synchronized GSAItem findItem(String pId, RepositoryItemDescriptor pDesc) {
    Map<String, GSAItem> items = mItems.get(((GSAItemDescriptor) pDesc).getRoot());
    GSAItem item = items == null || pId == null ? null : items.get(pId);
    return item != null && RepositoryUtils.isTypeOfItemDesc(item.mDescriptor, pDesc) ? item : null;
  }

  /** @param pDesc an item type @return its items and those of its subtypes, in the order they were added */
  synchronized List<GSAItem> getItems(GSAItemDescriptor pDesc) {
    List<GSAItem> result = new ArrayList<GSAItem>();
    Map<String, GSAItem> items = mItems.get(pDesc.getRoot());
    if (items != null) {
      for (GSAItem item : items.values()) if (RepositoryUtils.isTypeOfItemDesc(item.mDescriptor, pDesc)) result.add(item);
    }
    return result;
  }

  public MutableRepositoryItem getItemForUpdate(String pId, String pDescriptorName) throws RepositoryException {
    return (GSAItem) getItem(pId, pDescriptorName);
  }

  public MutableRepositoryItem createItem(String pDescriptorName) throws RepositoryException {
    return createItem(null, pDescriptorName);
  }

  public synchronized MutableRepositoryItem createItem(String pId, String pDescriptorName) throws RepositoryException {
    GSAItemDescriptor desc = descriptor(pDescriptorName);
    String id = pId;
    Map<String, GSAItem> items = mItems.get(desc.getRoot());
    while (id == null || pId == null && items != null && items.containsKey(id)) id = String.valueOf(mNextId++);
    GSAItem item = new GSAItem(id, desc);
    if (desc.mSubTypeProperty != null && desc.getPropertyDescriptor(desc.mSubTypeProperty) != null) {
      item.setPropertyValue(desc.mSubTypeProperty, desc.mSubTypeValue != null ? desc.mSubTypeValue : desc.mName);
    }
    return item;
  }

  GSAItem own(MutableRepositoryItem pItem) throws RepositoryException {
    if (!(pItem instanceof GSAItem) || ((GSAItem) pItem).mDescriptor.mRepository != this) {
      throw new RepositoryException("Not an item of repository " + getRepositoryName() + ": " + pItem);
    }
    return (GSAItem) pItem;
  }

  public RepositoryItem addItem(MutableRepositoryItem pItem) throws RepositoryException {
    GSAItem item = own(pItem);
    synchronized (this) {
      Map<String, GSAItem> items = mItems.computeIfAbsent(item.mDescriptor.getRoot(), k -> new LinkedHashMap<String, GSAItem>());
      if (items.containsKey(item.mId)) throw new RepositoryException("Item " + item.mId + " already exists in " + item.mDescriptor.getRoot().mName);
      items.put(item.mId, item);
    }
    Map<String, Object> old = new HashMap<String, Object>();
    synchronized (item) {
      item.mOldValues.clear();
      for (String name : item.mValues.keySet()) old.put(name, null);
    }
    fire(PropertiesChangedEvent.ADD, item, old);
    return item;
  }

  public void updateItem(MutableRepositoryItem pItem) throws RepositoryException {
    GSAItem item = own(pItem);
    if (findItem(item.mId, item.mDescriptor) != item) throw new RepositoryException("Item not in the repository: " + item);
    Map<String, Object> old;
    synchronized (item) {
      old = new HashMap<String, Object>(item.mOldValues);
      item.mOldValues.clear();
      old.entrySet().removeIf(e -> Objects.equals(e.getValue(), item.mValues.get(e.getKey())));
    }
    if (!old.isEmpty()) fire(PropertiesChangedEvent.UPDATE, item, old);
  }

  public void removeItem(String pId, String pDescriptorName) throws RepositoryException {
    GSAItem item;
    synchronized (this) {
      item = findItem(pId, descriptor(pDescriptorName));
      if (item == null) return;
      mItems.get(item.mDescriptor.getRoot()).remove(pId);
    }
    fire(PropertiesChangedEvent.DELETE, item, item.getStoredValues());
  }

  /**
   * Tells the listeners of the item's type and super-types.
   * @param pType ADD, UPDATE or DELETE
   * @param pItem the item
   * @param pOld the changed properties' stored values before the change
   */
  void fire(int pType, GSAItem pItem, Map<String, Object> pOld) {
    Map<RepositoryPropertyDescriptor, Object> props = new LinkedHashMap<RepositoryPropertyDescriptor, Object>();
    for (String name : pOld.keySet()) props.put(pItem.mDescriptor.getPropertyDescriptor(name), pItem.getPropertyValue(name));
    PropertiesChangedEvent event = new PropertiesChangedEvent(pType, new ChangedItem(pItem, pOld), pItem.mDescriptor, props);
    List<PropertiesChangedListener> listeners = new ArrayList<PropertiesChangedListener>();
    for (GSAItemDescriptor desc = pItem.mDescriptor; desc != null; desc = desc.mParent) listeners.addAll(desc.mListeners);
    vlogDebug("{0} to {1} listeners", event, listeners.size());
    for (PropertiesChangedListener listener : listeners) {
      try {
        listener.propertiesChanged(event);
      } catch (RuntimeException e) {
        vlogError(e, "Listener {0} failed on {1}", listener, event);
      }
    }
  }

  /** An item as given in a change event, with its values before the change. */
  static class ChangedItem implements RepositoryChangedItem {
    final GSAItem mItem;
    final Map<String, Object> mOld;

    ChangedItem(GSAItem pItem, Map<String, Object> pOld) {
      mItem = pItem;
      mOld = pOld;
    }

    public Object getOldPropertyValue(RepositoryPropertyDescriptor pProperty) {
      String name = pProperty.getName();
      if (!mOld.containsKey(name)) return mItem.getPropertyValue(name);
      GSAPropertyDescriptor pd = mItem.mDescriptor.getPropertyDescriptor(name);
      return pd.fromStored(mOld.get(name), mItem.mDescriptor.mRepository);
    }

    public String getRepositoryId() { return mItem.getRepositoryId(); }
    public RepositoryItemDescriptor getItemDescriptor() { return mItem.getItemDescriptor(); }
    public Object getPropertyValue(String pName) { return mItem.getPropertyValue(pName); }
    public Repository getRepository() { return mItem.getRepository(); }
    public Collection<String> getContextMemberships() { return mItem.getContextMemberships(); }
    @Override
    public String toString() { return mItem.toString(); }
  }

  /**
   * Runs item tags: <code>&lt;add-item item-descriptor=".." [id=".."]&gt;</code> and
   * <code>&lt;update-item item-descriptor=".." id=".."&gt;</code> holding
   * <code>&lt;set-property name=".." value=".."/&gt;</code> (or the value as the tag's
   * text; no value clears the property), <code>&lt;remove-item item-descriptor=".." id=".."/&gt;</code>
   * and <code>&lt;print-item item-descriptor=".." id=".."/&gt;</code>.
   * @param pXml the tags
   * @return one line per tag, saying what was done or what went wrong
   */
  public String applyTags(String pXml) {
    StringBuilder out = new StringBuilder();
    try {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader("<tags>" + pXml + "</tags>"))).getDocumentElement();
      for (Element tag : children(root, null)) {
        try {
          out.append(applyTag(tag));
        } catch (Exception e) {
          out.append("Error in <").append(tag.getTagName()).append(">: ").append(e.getMessage());
        }
        out.append('\n');
      }
    } catch (Exception e) {
      out.append("Error: ").append(e.getMessage()).append('\n');
    }
    return out.toString();
  }

  String applyTag(Element pTag) throws RepositoryException {
    String type = attr(pTag, "item-descriptor");
    String id = attr(pTag, "id");
    if (type == null) throw new RepositoryException("No item-descriptor attribute");
    String tag = pTag.getTagName();
    if (tag.equals("remove-item")) {
      if (getItem(id, type) == null) throw new RepositoryException("No item " + type + ":" + id);
      removeItem(id, type);
      return "Removed " + type + ":" + id;
    }
    GSAItem item = tag.equals("add-item") ? (GSAItem) createItem(id, type) : (GSAItem) getItem(id, type);
    if (item == null) throw new RepositoryException("No item " + type + ":" + id);
    if (tag.equals("print-item")) return item + " " + item.getStoredValues();
    // This stub runs only add-item, update-item, remove-item and print-item, whereas the
    // platform's repository admin page also runs tags such as query-items.
    if (!tag.equals("add-item") && !tag.equals("update-item")) throw new RepositoryException("Unknown tag");
    for (Element set : children(pTag, "set-property")) {
      String value = set.hasAttribute("value") ? set.getAttribute("value") : set.getTextContent();
      item.setPropertyValue(attr(set, "name"), value.isEmpty() ? null : value);
    }
    if (tag.equals("add-item")) addItem(item);
    else updateItem(item);
    return (tag.equals("add-item") ? "Added " : "Updated ") + item + " " + item.getStoredValues();
  }

  @Override
  protected Servlet createAdminServlet() {
    return new AdminServlet(this, getNucleus());
  }

  /** The admin page: item types with their item counts and ids, and a form to run item tags. */
  class AdminServlet extends ServiceAdminServlet {

    AdminServlet(Object pService, Nucleus pNucleus) {
      super(pService, pNucleus);
    }

    @Override
    protected void printAdmin(HttpServletRequest pRequest, HttpServletResponse pResponse, ServletOutputStream pOut)
        throws ServletException, IOException {
      String xml = pRequest.getParameter("xml");
      if (xml != null && !xml.trim().isEmpty()) pOut.println("<h2>Result</h2><pre>" + escape(applyTags(xml)) + "</pre>");
      pOut.println("<h2>Item descriptors</h2><table><tr><th>Name</th><th>Display name</th><th>Super-type</th>"
        + "<th>Items</th><th>Ids (click to print)</th></tr>");
      for (GSAItemDescriptor desc : mDescriptors.values()) {
        List<GSAItem> items = getItems(desc);
        StringBuilder ids = new StringBuilder();
        for (GSAItem item : items) {
          String print = "<print-item item-descriptor=\"" + desc.mName + "\" id=\"" + item.mId + "\"/>";
          ids.append("<a href=\"?xml=").append(URLEncoder.encode(print, StandardCharsets.UTF_8.name())).append("\">")
            .append(escape(item.mId)).append("</a> ");
        }
        pOut.println("<tr><td>" + escape(desc.mName) + "</td><td>" + escape(desc.mBeanDescriptor.getDisplayName())
          + "</td><td>" + (desc.mParent == null ? "" : escape(desc.mParent.mName)) + "</td><td>" + items.size()
          + "</td><td>" + ids + "</td></tr>");
      }
      pOut.println("</table><h2>Run item tags</h2><p>&lt;add-item item-descriptor=\"..\" id=\"..\"&gt;"
        + "&lt;set-property name=\"..\" value=\"..\"/&gt;&lt;/add-item&gt;, &lt;update-item item-descriptor=\"..\" id=\"..\"&gt;"
        + "...&lt;/update-item&gt;, &lt;remove-item item-descriptor=\"..\" id=\"..\"/&gt;, &lt;print-item .../&gt;."
        + " Lists are comma-separated; references are item ids.</p>");
      pOut.println("<form method=\"post\"><textarea name=\"xml\" rows=\"10\" cols=\"100\">" + escape(xml == null ? "" : xml)
        + "</textarea><br><input type=\"submit\" value=\"Run\"></form>");
      super.printAdmin(pRequest, pResponse, pOut);
    }
  }
}
