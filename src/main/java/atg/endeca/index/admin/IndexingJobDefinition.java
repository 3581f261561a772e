package atg.endeca.index.admin;

import atg.core.util.StringUtils;
import atg.endeca.index.Indexable;
import atg.naming.NameContext;
import atg.nucleus.Nucleus;
import atg.nucleus.logging.ApplicationLogging;
import atg.nucleus.logging.LoggingFormatter;
import atg.repository.search.indexing.IndexingException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A collection of {@link IndexingJob}-related objects representing a user-configured indexing job. Users create {@link IndexingJob}s based on this data - the
 * {@code updateFromJobString} method can be used to add and remove phases along with their tasks. The job definition contains a mapping between phase names and
 * definition of the tasks to be included in each. Additionally, all definitions are validated against the concrete Nucleus component that a definition is
 * resolved into when an {@code IndexingJob} is created.
 * 
 */
public class IndexingJobDefinition extends LoggingFormatter {
    public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/admin/IndexingJobDefinition.java#3 $$Change: 1174377 $";

    /**
     * One map entry per phase. Maps name to phase definition.
     */
    Map<String, IndexingPhaseDefinition> mNameToPhase = new HashMap<String, IndexingPhaseDefinition>();

    /**
     * The state persiter for this indexing job. Optional component.
     */
    private IndexingStatePersister mIndexingStatePersister;

    /**
     * The state persiter for this indexing job. Optional component.
     * 
     * @param pIndexingStatePersister
     */
    public void setIndexingStatePersister(IndexingStatePersister pIndexingStatePersister) {
        mIndexingStatePersister = pIndexingStatePersister;
    }

    /**
     * The state persiter for this indexing job. Optional component.
     * 
     * @return optional component, may be null
     */
    public IndexingStatePersister getIndexingStatePersister() {
        return mIndexingStatePersister;
    }

    /**
     * @param pName
     *        The name of the phase definition to return.
     * @return The definition for a phase by that name, or null if not found.
     */
    public IndexingPhaseDefinition getPhaseDefinitionByName(String pName) {
        return mNameToPhase.get(pName);
    }

    /**
     * Updates the job definition using the job string.
     * 
     * @param pJobString
     *        String that defines a single phase. Example: "guided_search_components = 2: figaro; category_data" Parsed to obtain the name of a component, the phase
     *        priority and the list of indexables in that phase. If priorities do not differ, the order in which phases execute is undefined.
     * @throws IndexingException
     *         on string parsing errors, or if phase name cannot be found to remove when a phase name string is prefixed with a dash. Example: "-name". This can be
     *         used to build a list of job changes that can be applied to create a new job definition.
     */
    public void updateFromJobString(String pJobString) throws IndexingException {
        // Examples: "p = 2: a; b" sets priority 2 and names [a, b]. "p+ = c" appends c. "p- = a"
        // removes a. "-p = " deletes phase p.
        int idxEquals = pJobString.indexOf("=");
        if (idxEquals == -1) {
            throw new IndexingException("Indexing job strings must contain '=', not found in: " + pJobString);
        }

        // Only the first '=' splits the string, so the rest may contain further '=' characters.
        String strPhaseName = pJobString.substring(0, idxEquals).trim();
        String strRest = pJobString.substring(idxEquals + 1);

        boolean bAppending = false;
        boolean bSubtracting = false;
        // Only one trailing '+' or '-' is stripped, and it marks the update as an append or a
        // subtraction.
        if (strPhaseName.endsWith("+")) {
            bAppending = true;
            strPhaseName = strPhaseName.substring(0, strPhaseName.length() - 1).trim();
        } else if (strPhaseName.endsWith("-")) {
            bSubtracting = true;
            strPhaseName = strPhaseName.substring(0, strPhaseName.length() - 1).trim();
        }

        // A name made only of a suffix, such as "+ = 1: x", is rejected here.
        if (StringUtils.isEmpty(strPhaseName)) {
            throw new IndexingException("Indexing job string must specify non-empty name. Not found while parsing: " + pJobString);
        }

        // Delete a phase that starts with a negative (we prefix it with '-')
        if (strPhaseName.startsWith("-")) {
            // When deleting, everything after '=' is ignored. A suffix is stripped first, so "-p-
            // = x" also deletes p.
            String strRemovePhaseName = strPhaseName.substring(1);
            if (null == mNameToPhase.get(strRemovePhaseName)) {
                throw new IndexingException("Failed to find phase name \"" + strRemovePhaseName + "\" to remove.");
            }

            mNameToPhase.remove(strRemovePhaseName);
        }

        // We're either creating a new phase or updating an existing one
        else {
            // The colon is searched in the untrimmed rest, so any spaces before it are removed
            // later when the priority text is trimmed.
            int idxColon = strRest.indexOf(":");
            IndexingPhaseDefinition defPhase = mNameToPhase.get(strPhaseName);
            boolean bCreatedPhase = false;
            if (defPhase == null) {
                // A new phase keeps priority 0 until a priority is parsed below, and is stored only
                // once that parsing succeeded.
                defPhase = new IndexingPhaseDefinition(strPhaseName);
                bCreatedPhase = true;
            }

            // A colon separates the priority from the list names.
            if (idxColon != -1) {
                String strPriority = strRest.substring(0, idxColon);
                // Non-integer text such as "x: a" throws NumberFormatException, not
                // IndexingException.
                int priority = Integer.parseInt(strPriority.trim());
                strRest = strRest.substring(idxColon + 1).trim();

                defPhase.setPriority(priority);
            }

            else {
                // If there is no colon, then the phase will only have names
                // added or subtracted. If no phase list existed, we have to
                // specify a priority.
                if (bAppending || bSubtracting) {
                    // For example, "q+ = a" fails when no phase q exists yet.
                    if (bCreatedPhase) {
                        throw new IndexingException("Must specify priority when defining a new phase. No priority found in " + pJobString);
                    }
                }

                // Can't add or subtract.
                else {
                    // A plain "p = a" is rejected even when phase p already exists.
                    throw new IndexingException("Priority required when not adding or removing tasks. No priority found found in " + pJobString);
                }
            }
            mNameToPhase.put(strPhaseName, defPhase);

            // We have the new names. If we're adding to an existing set,
            // we can just keep adding. If we're not, then clear out the
            // old list so that all old tasks are removed.
            if (!bAppending && !bSubtracting) {
                // Replace semantics: "p = 3: x" after "p = 1: a; b" leaves p at priority 3 with
                // [x]. "p = 3:" with no names leaves the phase empty, which validation later
                // rejects.
                defPhase.getIndexableNames().clear();
            }

            // Parse out names (if there are any names of course)
            if (!StringUtils.isEmpty(strRest)) {
                String[] indexableNames = StringUtils.splitStringAtCharacterWithQuoting(strRest, ';');
                for (String strName : indexableNames) {
                    strName = strName.trim();

                    if (strName.isEmpty()) {
                        continue;
                    }

                    if (bSubtracting) {
                        // List.remove() drops only the first matching entry, so a name added twice
                        // still remains once.
                        defPhase.getIndexableNames().remove(strName);
                    } else {
                        // Duplicates are not filtered, and each copy becomes its own task in
                        // createIndexingJob().
                        defPhase.getIndexableNames().add(strName);
                    }
                }
            }
        }

    }

    /**
     * Returns the list of defined phases, sorted in ascending order by their priority.
     * 
     * @return the list of phase definitions
     */
    List<IndexingPhaseDefinition> getSortedPhaseDefinitons() {
        // Values come out of a HashMap in no fixed order, so phases with equal priority run in an
        // undefined order.
        List<IndexingPhaseDefinition> phaseDefs = new ArrayList<IndexingPhaseDefinition>(mNameToPhase.values());
        // Sort so that lower priorities go before higher ones
        Collections.sort(phaseDefs, new Comparator<IndexingPhaseDefinition>() {

            @Override
            public int compare(IndexingPhaseDefinition pOne, IndexingPhaseDefinition pTwo) {
                if (pOne == pTwo) {
                    return 0;
                }

                if (pOne == null) {
                    return 1;
                }

                if (pTwo == null) {
                    return 0;
                }

                // Ascending order, so priority 1 runs before priority 2.
                return pOne.getPriority() - pTwo.getPriority();
            }

        });
        return phaseDefs;
    }

    /**
     * Does basic error-checking of the current job definition by walking to each indexable of every phase, and throwing if a phase has no indexables, if the
     * indexable is defined but unresolvable from the admin job's nucleuus or if the indexable does not implement {@link Indexable}.
     * 
     * @param pNucleus
     *        the nucleus in which indexables should be resolved
     * @param pNameContext
     *        the nameContext to resolve indexables against (this is used in addition to pNucleus' globalNameContext - This is the same nameContext used to create
     *        the indexable)
     * @param pIndexablesFound
     *        Optional list to add an indexable to each time it is found. If null, nothing is added.
     * @throws IndexingException
     *         - If a phase has no indexables, or an indexable is unresolvable or does not implement Indexable.
     */
    public void validateJobDefinition(Nucleus pNucleus, NameContext pNameContext, List<Indexable> pIndexablesFound) throws IndexingException {
        List<IndexingPhaseDefinition> phaseDefs = getSortedPhaseDefinitons();
        for (IndexingPhaseDefinition curPhaseDef : phaseDefs) {
            // A phase emptied by replace or subtraction fails here.
            if (curPhaseDef.getIndexableNames().isEmpty()) {
                throw new IndexingException("Phase " + curPhaseDef + " has no indexable tasks.");
            }

            for (String strIndexableName : curPhaseDef.getIndexableNames()) {

                // We'll resolve all names from the context that we can only in the job context.
                if (pNucleus != null) {
                    // With a null nucleus, only the emptiness check runs.
                    resolveIndexable(pNucleus, pNameContext, strIndexableName, pIndexablesFound);
                }
            }
        }
    }

    /**
     * Resolves an indexable component by name.
     * 
     * @param pNucleus
     *        the nucleus in which the indexable is resolved
     * @param pNameContext
     *        the nameContext to resolve the indexable against
     * @param pIndexableName
     *        the component name of the indexable
     * @param pIndexablesFound
     *        Optional list to add an indexable to each time it is found. If null, nothing is added.
     * @return a resolved indexable, never null
     * @throws IndexingException
     *         If an indexable is unresolvable or does not implement Indexable.
     */
    protected Indexable resolveIndexable(Nucleus pNucleus, NameContext pNameContext, String pIndexableName, List<Indexable> pIndexablesFound) throws IndexingException {
        Object objFound = pNucleus.resolveName(pIndexableName, pNameContext, true);

        if (objFound == null) {
            throw new IndexingException("Failed to resolve indexable component \"" + pIndexableName + "\".");
        }

        if (objFound instanceof Indexable) {
            Indexable indexableFound = (Indexable) objFound;
            if (pIndexablesFound != null) {
                pIndexablesFound.add(indexableFound);
            }
            return indexableFound;
        } else {
            throw new IndexingException("Component  \"" + pIndexableName + "\" does not implement atg.endeca.index.Indexable.");
        }
    }

    /**
     * Creates an indexing job from this job definition.
     * 
     * @param pNucleus
     *        nucleus in which names will resolve to component instances
     * @param pOwner
     *        The "owner" of the job, often the component calling this method. This component is maintained in the job to access other contexts, such as the
     *        Nucleus, or the TransactionManager. Optional parameter.
     * @param pNameContext
     *        NameContext to use, in addition to the Nucleus' global name context, to resolve indexables
     * @param pLogging
     *        The logging so all job elements can write to logs as they execute.
     * @param pBaseline
     *        The baseline flag. If true, this job will recreate all indexes from scratch. If false, incremental updates will be performed.
     * @return a well-formed, complete indexing job
     * @throws IndexingException
     *         When an indexable listed in this job definition cannot be resolved or does not implement atg.endeca.index.Indexable.
     */
    public IndexingJob createIndexingJob(Nucleus pNucleus, Object pOwner, NameContext pNameContext, ApplicationLogging pLogging, boolean pBaseline) throws IndexingException {

        IndexingJob job = new IndexingJob(pLogging, pBaseline);

        job.setOwner(pOwner);
        job.setNucleus(pNucleus);
        job.setIndexingStatePersister(getIndexingStatePersister());

        // The job has the phases, the phase has the tasks.
        List<IndexingPhaseDefinition> phaseDefs = getSortedPhaseDefinitons();
        for (IndexingPhaseDefinition phaseDefCur : phaseDefs) {
            // Each phase receives the same baseline flag as the job.
            IndexingPhase phase = new IndexingPhase(pLogging, phaseDefCur.getPhaseName(), pBaseline);
            // Phases are added in sorted order, which is the order the job runs them.
            job.addIndexingPhase(phase);

            // Look up each indexable, and make a task from it.
            for (String strIndexableName : phaseDefCur.getIndexableNames()) {
                // Every name is resolved even if its task is skipped below, so an unresolvable
                // name fails the job in both modes.
                Indexable indexable = resolveIndexable(pNucleus, pNameContext, strIndexableName, null);
                if (pBaseline) {
                    phase.addTask(createTaskFromIndexable(indexable));
                } else if (indexable.isNeededForIncremental()) {
                    phase.addTask(createTaskFromIndexable(indexable));
                }

            }
        }
        return job;
    }

    /**
     * @param pIndexable
     * @return task containing the indexable; override to return custom IndexingTasks
     */
    protected IndexingTask createTaskFromIndexable(Indexable pIndexable) {
        // Subclasses override this to supply their own IndexingTask type.
        return new IndexingTask(pIndexable);
    }

    /**
     * Describes a single phase to add to a job
     */
    public static class IndexingPhaseDefinition {
        /**
         * Phases run in ascending order of priority.
         */
        private int mPriority;

        /**
         * The phase name.
         */
        private String mPhaseName;

        /**
         * 
         * @param pPriority
         */
        public void setPriority(int pPriority) {
            mPriority = pPriority;
        }

        /**
         * @return the priority of this phase
         */
        public int getPriority() {
            return mPriority;
        }

        /**
         * @return
         *         the name found in the job definition, example "data"
         */
        public String getPhaseName() {
            return mPhaseName;
        }

        /**
         * This list has no setter, so updates go through the live list returned by
         * getIndexableNames().
         */
        private List<String> mIndexableNames = new ArrayList<String>();

        /**
         * @return a list of strings that specify the absolute component name of each task in this phase definition
         * @see #updateFromJobString(String)
         */
        public List<String> getIndexableNames() {
            return mIndexableNames;
        }

        /**
         * Constructor.
         * @param pPhaseName
         *        the name of this phase
         */
        public IndexingPhaseDefinition(String pPhaseName) {
            mPhaseName = pPhaseName;
        }

        /**
         * @return for debug purposes
         */
        @Override
        public String toString() {
            // The prefix is Object.toString(), which identifies the instance.
            StringBuilder strbuf = new StringBuilder(super.toString());
            strbuf.append("[");
            strbuf.append("name=").append(getPhaseName());
            strbuf.append(", priority=").append(getPriority());
            strbuf.append(", indexables=").append(getIndexableNames());
            strbuf.append("]");
            return strbuf.toString();
        }

        /**
         * @return
         *         string representation of the definition
         */
        public String getAsString() {
            return toString();
        }
    }
}
