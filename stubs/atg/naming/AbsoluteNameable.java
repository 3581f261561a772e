// Stand-in for the container's naming interface (the host platform is not available).
package atg.naming;

/** Something with a full path in the container. */
public interface AbsoluteNameable {
  /** @return the full path, such as /atg/endeca/ApplicationConfiguration */
  public String getAbsoluteName();
}
