/*
 * Builds a tree of nested numeric facet ranges from tiers of facet definitions, each of which
 * gives a starting value and a facet width. Tiers are set either as arrays or by parsing a
 * comma-separated "start:size" string, and both setters keep each tier sorted by lower bound. The
 * string can be written back out, or generated from a maximum value as powers of ten.
 * generateFacetRanges applies tier 0 to the root's span and each later tier to every child of the
 * tier before it. It then removes any node that is a lone child.
 */
package atg.endeca.index.dimension;

import atg.core.util.NumberFormat;
import atg.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class Ranger
{
  public static String CLASS_VERSION =
      "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/dimension/Ranger.java#3 $$Change: 1174377 $";

  ////////////////////////////////////////////////////////////////
  // Members
  ////////////////////////////////////////////////////////////////

  /**
   * The specification of what ranges to divide input into.  Each tier in the array
   * defines how to split up values that are in ranges defined in the previous tier. 
   */
  private FacetDefinitionRange[][] mFacetDefinitionRangeTiers;
  
  
  ////////////////////////////////////////////////////////////////
  // Methods
  ////////////////////////////////////////////////////////////////

  public synchronized void setFacetDefinitionRangeTiers(FacetDefinitionRange[][] pFacetDefinitionRangeTiers)
  {
    // A null argument clears the tiers. Otherwise each tier is copied and sorted by lower bound,
    // but the upper bounds of its ranges are kept as given; unlike the string setter, they are not
    // chained to the next lower bound.
    if (pFacetDefinitionRangeTiers == null) {
      mFacetDefinitionRangeTiers = null;
    } else {
      mFacetDefinitionRangeTiers = new FacetDefinitionRange[pFacetDefinitionRangeTiers.length][];
      for (int i = 0; i < pFacetDefinitionRangeTiers.length; ++i)
      {
        FacetDefinitionRange[] rangesCur = pFacetDefinitionRangeTiers[i];
        mFacetDefinitionRangeTiers[i] = Arrays.copyOf(rangesCur, rangesCur.length);
        Arrays.sort(mFacetDefinitionRangeTiers[i], new LowerBoundRangeComparator());
      }
    }
  }

  public FacetDefinitionRange[][] getFacetDefinitionRangeTiers()
  {
    return mFacetDefinitionRangeTiers;
  }

  /**
   * Takes a string of form:
   * <code>[startValue]:[size for values after startValue], [nextValue...]:[size after nextValue],...</code>
   */
  public void setFacetDefinitionRangeTiersString(String pFacetDefinitionRangeTiersString)
  {
    // Each piece from the first split becomes one tier, and each blank-trimmed piece from the
    // second split becomes one definition. Empty pieces are skipped, and a tier left with no
    // definitions is dropped.
    String[] rangesStrings = StringUtils.splitStringAtCharacterWithQuoting(pFacetDefinitionRangeTiersString, ',');
    List<FacetDefinitionRange[]> listRangeTiers = new ArrayList<FacetDefinitionRange[]>();
    for (String strRangesString : rangesStrings)
    {
      String[] strRanges = StringUtils.splitStringAtCharacter(strRangesString, ',');
      ArrayList<FacetDefinitionRange> listRanges = new ArrayList<FacetDefinitionRange>();
      for (String strRange : strRanges)
      {
        strRange = StringUtils.trimToNull(strRange);
        if (strRange != null)
        {
          FacetDefinitionRange rangeNew = parseFacetBoundary(strRange);
          listRanges.add(rangeNew);
        }
      }
      if (!listRanges.isEmpty())
      {
        FacetDefinitionRange[] ranges = listRanges.toArray(new FacetDefinitionRange[0]);
        Arrays.sort(ranges, new LowerBoundRangeComparator());
        // Chains the ranges after sorting, so each range ends where the next begins and the last
        // keeps Double.MAX_VALUE. For example, "0:10, 100:50" gives [0,100) with size 10 and
        // [100,*) with size 50.
        FacetDefinitionRange rangePrev = null;
        for (FacetDefinitionRange rangeCur : ranges)
        {
          if (rangePrev != null) {
            rangePrev.setUpperBound(rangeCur.getLowerBound());
          }
          rangePrev = rangeCur;
        }
        listRangeTiers.add(ranges);
      }
    }
    mFacetDefinitionRangeTiers = listRangeTiers.toArray(new Ranger.FacetDefinitionRange[0][]);
  }
  
  /**
   * Returns the range tiers as a string of form:
   * <code>[startValue]:[size for values after startValue],,[nextValue...]:[size after nextValue],...</code>
   * with tiers separated by a single comma.
   */
  public String getFacetDefinitionRangeTiersString()
  {
    // Upper bounds are not written out, because the string setter rebuilds them from the next
    // lower bound. An empty tier array yields "", and unset tiers yield null.
    FacetDefinitionRange[][] rangeTiers = getFacetDefinitionRangeTiers();
    if (rangeTiers == null) {
      return null;
    }
    
    StringBuilder strbuf = new StringBuilder(30);
    for (FacetDefinitionRange[] rangesCur : rangeTiers)
    {
      if (strbuf.length() != 0) {
        strbuf.append(",");
      }
      boolean bFirst = true;
      for (FacetDefinitionRange rangeCur : rangesCur)
      {
        if (bFirst) {
          bFirst = false;
        } else {
          strbuf.append(",,");
        }
        // Double.MIN_VALUE is the sentinel that parseFacetBoundary stores for "*", so it is
        // written back as "*".
        strbuf.append(rangeCur.getLowerBound() == Double.MIN_VALUE ? "*" : Double.toString(rangeCur.getLowerBound())).
          append(":").append(rangeCur.getFacetSize());
      }
    }
    return strbuf.toString();
  }
  
  public String generateFacetDefinitionRangeTiersString(double pMaxValue, double pSmallestIncrement, int pNumTiers)
  {
    // Starts at the largest power of ten not above pMaxValue and steps down one power per tier.
    // Each power becomes its own single-range tier "*:amount". For example, max 1500 with
    // increment 0.01 and 3 tiers gives amounts 1000, 100 and 10.
    int log = (int)Math.floor(Math.log10(pMaxValue));
    int numLevels = Math.max(1, pNumTiers);
    StringBuilder strbuf = new StringBuilder();
    for (int i = 0; i < numLevels; ++i)
    {
      double dAmount = Math.pow(10, log);
      int numDigits = (int)Math.floor(Math.log10(dAmount));
      // Stops early once the power of ten falls below the smallest increment, so fewer than
      // pNumTiers tiers may be produced.
      if (dAmount < pSmallestIncrement) {
        break;
      }
      String strValue;
      // Powers of one or more get one decimal place. Fractions get as many places as the power's
      // negative exponent, so 0.01 keeps two.
      if (numDigits >= 0) {
        strValue = NumberFormat.fixedPoint(dAmount, 1);
      } else {
        strValue = NumberFormat.fixedPoint(dAmount, Math.abs(numDigits));
      }
      // Commas separate ranges and tiers in this format, so any comma in the formatted number is
      // removed.
      strValue = strValue.replace(",", "");
      if (strbuf.length() != 0) {
        strbuf.append(",");
      }
      strbuf.append("*:").append(strValue);
      --log;
    }
    return strbuf.toString();
  }
  
  protected FacetDefinitionRange parseFacetBoundary(String pSource)
  {
    // Accepted formats
    // A:B -> start of ranges, and facet size
    String strSrc = pSource.trim();
    // Splits at the first colon. A colon at the start or no colon at all is rejected here. A
    // trailing colon leaves an empty size, which Double.valueOf rejects with a
    // NumberFormatException.
    int idxColon = strSrc.indexOf(":");
    String strInvalidFormatMessage = "Facet boundaries should be of the form "
        + "\"{start}:{facetSize}\", where start is the start of the range, and facetSize is the numeric size "
        + "of each facet in the range. FacetSize must be greater than zero. Invalid format: ";
    if (idxColon == 0 || idxColon == -1 || idxColon == strSrc.length())
    {
      throw new IllegalArgumentException(strInvalidFormatMessage + strSrc);
    }
    String strStart = strSrc.substring(0, idxColon);
    String strSize = strSrc.substring(idxColon + 1);
    
    double dStart =
        "*".equals(strStart) ? Double.MIN_VALUE : Double.valueOf(strStart).doubleValue();
    double dSize = Double.valueOf(strSize);
    if (dSize <= 0)
      {
        throw new IllegalArgumentException(strInvalidFormatMessage + strSrc); 
      }

    // Double.MAX_VALUE is a placeholder upper bound. The string setter replaces it with the next
    // definition's lower bound, except on the last definition.
    return new FacetDefinitionRange(dStart, Double.MAX_VALUE, dSize);
  }
  
  FacetRange generateFacetRanges(double pStart, double pEnd, boolean pRoundToFacetSize)
  {
    // The Range constructor throws if pEnd is not above pStart, unless pStart is the
    // Double.MIN_VALUE sentinel.
    FacetRange rootFacet = new FacetRange(pStart, pEnd);
    // Without tiers the root has no children.
    if (getFacetDefinitionRangeTiers() != null)
      generateFacetRanges(rootFacet, getFacetDefinitionRangeTiers(), 0, pRoundToFacetSize);
    if (pRoundToFacetSize && !rootFacet.getChildren().isEmpty())
    {
      // Decide how big the root is.  Should just the outer children, or should the
      // root be the sum of the deepest facets?  If 0 to 1489, with 0:1000, 1000:500 then
      // either 0 to 2000 or 1000 to 2000.  not sure how to decide this.  if the root is an aggregate
      // of its children, would pick 0 to 2000.  If the root is not the sum of its children then would
      // pick the "parent" to be 1000 to 2000.
      int numChildren = rootFacet.getChildren().size();
      // With rounding, the last child can run past pEnd, so the root grows to cover it. For
      // example, 0 to 1489 with size 1000 gives children [0,1000) and [1000,2000), and the root
      // becomes 0 to 2000.
      rootFacet.setUpperBound(rootFacet.getChildren().get(numChildren - 1).getUpperBound());
    }
    // Pruning starts at the root's children, so the root itself keeps even a single child.
    for (FacetRange childCur : rootFacet.getChildren())
    {
      pruneOnlyChildren(childCur);
    }
    return rootFacet;
  }
  
  void pruneOnlyChildren(FacetRange pParent)
  {
    // Post-order: children are pruned first. Then a parent left with exactly one child loses it
    // and becomes a leaf, since that one child is the only split at that level.
    List<FacetRange> childrenCopy = new ArrayList<FacetRange>(pParent.getChildren());
    for (FacetRange childCur : childrenCopy)
    {
      pruneOnlyChildren(childCur);
    }
    if (pParent.getChildren().size() == 1) {
      pParent.getChildren().clear();
    }
  }
  
  void generateFacetRanges(FacetRange pParent, FacetDefinitionRange[][] pFacetDefTiers, int pIndex, boolean pRoundToFacetSize)
  {
    // Precondition: pIndex is a valid tier index. Each child is subdivided over its own bounds,
    // which with rounding may extend past its parent's upper bound.
    FacetDefinitionRange[] ranges = pFacetDefTiers[pIndex];
    FacetRange[] children = generateFacetRanges(pParent.getLowerBound(), pParent.getUpperBound(), ranges, pRoundToFacetSize);
    int idxNext = pIndex + 1;
    for (FacetRange child : children)
    {
      pParent.addChildRange(child);
      if (idxNext < pFacetDefTiers.length) {
        generateFacetRanges(child, pFacetDefTiers, idxNext, pRoundToFacetSize);
      }
    }
  }
  
  FacetRange[] generateFacetRanges(double pStart, double pEnd, FacetDefinitionRange[] pSortedDefs, boolean pRoundToFacetSize)
  {
    // Walks from pStart in facet-size steps. It moves to the next definition once the current
    // value reaches the current definition's upper bound. The first definition is used even when
    // pStart lies below its lower bound.
    FacetDefinitionRange defRange = pSortedDefs[0];
    int idxDef = 1;
    List<FacetRange> result = new ArrayList<FacetRange>();
    for (double endValue, valCur = pStart; valCur < pEnd; valCur = endValue)
    {
      while (valCur >= defRange.getUpperBound() && idxDef < pSortedDefs.length) {
        defRange = pSortedDefs[idxDef++];
      }
      // For example, with definitions [0,100) size 10 and [100,*) size 50, the span 80 to 210
      // gives 80-90, 90-100, 100-150, 150-200 and 200-210. With rounding, the last facet is
      // 200-250 instead.
      endValue = valCur + defRange.getFacetSize();
      if (!pRoundToFacetSize) {
        // Clamping to pEnd keeps the last facet non-empty, because the loop only runs while valCur
        // is below pEnd.
        endValue = Math.min(endValue, pEnd);
      }
      result.add(new FacetRange(valCur, endValue));
    }
    return result.toArray(new FacetRange[0]);
  }
  
  public void testGenerateRange()
  {
    // Uses whatever tiers are currently set, rounding facets to full size.
    FacetRange root = generateFacetRanges(0, 2000, true);
    printFacetRange(root, "");
  }
  
  public void printFacetRange(FacetRange pRange, String pPrefix)
  {
    // Depth-first, indenting two more spaces per level.
    System.out.println(pPrefix + pRange);
    String strPrefix = pPrefix + "  ";
    for (FacetRange child : pRange.getChildren()) {
      printFacetRange(child, strPrefix);
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // Classes
  ////////////////////////////////////////////////////////////////
  public static class FacetDefinitionRange extends Range
  {
    /**
     * Width of each facet cut from values within this definition's range.
     */
    final double mFacetSize;

    public FacetDefinitionRange(double pLowerBound, double pUpperBound, double pFacetSize)
    {
      super(pLowerBound, pUpperBound);
      mFacetSize = pFacetSize;
    }

    @Override
    protected StringBuilder appendProperties(StringBuilder pBuilder)
    {
      return pBuilder.append(", facetSize=").append(mFacetSize);
    }

    public double getFacetSize()
    {
      return mFacetSize;
    }

  }

  /**
   * Half-open interval [lower, upper). The lower bound is fixed, but the upper bound can change:
   * it is chained by the string setter and widened by root rounding.
   */
  public static class Range
  {
    final double mLowerBound;
    double mUpperBound;

    public Range(double pLowerBound, double pUpperBound)
    {
      // When the lower bound is the Double.MIN_VALUE sentinel for "*", only an equal upper bound
      // is rejected. Otherwise the upper bound must be strictly greater than the lower.
      if (pLowerBound == Double.MIN_VALUE) {
        if (pUpperBound == Double.MIN_VALUE) {
          throw new IllegalArgumentException("pUpperBound == pLowerBound (" + pUpperBound + " == " + pLowerBound + ")");
        }
      } else if (pUpperBound <= pLowerBound) {
        throw new IllegalArgumentException("pUpperBound <= pLowerBound (" + pUpperBound + " <= " + pLowerBound + ")");
      }
      mLowerBound = pLowerBound;
      mUpperBound = pUpperBound;
    }

    public double getLowerBound()
    {
      return mLowerBound;
    }

    public double getUpperBound()
    {
      return mUpperBound;
    }
    
    public void setUpperBound(double pUpperBound)
    {
      mUpperBound = pUpperBound;
    }

    public boolean inRange(double pValue)
    {
      return pValue >= mLowerBound && pValue < mUpperBound;
    }

    /**
     * Hook that subclasses use to add their own fields to toString inside the parentheses.
     */
    protected StringBuilder appendProperties(StringBuilder pBuilder)
    {
      return pBuilder;
    }

    @Override
    public String toString()
    {
      StringBuilder strbuf = new StringBuilder(getClass().getSimpleName());
      strbuf.append("(range=").append(mLowerBound == Double.MIN_VALUE ? "*" : Double.toString(mLowerBound)).
              append("<=x<").append(mUpperBound == Double.MAX_VALUE ? "*" : Double.toString(mUpperBound));
      return appendProperties(strbuf).append(")").toString();
    }
  }

  public static class FacetRange extends Range
  {
    /**
     * getChildren returns this list itself, so pruneOnlyChildren clears it in place through the
     * getter.
     */
    ArrayList<FacetRange> mChildren = new ArrayList<FacetRange>();

    public FacetRange(double pLowerBound, double pUpperBound)
    {
      super(pLowerBound, pUpperBound);
    }

    public void addChildRange(FacetRange pRange)
    {
      mChildren.add(pRange);
    }

    public List<FacetRange> getChildren()
    {
      return mChildren;
    }
  }

  /**
   * Orders ranges by ascending lower bound and puts nulls last. Equal lower bounds compare as 0,
   * so Arrays.sort, which is stable for objects, keeps their input order.
   */
  static class LowerBoundRangeComparator
    implements Comparator<Range>
  {
    @Override
    public int compare(Range pRange1, Range pRange2)
    {
      if (pRange1 == pRange2) {
        return 0;
      }
      if (pRange1 == null) {
        return 1;
      }
      if (pRange2 == null) {
        return -1;
      }
      double diff = pRange1.mLowerBound - pRange2.mLowerBound;
      if (diff == 0) {
        return 0;
      }
      return diff > 0 ? 1 : -1;
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // Static methods
  ////////////////////////////////////////////////////////////////

  public static void main(String[] pArgs)
  {
    // "-auto N" prints a string generated for maximum N with increment 0.01 and 3 tiers. Otherwise
    // each argument is parsed and echoed back, and the test tree is built from the last tiers set.
    Ranger ranger = new Ranger();
    if (pArgs.length == 2 && "-auto".equals(pArgs[0]))
    {
      System.out.println("Autogenerated string = " + ranger.generateFacetDefinitionRangeTiersString(Integer.parseInt(pArgs[1]),
          0.01, 3));
      return;
    }
    for (String strArg : pArgs)
    {
      ranger.setFacetDefinitionRangeTiersString(strArg);
      System.out.println("Set " + strArg + ", read " + ranger.getFacetDefinitionRangeTiersString());
    }
    ranger.testGenerateRange();
  }

}
