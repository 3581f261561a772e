// Stand-in for the indexing framework's request-aware variant producer (the host platform is not available).
package atg.repository.search.indexing.producer;

import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.IndexingOutputConfig;
import atg.repository.search.indexing.VariantProducer;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** A variant producer that can also set up a context for the variant a request asks for. */
public interface UpdateFromRequestVariantProducer extends VariantProducer {
  /** Sets up the context (and the unique params) for the variant the request stands for. */
  void updateContextToReflectRequest(Context pContext, DynamoHttpServletRequest pRequest, Map pUniqueParams);

  /**
   * Runs doWithState with the request parameters set to the unique params of a document URL
   * (its <code>?k=v&amp;k2=v2</code> part), then puts the parameters back.
   */
  abstract class UpdateAndRestoreRequestStateHelper<R, E extends Exception> {
    /** The work to do while the request reflects the document's variant. */
    public abstract R doWithState(DynamoHttpServletRequest pRequest, IndexingOutputConfig pConfig,
                                  Map<String, String> pUniqueParams) throws E;

    /** @return what doWithState returned */
    public R execute(DynamoHttpServletRequest pRequest, IndexingOutputConfig pConfig, String pUrl) throws E {
      Map<String, String> params = new LinkedHashMap<>();
      int query = pUrl == null ? -1 : pUrl.indexOf('?');
      if (query >= 0) for (String pair : pUrl.substring(query + 1).split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0) params.put(pair.substring(0, eq), pair.substring(eq + 1));
      }
      Map<String, Object> old = new HashMap<>();
      if (pRequest != null) for (Map.Entry<String, String> entry : params.entrySet()) {
        old.put(entry.getKey(), pRequest.getObjectParameter(new ServletUtil.ParameterName(entry.getKey())));
        pRequest.setParameter(entry.getKey(), entry.getValue());
      }
      try {
        return doWithState(pRequest, pConfig, params);
      } finally {
        for (Map.Entry<String, Object> entry : old.entrySet()) pRequest.setParameter(entry.getKey(), entry.getValue());
      }
    }
  }
}
