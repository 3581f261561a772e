// Stand-in for the platform's request object (the host platform is not available).
package atg.servlet;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/** A request with attributes and parameters; parameters live in frames; a pushed frame hides outer values of the same name. */
public class DynamoHttpServletRequest {

  final Map<String, Object> mAttributes = new HashMap<>();
  final Deque<Map<String, Object>> mFrames = new ArrayDeque<>();

  /** Creates a request with one parameter frame. */
  public DynamoHttpServletRequest() {
    mFrames.push(new HashMap<>());
  }

  /** Starts a new parameter frame; parameters of outer frames stay visible. */
  public void pushFrame() { mFrames.push(new HashMap<>()); }

  /** @param pName a name @param pValue its value in the current frame */
  public void setParameter(String pName, Object pValue) { mFrames.peek().put(pName, pValue); }

  /** @param pName a name @return its value in the innermost frame that has it, or null */
  public Object getObjectParameter(ServletUtil.ParameterName pName) {
    for (Map<String, Object> frame : mFrames) {
      if (frame.containsKey(pName.getName())) return frame.get(pName.getName());
    }
    return null;
  }

  /** @param pName a name @return the attribute, or null */
  public Object getAttribute(String pName) { return mAttributes.get(pName); }

  /** @param pName a name @param pValue the attribute */
  public void setAttribute(String pName, Object pValue) { mAttributes.put(pName, pValue); }
}
