// Stand-in for the platform's repository change listener (the host platform is not available).
package atg.repository;

/** Told when items are added, updated or removed. */
public interface PropertiesChangedListener {
  /** @param pEvent the change, delivered on the thread that made it, after it was made */
  public void propertiesChanged(PropertiesChangedEvent pEvent);
}
