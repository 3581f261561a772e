// Stand-in for the container's component admin page (the host platform is not available).
package atg.nucleus;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Collection;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The admin page of a component: on GET and POST, an HTML page with its head,
 * {@link #insertStyle}, then {@link #printAdmin}, which lists the component's properties.
 */
public class ServiceAdminServlet extends HttpServlet {

  /** The component. */
  protected Object mService;
  /** The container it is in. */
  protected Nucleus mNucleus;

  /** @param pService the component @param pNucleus the container it is in */
  public ServiceAdminServlet(Object pService, Nucleus pNucleus) {
    mService = pService;
    mNucleus = pNucleus;
  }

  @Override
  protected void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException, IOException {
    printPage(pRequest, pResponse);
  }

  @Override
  protected void doPost(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException, IOException {
    printPage(pRequest, pResponse);
  }

  void printPage(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException, IOException {
    pResponse.setContentType("text/html; charset=UTF-8");
    ServletOutputStream out = pResponse.getOutputStream();
    String name = escape(mNucleus == null ? String.valueOf(mService) : mNucleus.getAbsoluteNameOf(mService));
    out.println("<html><head><title>" + name + "</title>");
    insertStyle(pRequest, pResponse, out);
    out.println("</head><body>");
    out.println("<h1>" + name + "</h1>");
    out.println("<p>Class " + escape(mService.getClass().getName()) + "</p>");
    printAdmin(pRequest, pResponse, out);
    out.println("</body></html>");
    out.flush();
  }

  /**
   * Writes into the page head; the default writes a small style sheet.
   * @param pRequest the request @param pResponse the response @param pOut the page
   * @throws ServletException on a servlet error @throws IOException on a write error
   */
  protected void insertStyle(HttpServletRequest pRequest, HttpServletResponse pResponse, ServletOutputStream pOut)
      throws ServletException, IOException {
    pOut.println("<style type=\"text/css\">body{font-family:sans-serif} td,th{border:1px solid #ccc;padding:2px 6px}"
        + " table{border-collapse:collapse}</style>");
  }

  /**
   * Writes the page body; the default sets the property given as propertyName to newValue, as
   * configuration text, then lists the component's properties.
   * @param pRequest the request @param pResponse the response @param pOut the page
   * @throws ServletException on a servlet error @throws IOException on a write error
   */
  protected void printAdmin(HttpServletRequest pRequest, HttpServletResponse pResponse, ServletOutputStream pOut)
      throws ServletException, IOException {
    String property = pRequest.getParameter("propertyName");
    if (property != null && mNucleus != null) {
      try {
        mNucleus.setProperty(mService, property, pRequest.getParameter("newValue"), Nucleus.folderOf(mNucleus.getAbsoluteNameOf(mService)));
        pOut.println("<p>Set " + escape(property) + "</p>");
      } catch (Exception e) {
        pOut.println("<p>Can't set " + escape(property) + ": " + escape(String.valueOf(e.getCause() != null ? e.getCause() : e)) + "</p>");
      }
    }
    pOut.println("<form method=\"post\">Set property <input name=\"propertyName\"/> to <input name=\"newValue\"/>"
        + " <input type=\"submit\" value=\"Set\"/></form>");
    pOut.println("<h2>Properties</h2><table><tr><th>Name</th><th>Value</th><th>Type</th></tr>");
    try {
      for (PropertyDescriptor pd : Introspector.getBeanInfo(mService.getClass()).getPropertyDescriptors()) {
        if (pd.getReadMethod() == null || pd.getName().equals("class") || pd.getPropertyType() == null) continue;
        String value;
        try {
          value = formatObject(pd.getReadMethod().invoke(mService), pRequest);
        } catch (Exception e) {
          value = escape(String.valueOf(e.getCause() != null ? e.getCause() : e));
        }
        pOut.println("<tr><td>" + pd.getName() + "</td><td>" + value + "</td><td>"
            + escape(pd.getPropertyType().getSimpleName()) + "</td></tr>");
      }
    } catch (java.beans.IntrospectionException e) {
      throw new ServletException(e);
    }
    pOut.println("</table>");
  }

  /**
   * @param pPath a component path
   * @param pRequest the request
   * @return the URL of that component's admin page
   */
  protected String formatServiceName(String pPath, HttpServletRequest pRequest) {
    return pRequest.getContextPath() + Nucleus.ADMIN_PATH + (pPath == null ? "/" : pPath);
  }

  /**
   * @param pObject a value
   * @param pRequest the request
   * @return the value as HTML: a component as a link to its page, arrays and collections item by item
   */
  protected String formatObject(Object pObject, HttpServletRequest pRequest) {
    if (pObject == null) return "null";
    String path = mNucleus == null ? null : mNucleus.getAbsoluteNameOf(pObject);
    if (path != null && mNucleus.resolveName(path, null, false) == pObject) {
      return "<a href=\"" + formatServiceName(path.equals("/") ? path : path + "/", pRequest) + "\">" + escape(path) + "</a>";
    }
    if (pObject.getClass().isArray() || pObject instanceof Collection) {
      Object[] items = pObject instanceof Collection ? ((Collection<?>) pObject).toArray() : null;
      int length = items != null ? items.length : Array.getLength(pObject);
      StringBuilder sb = new StringBuilder("[");
      for (int i = 0; i < length; i++) {
        sb.append(i > 0 ? ", " : "").append(formatObject(items != null ? items[i] : Array.get(pObject, i), pRequest));
      }
      return sb.append(']').toString();
    }
    return escape(String.valueOf(pObject));
  }

  /** @param pText text @return the text with HTML's special characters escaped */
  protected static String escape(String pText) {
    return pText == null ? "" : pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
