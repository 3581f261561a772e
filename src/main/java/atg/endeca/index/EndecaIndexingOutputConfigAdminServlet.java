/*
 * Extends the base indexing output config admin page with an optional table of output properties.
 * printAdmin renders the base page, then reads the showProps request parameter and either prints a
 * hide link followed by the table, or only a show link. printOutputProperties takes the property
 * list, a property-to-item-specifier map and a property-to-transformation record map from the
 * Endeca config held since construction. It sorts the properties by output name and writes one
 * HTML row each, with showAllOutputProps deciding whether suppressed ones appear. addFlagIfTrue
 * builds the comma-separated flag text for each row.
 */
package atg.endeca.index;

import atg.nucleus.Nucleus;
import atg.repository.search.indexing.IndexingConstants;
import atg.repository.search.indexing.IndexingOutputConfigAdminServlet;
import atg.repository.search.indexing.PropertyValuesFilter;
import atg.repository.search.indexing.filter.ConcatFilter;
import atg.repository.search.indexing.filter.UniqueFilter;
import atg.repository.search.indexing.specifier.OutputItemSpecifier;
import atg.repository.search.indexing.specifier.OutputProperty;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Admin servlet whose service is an EndecaIndexingOutputConfig, so the Endeca-only lookups used
 * for the property table are available.
 */
public class EndecaIndexingOutputConfigAdminServlet extends IndexingOutputConfigAdminServlet {
    public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/EndecaIndexingOutputConfigAdminServlet.java#4 $$Change: 1179550 $";

    /**
     * Same object as the service passed to the constructor, kept under its Endeca type so no cast
     * is needed on each request.
     */
    private EndecaIndexingOutputConfig mEndecaIndexingOutputConfig;

    public EndecaIndexingOutputConfig getEndecaIndexingOutputConfig() {
        return mEndecaIndexingOutputConfig;
    }

    public EndecaIndexingOutputConfigAdminServlet(Object pService, Nucleus pNucleus) {
        super(pService, pNucleus);
        // The cast throws ClassCastException at construction if the service is any other kind of
        // output config.
        mEndecaIndexingOutputConfig = (EndecaIndexingOutputConfig) pService;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * atg.repository.search.indexing.IndexingOutputConfigAdminServlet#printAdmin
     * (javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse, javax.servlet.ServletOutputStream)
     */
    @Override
    protected void printAdmin(HttpServletRequest pRequest, HttpServletResponse pResponse, ServletOutputStream pOut) throws ServletException,
                    IOException {
        // The base admin output comes first, so the toggle link and the table always follow it.
        super.printAdmin(pRequest, pResponse, pOut);

        // Only print the output properties if we're asked. This can be VERY
        // long.
        String strShowProps = pRequest.getParameter("showProps");
        // Both toggle links are built from this base URL, so following either one reloads this
        // same page with only the showProps value flipped.
        String strBaseURL = formatServiceName(pRequest.getPathInfo(), pRequest);
        // Only a value equal to true, ignoring case, shows the table; a missing or any other value
        // leaves just the show link.
        if ("true".equalsIgnoreCase(strShowProps)) {
            String url = strBaseURL + "?showProps=false";
            pOut.println("<a href=\"" + url + "\">Hide Indexing Output Properties</a><br/>");
            printOutputProperties(pRequest, pResponse, pOut);
        } else {
            String url = strBaseURL + "?showProps=true";
            pOut.println("<a href=\"" + url + "\">Show Indexing Output Properties</a><br/>");
        }
    }

    protected void printOutputProperties(HttpServletRequest pRequest, HttpServletResponse pResponse, ServletOutputStream pOut)
                    throws IOException {

        // Generate the default indexing output spec
        getIndexingOutputConfig().getOutputItemSpecifier();

        // Get all the output properties (sorted by name further below), and
        // we will format them as best as possible
        List<OutputProperty> listProps = getEndecaIndexingOutputConfig().getAllOutputProperties();

        // Map each output property to the item specifier that holds it
        Map<OutputProperty, OutputItemSpecifier> propToSpec = new OutputPropertyMerger(getEndecaIndexingOutputConfig())
                        .buildOutputPropertyToSpecifierMap();

        // Get all the transformations in case we need to show them
        Map<OutputProperty, PropertyTransformationRecord> propToTrans = getEndecaIndexingOutputConfig().getOutputPropertyToTransformations();

        // Parsed the same way as showProps: only true, in any case, includes suppressed
        // properties.
        boolean bShowAllProps = "true".equalsIgnoreCase(pRequest.getParameter("showAllOutputProps"));
        // Counts only rows actually written, so skipped suppressed rows don't break the striping;
        // the first shown row gets even, the second odd.
        int i = 0;

        pOut.println("<h1>Indexing Output Properties</h1>");
        String strBaseURL = formatServiceName(pRequest.getPathInfo(), pRequest);

        // Print the opposite of what is currently shown
        if (bShowAllProps) {
            // Both links keep showProps=true so the table stays open while switching between the
            // enabled and all views.
            pOut.print("<a href=\"" + strBaseURL + "?showProps=true" + "\">Show Enabled</a> | ");
            pOut.println("<b>Show All</b> (includes suppressed properties)<p>");
        } else {
            // Show all properties including the ones that are suppressed
            pOut.print("<b>Show Enabled</b> | ");
            pOut.println("<a href=\"" + strBaseURL + "?showProps=true&showAllOutputProps=true\">Show All</a> " + "(includes suppressed properties)<p>");
        }

        pOut.println("<table border>");
        pOut.println("  <tr>");
        pOut.println("    <th>Name</th>");
        pOut.println("    <th>Simple Name</th>");
        pOut.println("    <th>Item Type</th>");
        pOut.println("    <th>Specializers</th>");
        pOut.println("    <th>Transformations</th>");
        pOut.println("  </tr>");

        // Go through each output property and write out the mappings
        Collections.sort(listProps, new OutputPropertyByNameComparator());
        // The list has been sorted in place by output name, so rows come out alphabetically; nulls
        // would sort first.
        for (OutputProperty propCur : listProps) {

            // Suppressed rows are skipped before the stripe counter moves on.
            if (propCur.isSuppress() && !bShowAllProps) {
                continue;
            }

            String tableRowClass = (i++ % 2 == 0) ? "even" : "odd";

            // May be null when the property has no transformation record; the Simple Name and
            // Transformations cells then stay empty.
            PropertyTransformationRecord transRec = propToTrans.get(propCur);

            // 1st determine if we have an item-descriptor for this item
            // specifier
            String strItemDescName = null;
            // A parent subtype item descriptor takes precedence over the specifier's item
            // descriptor.
            if (propCur.getParentSubtypeItemDescriptor() != null) {
                strItemDescName = propCur.getParentSubtypeItemDescriptor().getItemDescriptorName();
            }
            // Otherwise use the item descriptor of the output item specifier
            if (strItemDescName == null) {
                // Reached when the subtype gives no name; the specifier is looked up from the map
                // built for this request.
                OutputItemSpecifier spec = propToSpec.get(propCur);
                if (spec.getItemDescriptor() != null) {
                    strItemDescName = spec.getItemDescriptor().getItemDescriptorName();
                }
            }

            // Write out the table row
            pOut.println("  <tr class=\"" + tableRowClass + "\">");

            // Name
            pOut.println("    <td>" + propCur.getOutputName() + "</td>");

            // Simple Name
            if (transRec == null) {
                pOut.println("    <td>&nbsp;</td>");
            } else {
                pOut.println("    <td>" + transRec.getOriginalOutputPropertyName() + "</td>");
            }

            // ItemDescriptor Name
            pOut.println("    <td>" + strItemDescName + "</td>");

            // Specialized look at all the different Filters/Type/Accessors to
            // see if anything has been customized
            pOut.println("    <td>");
            // If there is a "special" property type, print it too
            boolean bSpecialized = false;
            // Check for type override
            if (propCur.getPropertyType() != IndexingConstants.PROP_TYPE_UNKNOWN) {
                // From here on, bSpecialized tells whether the cell already holds an entry, so
                // each later entry is preceded by a line break; for example a type and a formatter
                // print as Type, a break, then Formatter.
                pOut.println("Type: " + propCur.getPropertyType());
                bSpecialized = true;
            }
            // Check for accessor override
            if (propCur.getPropertyAccessor() != getEndecaIndexingOutputConfig().getDefaultPropertyAccessor()
                            && propCur.getPropertyAccessor() != null) {
                // Null accessors and the config's default accessor, compared by reference, are
                // left out as unspecialized.
                if (bSpecialized) {
                    pOut.println("<br/>");
                } else {
                    bSpecialized = true;
                }
                pOut.println("Accessor: " + formatObject(propCur.getPropertyAccessor(), pRequest));
            }
            // Check for non-standard filters
            if (propCur.getFilters() != null) {
                // Any non-null filter array is listed, even one that matches the defaults.
                PropertyValuesFilter[] filters = propCur.getFilters();

                if (bSpecialized) {
                    pOut.println("<br/>");
                } else {
                    bSpecialized = true;
                }
                pOut.println("Filters:");
                for (int j = 0; j < filters.length; j++) {
                    // Filters are separated by a single space, with no leading space before the
                    // first.
                    if (j != 0) {
                        pOut.print(" ");
                    }

                    // Exact class comparison: only UniqueFilter and ConcatFilter themselves get
                    // short labels, while subclasses are shown through formatObject.
                    if (filters[j].getClass().equals(UniqueFilter.class)) {
                        pOut.print("unique");
                    } else if (filters[j].getClass().equals(ConcatFilter.class)) {
                        pOut.print("concat");
                    } else {
                        pOut.print(formatObject(filters[j], pRequest));
                    }
                }
            }
            // Formatter
            if (propCur.getFormatter() != getEndecaIndexingOutputConfig().getDefaultFormatter()) {
                // The formatter is shown whenever it is not the same object as the config's
                // default formatter.
                if (bSpecialized) {
                    pOut.println("<br/>");
                } else {
                    bSpecialized = true;
                }
                pOut.println("Formatter:" + formatObject(propCur.getFormatter(), pRequest));
            }

            // Flags are collected first so the Flags label is printed only if at least one flag
            // applies.
            StringBuilder strbufFlags = new StringBuilder();
            addFlagIfTrue(strbufFlags, propCur.isStoreAsCollection(), "collection");
            addFlagIfTrue(strbufFlags, propCur.isStoreAsDocset(), "docset");
            addFlagIfTrue(strbufFlags, propCur.isStoreAsMetaIndex(), "meta-index");
            addFlagIfTrue(strbufFlags, propCur.isNonRepositoryProperty(), "non-repository");
            // Inverted: the flag appears when splitting multi-values is turned off.
            addFlagIfTrue(strbufFlags, !propCur.isSplitMulti(), "prevent-split-multi");
            addFlagIfTrue(strbufFlags, propCur.isSuppress(), "suppress");
            // Only a value equal to Boolean.TRUE adds these three flags; false, or null where the
            // getter returns a Boolean, leaves them out.
            addFlagIfTrue(strbufFlags, Boolean.TRUE.equals(propCur.isDimension()), "dimension");
            addFlagIfTrue(strbufFlags, Boolean.TRUE.equals(propCur.isTextSearchable()), "text-searchable");
            addFlagIfTrue(strbufFlags, Boolean.TRUE.equals(propCur.isWildcardSearchable()), "wildcard-searchable");
            // Any other specializers
            if (strbufFlags.length() != 0) {
                // Same separator rule as above, keeping the flags on their own line after any
                // earlier entries.
                if (bSpecialized) {
                    pOut.println("<br/>");
                } else {
                    bSpecialized = true;
                }
                pOut.print("Flags: ");
                pOut.println(strbufFlags.toString());
            }

            pOut.println("    </td>");

            // Transformations
            pOut.print("     <td>");
            // Without a record or with an empty transformation list the cell is left empty.
            if (transRec != null && !transRec.getTransformations().isEmpty()) {
                boolean bFirstTrans = true;
                for (String strTrans : transRec.getTransformations()) {
                    // Transformations are separated by line breaks, with none before the first.
                    if (bFirstTrans) {
                        bFirstTrans = false;
                    } else {
                        pOut.println("<br/>");
                    }
                    pOut.println(strTrans);
                }
            }
            pOut.println("    </td>");

            pOut.println("  </tr>");
        }
        pOut.println("</table>");
    }

    /**
     * Appends pFlag only when pAdd is true, putting a comma and space before every flag except the
     * first; collection and suppress give "collection, suppress".
     */
    protected void addFlagIfTrue(StringBuilder pBuffer, boolean pAdd, String pFlag) {
        if (pAdd) {
            if (pBuffer.length() != 0) {
                pBuffer.append(", ");
            }
            pBuffer.append(pFlag);
        }
    }

    /** For sorting OutputProperties by name */
    protected class OutputPropertyByNameComparator implements Comparator<OutputProperty> {

        /**
         * Orders by output name, with a null property placed before any non-null one; the same
         * reference compares equal without reading names.
         */
        @Override
        public int compare(OutputProperty pOne, OutputProperty pTwo) {
            // Identity check first also makes two nulls compare equal.
            if (pOne == pTwo) {
                return 0;
            }
            if (pOne == null) {
                return -1;
            }
            if (pTwo == null) {
                return 1;
            }
            // Plain String ordering, so names are compared case-sensitively and uppercase letters
            // sort before lowercase.
            return pOne.getOutputName().compareTo(pTwo.getOutputName());
        }
    }
}
