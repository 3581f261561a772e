// Stand-in for the component container (the host platform is not available).
package atg.nucleus;

import atg.naming.NameContext;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The container. A component is created the first time its path is resolved, from
 * <code>&lt;configDir&gt;/&lt;path&gt;.properties</code> (later directories of the
 * configuration path override earlier ones): <code>$class</code> names its class, every
 * other entry sets a property through its setter, then the component is started. The
 * container starts the <code>initialServices</code> of <code>/Initial</code>, runs the
 * post-startup actions in the order they were added, and can serve each component's
 * admin servlet at <code>/dyn/admin/nucleus/&lt;path&gt;/</code>.
 */
public class Nucleus extends GenericService implements NameContext {

  /** Where the admin pages are served. */
  public static final String ADMIN_PATH = "/dyn/admin/nucleus";

  static volatile Nucleus sGlobalNucleus;

  final List<File> mConfigPath;
  final Map<String, Object> mComponents = new LinkedHashMap<>();
  final Map<Object, String> mNames = new IdentityHashMap<>();
  final Map<Object, Servlet> mAdminServlets = new IdentityHashMap<>();
  final List<PostStartupAction> mPostStartupActions = new ArrayList<>();
  boolean mStartupDone;
  int mDepth;
  Server mServer;

  /** @param pConfigPath the configuration directories, later ones overriding earlier ones */
  public Nucleus(List<File> pConfigPath) {
    mConfigPath = new ArrayList<>(pConfigPath);
    setAbsoluteName("/");
    mNucleus = this;
  }

  /** @return the container started last, or null */
  public static Nucleus getGlobalNucleus() { return sGlobalNucleus; }

  /** @return the configuration directories */
  public List<File> getConfigPath() { return mConfigPath; }

  /**
   * Starts a container on configuration directories: makes it the global one, starts
   * <code>/Initial</code> and runs the post-startup actions. A web server for the admin
   * pages is started only if the system property <code>atg.admin.port</code> is set.
   * @param pConfigDirs the configuration directories
   * @return the running container
   * @throws Exception if the web server can't start
   */
  public static Nucleus startNucleus(File... pConfigDirs) throws Exception {
    Nucleus nucleus = new Nucleus(List.of(pConfigDirs));
    sGlobalNucleus = nucleus;
    nucleus.mRunning = true;
    String port = System.getProperty("atg.admin.port");
    if (port != null) nucleus.startAdminServer(Integer.parseInt(port));
    nucleus.resolveName("/Initial");
    nucleus.finishStartup();
    return nucleus;
  }

  /**
   * Starts the container on the given configuration directories (default <code>config</code>)
   * and serves the admin pages on the port of system property <code>atg.admin.port</code>
   * (default 8080).
   * @param pArgs the configuration directories
   * @throws Exception if the container can't start
   */
  public static void main(String[] pArgs) throws Exception {
    if (System.getProperty("atg.admin.port") == null) System.setProperty("atg.admin.port", "8080");
    List<File> dirs = new ArrayList<>();
    for (String arg : pArgs) dirs.add(new File(arg));
    if (dirs.isEmpty()) dirs.add(new File("config"));
    Nucleus nucleus = startNucleus(dirs.toArray(new File[0]));
    Runtime.getRuntime().addShutdownHook(new Thread(nucleus::stopNucleus));
    nucleus.logInfo("Admin pages at http://localhost:" + nucleus.getAdminPort() + ADMIN_PATH + "/");
    nucleus.mServer.join();
  }

  /** @return the port the admin pages are served on, or -1 */
  public int getAdminPort() {
    return mServer == null ? -1 : ((ServerConnector) mServer.getConnectors()[0]).getLocalPort();
  }

  /**
   * Serves the admin pages on localhost.
   * @param pPort the port, 0 for any free one
   * @throws Exception if the server can't start
   */
  public void startAdminServer(int pPort) throws Exception {
    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("localhost");
    connector.setPort(pPort);
    server.addConnector(connector);
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(new AdminDispatcher()), ADMIN_PATH + "/*");
    server.setHandler(context);
    server.start();
    mServer = server;
  }

  /** Stops the web server and every started component, newest first. */
  public void stopNucleus() {
    try {
      if (mServer != null) mServer.stop();
    } catch (Exception e) {
      logError(e);
    }
    List<Object> components;
    synchronized (this) {
      components = new ArrayList<>(mComponents.values());
      mComponents.clear();
      mNames.clear();
    }
    for (int i = components.size() - 1; i >= 0; i--) {
      if (components.get(i) instanceof GenericService && ((GenericService) components.get(i)).isRunning()) {
        try {
          ((GenericService) components.get(i)).stopService();
        } catch (ServiceException | RuntimeException e) {
          logError("Can't stop " + ((GenericService) components.get(i)).getAbsoluteName(), e);
        }
      }
    }
    mRunning = false;
    if (sGlobalNucleus == this) sGlobalNucleus = null;
  }

  /**
   * Adds an action to run once start-up is over; after start-up, it runs when the
   * component being resolved has started.
   * @param pAction the action
   */
  public synchronized void addPostStartupAction(PostStartupAction pAction) {
    mPostStartupActions.add(pAction);
  }

  void finishStartup() {
    synchronized (this) { mStartupDone = true; }
    runPostStartupActions();
  }

  boolean mRunningActions;

  void runPostStartupActions() {
    while (true) {
      PostStartupAction action;
      synchronized (this) {
        if (mPostStartupActions.isEmpty() || mDepth > 0 || mRunningActions) return;
        action = mPostStartupActions.remove(0);
        mRunningActions = true;
      }
      try {
        action.performAction();
      } catch (RuntimeException e) {
        logError("Post-startup action failed", e);
      } finally {
        synchronized (this) { mRunningActions = false; }
      }
    }
  }

  /**
   * @param pComponent a component
   * @return its path, or null if it is not a component of this container
   */
  public synchronized String getAbsoluteNameOf(Object pComponent) {
    String name = mNames.get(pComponent);
    if (name == null && pComponent instanceof GenericService) name = ((GenericService) pComponent).getAbsoluteName();
    return name;
  }

  /**
   * @param pName a path, relative ones taken in the folder pContext
   * @param pContext the folder, null for the root
   * @param pCreate whether to create the component if it does not exist yet
   * @return the component, or null if it has no configuration or failed to start
   */
  public Object resolveName(String pName, NameContext pContext, boolean pCreate) {
    if (pName == null) return null;
    String path = absolutePath(pName, pContext == null ? "/" : pContext.getAbsoluteName());
    if (path.equals("/")) return this;
    Object component;
    synchronized (this) {
      component = mComponents.get(path);
      if (component != null || !pCreate) return component;
      mDepth++;
      try {
        component = create(path);
      } finally {
        mDepth--;
      }
    }
    if (mStartupDone) runPostStartupActions();
    return component;
  }

  /**
   * @param pName a path: absolute, or relative with <code>.</code> and <code>..</code>
   * @param pFolder the folder a relative path is taken in
   * @return the normalised absolute path
   */
  public static String absolutePath(String pName, String pFolder) {
    String full = pName.trim().startsWith("/") ? pName.trim() : pFolder + "/" + pName.trim();
    List<String> parts = new ArrayList<>();
    for (String part : full.split("/")) {
      if (part.isEmpty() || part.equals(".")) continue;
      if (part.equals("..")) {
        if (!parts.isEmpty()) parts.remove(parts.size() - 1);
      } else {
        parts.add(part);
      }
    }
    return "/" + String.join("/", parts);
  }

  static String folderOf(String pPath) {
    int slash = pPath.lastIndexOf('/');
    return slash <= 0 ? "/" : pPath.substring(0, slash);
  }

  /**
   * Reads the merged configuration of a path.
   * @param pPath the component path
   * @return the entries in file order, or null if no directory has it
   * @throws IOException if a file can't be read
   */
  Map<String, String> readConfiguration(String pPath) throws IOException {
    Map<String, String> config = null;
    for (File dir : mConfigPath) {
      File file = new File(dir, pPath.substring(1) + ".properties");
      if (!file.isFile()) continue;
      if (config == null) config = new LinkedHashMap<>();
      Map<String, String> target = config;
      Properties props = new Properties() {
        @Override
        public synchronized Object put(Object pKey, Object pValue) {
          target.remove(pKey);
          target.put((String) pKey, (String) pValue);
          return null;
        }
      };
      try (InputStream in = new FileInputStream(file)) {
        props.load(in);
      }
    }
    return config;
  }

  Object create(String pPath) {
    Map<String, String> config;
    Object component;
    try {
      config = readConfiguration(pPath);
      if (config == null || config.get("$class") == null) {
        if (config != null) logError("No $class in the configuration of " + pPath);
        return null;
      }
      component = Class.forName(config.get("$class").trim()).getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      logError("Can't create component " + pPath + ": " + e, e instanceof ClassNotFoundException ? null : e);
      return null;
    }
    mComponents.put(pPath, component);
    mNames.put(component, pPath);
    if (component instanceof GenericService) {
      ((GenericService) component).setAbsoluteName(pPath);
      ((GenericService) component).mNucleus = this;
    }
    String folder = folderOf(pPath);
    for (Map.Entry<String, String> entry : config.entrySet()) {
      if (entry.getKey().startsWith("$")) continue;
      try {
        setProperty(component, entry.getKey(), entry.getValue(), folder);
      } catch (Exception e) {
        Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
        logError("Can't set property " + entry.getKey() + " of " + pPath + ": " + cause, cause);
      }
    }
    if (component instanceof GenericService) {
      try {
        ((GenericService) component).startService();
      } catch (ServiceException | RuntimeException e) {
        logError("Unable to start service \"" + pPath + "\": " + e.getMessage(), e instanceof ServiceException ? e.getCause() : e);
        mComponents.remove(pPath);
        mNames.remove(component);
        return null;
      }
    }
    logDebug("Started " + pPath);
    return component;
  }

  /**
   * Sets a property of a component from configuration text.
   * @param pBean the component
   * @param pName the property name
   * @param pText the text
   * @param pFolder the folder in which relative component paths are taken
   * @throws Exception if there is no such property or the text does not fit it
   */
  public void setProperty(Object pBean, String pName, String pText, String pFolder) throws Exception {
    Method setter = null;
    for (PropertyDescriptor pd : Introspector.getBeanInfo(pBean.getClass()).getPropertyDescriptors()) {
      if (pd.getName().equals(pName)) setter = pd.getWriteMethod();
    }
    if (setter == null) {
      String name = "set" + Character.toUpperCase(pName.charAt(0)) + pName.substring(1);
      for (Method method : pBean.getClass().getMethods()) {
        if (method.getName().equals(name) && method.getParameterCount() == 1) setter = method;
      }
    }
    if (setter == null) throw new NoSuchMethodException("no property " + pName + " in " + pBean.getClass().getName());
    setter.invoke(pBean, convert(pText, setter.getParameterTypes()[0], setter.getGenericParameterTypes()[0], pFolder));
  }

  /**
   * Turns configuration text into a value of a type: arrays, lists and sets are split
   * at commas, maps and Properties are <code>k=v,k2=v2</code>, strings, numbers,
   * booleans, File, Locale, Schedule, enums and types with a static <code>valueOf</code> or
   * <code>parse(String)</code> are read from text, anything else is a component path. In a map, an item without <code>=</code> continues the previous value
   * (<code>a=x,y,b=z</code> gives a the value <code>x,y</code>).
   * @param pText the text
   * @param pType the type
   * @param pGeneric the generic type, for element types
   * @param pFolder the folder in which relative component paths are taken
   * @return the value
   */
  public Object convert(String pText, Class<?> pType, Type pGeneric, String pFolder) {
    String text = pText.trim();
    if (pType == String.class || pType == Object.class && !text.startsWith("/")) return text;
    if (text.isEmpty() && !pType.isPrimitive() && !pType.isArray() && !Collection.class.isAssignableFrom(pType)
        && !Map.class.isAssignableFrom(pType)) return null;
    if (pType.isArray()) {
      List<String> items = split(text);
      Object array = Array.newInstance(pType.getComponentType(), items.size());
      for (int i = 0; i < items.size(); i++) {
        Array.set(array, i, convert(items.get(i), pType.getComponentType(), pType.getComponentType(), pFolder));
      }
      return array;
    }
    if (Collection.class.isAssignableFrom(pType)) {
      Collection<Object> collection = Set.class.isAssignableFrom(pType) ? new LinkedHashSet<>() : new ArrayList<>();
      Class<?> element = typeArgument(pGeneric, 0);
      for (String item : split(text)) collection.add(convert(item, element, element, pFolder));
      return collection;
    }
    if (Map.class.isAssignableFrom(pType)) {
      Map<Object, Object> map = Properties.class.isAssignableFrom(pType) ? new Properties() : new LinkedHashMap<>();
      Class<?> keyType = typeArgument(pGeneric, 0);
      Class<?> valueType = typeArgument(pGeneric, 1);
      List<String[]> entries = new ArrayList<>();
      for (String item : split(text)) {
        int eq = item.indexOf('=');
        if (eq > 0) entries.add(new String[] {item.substring(0, eq), item.substring(eq + 1)});
        else if (entries.isEmpty()) throw new IllegalArgumentException("Not key=value: " + item);
        else entries.get(entries.size() - 1)[1] += "," + item;
      }
      for (String[] entry : entries) {
        map.put(convert(entry[0], keyType, keyType, pFolder), convert(entry[1], valueType, valueType, pFolder));
      }
      return map;
    }
    if (pType.isEnum()) {
      for (Object constant : pType.getEnumConstants()) {
        if (((Enum<?>) constant).name().equalsIgnoreCase(text)) return constant;
      }
      throw new IllegalArgumentException("No " + pType.getSimpleName() + " " + text);
    }
    if (pType == Class.class) {
      try {
        return Class.forName(text);
      } catch (ClassNotFoundException e) {
        throw new IllegalArgumentException(e);
      }
    }
    if (pType == Character.class || pType == char.class) return text.charAt(0);
    PropertyEditor editor = PropertyEditors.getPropertyEditor(pType);
    if (editor != null) {
      editor.setAsText(text);
      return editor.getValue();
    }
    for (Method parser : pType.getMethods()) {
      if ((parser.getName().equals("valueOf") || parser.getName().equals("parse")) && parser.getParameterCount() == 1
          && parser.getParameterTypes()[0] == String.class && pType.isAssignableFrom(parser.getReturnType())
          && java.lang.reflect.Modifier.isStatic(parser.getModifiers())) {
        try {
          return parser.invoke(null, text);
        } catch (ReflectiveOperationException e) {
          throw new IllegalArgumentException(e.getCause());
        }
      }
    }
    if (text.equals("null")) return null;
    Object component = resolveName(text, () -> pFolder, true);
    if (component == null) throw new IllegalArgumentException("component " + absolutePath(text, pFolder) + " not found");
    return component;
  }

  static List<String> split(String pText) {
    List<String> items = new ArrayList<>();
    if (pText.isEmpty()) return items;
    for (String item : pText.split(",")) items.add(item.trim());
    return items;
  }

  static Class<?> typeArgument(Type pGeneric, int pIndex) {
    if (pGeneric instanceof ParameterizedType) {
      Type arg = ((ParameterizedType) pGeneric).getActualTypeArguments()[pIndex];
      if (arg instanceof Class) return (Class<?>) arg;
      if (arg instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) arg).getRawType();
    }
    return String.class;
  }

  /** Serves the admin page of the component named by the path under /dyn/admin/nucleus. */
  class AdminDispatcher extends HttpServlet {
    @Override
    protected void service(HttpServletRequest pRequest, HttpServletResponse pResponse)
        throws ServletException, IOException {
      String path = pRequest.getPathInfo() == null ? "/" : pRequest.getPathInfo();
      Object component = resolveName(path);
      if (component == null) {
        pResponse.sendError(HttpServletResponse.SC_NOT_FOUND, "No component " + path);
        return;
      }
      Servlet servlet;
      synchronized (mAdminServlets) {
        servlet = mAdminServlets.get(component);
        if (servlet == null) {
          servlet = component instanceof GenericService ? ((GenericService) component).createAdminServlet()
              : new ServiceAdminServlet(component, Nucleus.this);
          servlet.init(getServletConfig());
          mAdminServlets.put(component, servlet);
        }
      }
      servlet.service(pRequest, pResponse);
    }
  }

  @Override
  protected Servlet createAdminServlet() {
    return new ServiceAdminServlet(this, this) {
      @Override
      protected void printAdmin(HttpServletRequest pRequest, HttpServletResponse pResponse,
          javax.servlet.ServletOutputStream pOut) throws ServletException, IOException {
        pOut.println("<h2>Components</h2><ul>");
        List<String> paths;
        synchronized (Nucleus.this) { paths = new ArrayList<>(mComponents.keySet()); }
        for (String path : paths) {
          pOut.println("<li><a href=\"" + formatServiceName(path + "/", pRequest) + "\">" + path + "</a></li>");
        }
        pOut.println("</ul>");
      }
    };
  }
}
