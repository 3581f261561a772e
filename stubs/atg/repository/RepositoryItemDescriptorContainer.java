// Stand-in for the platform's interface of item types that have subtypes (the host platform is not available).
package atg.repository;

/** An item type that can have subtypes. */
public interface RepositoryItemDescriptorContainer {
  /** @return the direct subtypes, never null */
  public RepositoryItemDescriptor[] getSubTypeItemDescriptors();
}
