// Stand-in for the container's naming context (the host platform is not available).
package atg.naming;

/** A folder of the container, against which relative names are resolved. */
public interface NameContext extends AbsoluteNameable {
}
