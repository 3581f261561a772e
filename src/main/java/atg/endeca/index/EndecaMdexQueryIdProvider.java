package atg.endeca.index;

import atg.endeca.assembler.configuration.HostAndPort;
import atg.endeca.configuration.ApplicationConfiguration;
import atg.nucleus.GenericService;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.IndexingException;

import com.endeca.navigation.DimValIdList;
import com.endeca.navigation.ENEQuery;
import com.endeca.navigation.ENEQueryException;
import com.endeca.navigation.ENEQueryResults;
import com.endeca.navigation.ERec;
import com.endeca.navigation.ERecList;
import com.endeca.navigation.ERecSearch;
import com.endeca.navigation.ERecSearchList;
import com.endeca.navigation.HttpENEConnection;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects the spec ids of MDEX records whose property matches a value, fetching them page by
 * page.
 */
public class EndecaMdexQueryIdProvider extends GenericService implements RecordIdSetProvider {

    public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/EndecaMdexQueryIdProvider.java#2 $$Change: 1182522 $";

    private ApplicationConfiguration mApplicationConfiguration = null;

    public ApplicationConfiguration getApplicationConfiguration() {
        return mApplicationConfiguration;
    }

    /**
     * Application configuration.
     */
    public void setApplicationConfiguration(final ApplicationConfiguration pApplicationConfiguration) {
        mApplicationConfiguration = pApplicationConfiguration;
    }

    /**
     * Passed as the options of each record search. Matchall mode requires every search term to
     * match.
     */
    private String mDefaultQueryOpts = "mode matchall";

    public String getDefaultQueryOpts() {
        return mDefaultQueryOpts;
    }

    /**
     * Default query options.
     */
    public void setDefaultQueryOpts(final String pDefaultQueryOpts) {
        mDefaultQueryOpts = pDefaultQueryOpts;
    }

    /**
     * Page size of each query. Larger values mean fewer round trips for the same result.
     */
    private int mMaxNumberRecordsPerQuery = 20;

    public int getMaxNumberRecordsPerQuery() {
        return mMaxNumberRecordsPerQuery;
    }

    /**
     * Maximum number of records returned by each query.
     * 
     * @beaninfo description: The maximum number of records returned by each query. The query is executed multiple times till all the records
     *          matching the property value are fetched. Each time the query is executed it will return the number of records
     *          given by this attribute. The default is 20.
     */
    public void setMaxNumberRecordsPerQuery(final int pMaxNumberRecordsPerQuery) {
        mMaxNumberRecordsPerQuery = pMaxNumberRecordsPerQuery;
    }

    @Override
    public Set<String> getRecordIdSetByProperty(final Context pContext, final String pPropertyName, final String pValue)
        throws IndexingException {

        final Map<String, HostAndPort> keyToMdexHostAndPort = getApplicationConfiguration().getParsedApplicationKeyToMdexHostAndPort();

        // Returns null rather than an empty set when no host mapping is available.
        if (null == keyToMdexHostAndPort) {
            vlogDebug("Cannot retrieve Mdex host and port.");
            return null;
        }

        // Falls back to the default application key when the indexing context has no current key.
        Object currentApplicationKey = pContext.getAttribute("atg.indexing.currentApplicationKey");

        if (null == currentApplicationKey) {
            currentApplicationKey = getApplicationConfiguration().getDefaultApplicationKey();
            vlogDebug("Could not get the current application key from the context so using the default key: {0}", currentApplicationKey);
        }

        // A key with no entry in the map has no host either, and null is returned as above.
        final HostAndPort hostAndPort = keyToMdexHostAndPort.get(currentApplicationKey);
        if (null == hostAndPort) {
            return null;
        }
        vlogDebug("Creating connection the Mdex using hostName={0} and port={1}.", hostAndPort.getHostName(), hostAndPort.getPort());

        final HttpENEConnection connection = new HttpENEConnection(hostAndPort.getHostName(), hostAndPort.getPort());
        if (getApplicationConfiguration().isUseSsl()) {
            connection.enableSSL();
        }

        final ENEQuery query = new ENEQuery();
        final ERecSearch eRecSearch = new ERecSearch(pPropertyName, pValue, getDefaultQueryOpts());
        final ERecSearchList searchList = new ERecSearchList();
        searchList.add(0, eRecSearch);
        query.setNavERecSearches(searchList);

        final DimValIdList dimValIdList = new DimValIdList("0");
        query.setNavDescriptors(dimValIdList);

        ENEQueryResults results = null;
        final Set<String> recordIdList = new HashSet<String>();
        // execute the query page by page
        long currentOffset = 0;
        long totalRecords = 0;
        do {
            query.setNavERecsOffset(currentOffset);
            query.setNavNumERecs(getMaxNumberRecordsPerQuery());

            try {
                results = connection.query(query);
            } catch (final ENEQueryException e) {
                vlogError(e, "Error executing query.");
                // On a query error the ids gathered so far are not returned as if they were all.
                throw new IndexingException("Error executing query.", e);
            }
            final ERecList recList = results.getNavigation().getERecs();
            totalRecords = results.getNavigation().getTotalNumERecs();
            // An empty page ends the loop too, as the offset would not move on.
            if (recList == null || recList.isEmpty()) {
                vlogDebug("No records returned for query, propertyName={0} and value={1}.", pPropertyName, pValue);
                break;
            } else {
                for (final Object rec : recList) {
                    recordIdList.add(((ERec) rec).getSpec());
                }
            }
            // The offset moves on by the page, also when its ids were already gathered.
            currentOffset += recList.size();
        } while (currentOffset < totalRecords);
        return recordIdList;
    }
}
