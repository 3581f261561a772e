// Stand-in for the indexing framework's output config admin page (the host platform is not available).
package atg.repository.search.indexing;

import atg.nucleus.Nucleus;
import atg.nucleus.ServiceAdminServlet;
import atg.repository.search.indexing.submitter.RAMDocumentSubmitter;
import atg.repository.search.indexing.submitter.RAMDocumentSubmitterSession;

import java.io.IOException;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Admin page of an IndexingOutputConfig: its properties; indexAction=baseline
 * (a bulk load of all items) or indexAction=partial (the queued changes), each
 * followed by the config's post-indexing cleanup; and a form that shows the
 * documents made for the item whose id is given as testItemId.
 */
public class IndexingOutputConfigAdminServlet extends ServiceAdminServlet {

  /** @param pService the IndexingOutputConfig @param pNucleus the container */
  public IndexingOutputConfigAdminServlet(Object pService, Nucleus pNucleus) {
    super(pService, pNucleus);
  }

  /** @return the component of the page */
  public IndexingOutputConfig getIndexingOutputConfig() { return (IndexingOutputConfig) mService; }

  @Override
  protected void printAdmin(HttpServletRequest pRequest, HttpServletResponse pResponse, ServletOutputStream pOut)
      throws ServletException, IOException {
    super.printAdmin(pRequest, pResponse, pOut);
    String action = pRequest.getParameter("indexAction");
    String url = formatServiceName(pRequest.getPathInfo(), pRequest);
    pOut.println("<h2>Indexing</h2><a href=\"" + url + "?indexAction=baseline\">Baseline index</a> | <a href=\""
        + url + "?indexAction=partial\">Partial index</a>");
    if ("baseline".equals(action) || "partial".equals(action)) {
      IndexingOutputConfig ioc = getIndexingOutputConfig();
      try {
        LoaderResults results = "baseline".equals(action) ? ioc.bulkLoadForDiagnostics()
            : ioc.processQueuedIncrementalUpdates(ioc.createTestIndexInfo(), null);
        ioc.postIndexingCleanup(results != null && results.isSuccessful(), results);
        pOut.println("<p>" + escape(action) + " index " + (results != null && results.isSuccessful() ? "succeeded" : "failed") + ": " + escape(String.valueOf(results)) + "</p>");
      } catch (IndexingException | RuntimeException e) {
        ioc.vlogError(e, "{0} index failed", action);
        pOut.println("<p>" + escape(action) + " index failed: " + escape(String.valueOf(e)) + "</p>");
      }
    }
    String id = pRequest.getParameter("testItemId");
    pOut.println("<h2>Test documents</h2><form method=\"post\">Item id: <input name=\"testItemId\" value=\""
        + escape(id) + "\"/> <input type=\"submit\" value=\"Generate documents\"/></form>");
    if (id == null || id.trim().length() == 0) return;
    try {
      RAMDocumentSubmitterSession session = (RAMDocumentSubmitterSession)
          getIndexingOutputConfig().executeTestDocumentGeneration(id.trim(), new RAMDocumentSubmitter(), null);
      if (session == null) pOut.println("<p>No item found for id " + escape(id) + "</p>");
      else for (Object act : session.getActions()) {
        String content = act instanceof RAMDocumentSubmitterSession.Action ? ((RAMDocumentSubmitterSession.Action) act).getContent() : null;
        pOut.println("<pre>" + escape(act + (content == null ? "" : "\n" + content)) + "</pre>");
      }
    } catch (IndexingException | RuntimeException e) {
      pOut.println("<p>Error: " + escape(String.valueOf(e)) + "</p>");
    }
  }
}
