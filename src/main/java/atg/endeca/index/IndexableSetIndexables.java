/*
 * Extends Indexable with a setter that receives an array of Indexable elements.
 */
package atg.endeca.index;

public interface IndexableSetIndexables
  extends Indexable
{
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/IndexableSetIndexables.java#2 $$Change: 1174377 $";
  
  public void setIndexables( Indexable[] pElements );
}
