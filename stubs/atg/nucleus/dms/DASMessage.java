// Stand-in for the platform's base message class (the host platform is not available).
package atg.nucleus.dms;

import java.io.Serializable;

/** A message object sent through the patch bay; it shows as its class and properties. */
public class DASMessage implements Serializable {

  /** @return the message's properties as text; subclasses list theirs */
  protected String toStringProperties() {
    return "";
  }

  @Override
  public String toString() {
    return getClass().getName() + "[" + toStringProperties() + "]";
  }
}
