/*
 * Registry of sources built by a SourceFactory. The list in sources keeps insertion order and
 * sourcesById gives lookup by id. The family source is created separately and registered under id
 * 1024; the root folder source is created separately and not registered. The methods that create
 * sources pass along whatever controller setController last stored. Enumerations are built from
 * fresh vectors, filtered by hasHandler and ordered by priority through SortedEnumeration.
 * getAllActiveSources also appends the family source while the family is locked. Several getters
 * at the end only forward to others.
 */
package app.plugins;

import app.family.FamilyPlugin;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.source.BaseSource;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.SourceFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class SourceManager  {

    /**
     * Keyed by source id; the family source sits under 1024, the code getSourceTypeName maps to
     * "family".
     */
    protected final Hashtable<Integer, SyncSource> sourcesById = new Hashtable<>();

    protected final Vector<BaseSource> sources = new Vector<BaseSource>();

    protected FamilyPlugin familySource;
    private Controller controller;

    private final SourceFactory sourceFactory;

    private FoldersPlugin rootSource;

    public SourceManager(SourceFactory sourceFactory) {
        super();
        this.sourceFactory = sourceFactory;
    }

    /**
     * Maps the type codes to names; any other value gives "Unknown".
     */
    public static String getSourceTypeName(int type) {
        switch (type) {

            case 512:
                return "music";

            case 256:
                return "files";

            case 2048:
                return "gallery";

            case 1024:
                return "family";
        }
        return "Unknown";
    }


    protected FamilyPlugin createFamilySource() {
        return new FamilyPlugin(controller);
    }

    protected FoldersPlugin createRootSource() {
        return new FoldersPlugin(controller);
    }

    /**
     * Bubble-sorts a copy of the items by descending priority, then hands them out from the end,
     * so the lowest priority comes first. For example, priorities [3,1,2] sort to [3,2,1] and are
     * returned as 1, 2, 3. Equal priorities are never swapped, so A(1),B(1) comes out as B then A.
     * Every element is cast to SyncSource.
     */
    private class SortedEnumeration<E> implements Enumeration<E> {

        private final Vector<E> items;
        private int index;
        private final Vector<E> sorted;

        public SortedEnumeration(Vector<E> items) {
            super();
            this.items = items;
            // Counting down from the last index is what turns the descending sort into ascending
            // output.
            index = items.size() - 1;
            sorted = new Vector<E>();
            sortByPriority();
        }


        private void sortByPriority() {

            int n = items.size();

            // copy original vector
            sorted.addAll(items);


            for (int i = 1; i < n; ++i) {
                for (int j = 0; j < (n - i); ++j) {

                    SyncSource value1 = (SyncSource) sorted.get(j);
                    SyncSource value2 = (SyncSource) sorted.get(j + 1);

                    int priority1 = value1.getPriority();
                    int priority2 = value2.getPriority();

                    if (priority1 < priority2) {
                        //swapping places in ordered list

                        E temp = sorted.elementAt(j);
                        sorted.setElementAt(sorted.elementAt(j + 1), j);
                        sorted.setElementAt(temp, j + 1);
                    }
                }
            }
        }

        public boolean hasMoreElements() {
            return index >= 0;
        }

        public E nextElement() {
            // Calling past the end makes Vector.elementAt throw, so callers check hasMoreElements
            // first.
            E result = sorted.elementAt(index);
            index--;
            return result;
        }
    }

    /**
     * Gives the same result as getEnabledSources: every listed source with a handler, in ascending
     * priority.
     */
    public Enumeration<BaseSource> getActiveSources() {
        Vector<BaseSource> v = new Vector<BaseSource>();
        for (BaseSource source : sources) {
            if (source.hasHandler()) {
                v.add(source);
            }
        }
        return new SortedEnumeration<BaseSource>(v);
    }

    public FamilyPlugin getFamilySource() {
        return familySource;
    }


    public FoldersPlugin getRootSource() {
        return rootSource;
    }


    public SyncSource getSourceById(int id) {
        return sourcesById.get(id);
    }


    /**
     * Narrows getAllActiveSources further by isActive, keeping the ascending priority order.
     */
    public ArrayList<Integer> getActiveSourceIds() {
        Enumeration<SyncSource> e = getAllActiveSources();
        ArrayList<Integer> actives = new ArrayList<Integer>();
        while(e.hasMoreElements()) {
            SyncSource source = e.nextElement();
            if(source.isActive())
                actives.add(source.getId());
        }
        return actives;
    }


    public List<SyncSource> getActiveSourceList() {
        Enumeration<SyncSource> e = getAllActiveSources();
        List<SyncSource> actives = new ArrayList<SyncSource>();
        while(e.hasMoreElements()) {
            SyncSource source = e.nextElement();
            if(source.isActive())
                actives.add(source);
        }
        return actives;
    }

    public Enumeration<SyncSource> getAllActiveSources() {
        Vector<SyncSource> v = new Vector<SyncSource>();
        Enumeration<BaseSource> e = getAllSources();
        while (e.hasMoreElements()) {
            BaseSource source = e.nextElement();
            if (source.hasHandler()) {
                v.add(source);
            }
        }

        // The family source is added without a hasHandler check and is sorted together with the
        // others.
        if (FamilyHelper.getInstance().isFamilyLocked() ) {
            v.add(familySource);
        }

        return new SortedEnumeration<SyncSource>(v);
    }


    /**
     * Gets all the sources, not only the active ones
     *
     * @return the enumeration with all the sources
     */
    public Enumeration<BaseSource> getAllSources() {
        // Iterates a copy, so sources added during the enumeration do not affect it.
        Vector<BaseSource> v = new Vector<BaseSource>(sources);
        return v.elements();
    }

    /**
     * Returns the source from id
     */
    public BaseSource getSyncSourceById(int id) {
        // Returns null for unknown ids and for entries that are not BaseSource instances.
        Object obj = sourcesById.get(id);
        if(obj instanceof BaseSource) {
            return (BaseSource)obj;
        }
        return null;
    }


    public Enumeration<BaseSource> getEnabledSources() {
        Vector<BaseSource> v = new Vector<BaseSource>();
        for (BaseSource source : sources) {
            if (source.hasHandler()) {
                v.add(source);
            }
        }
        return new SortedEnumeration<BaseSource>(v);
    }

    /**
     * Resets the state of all sources
     */
    public void resetAll() {

        // Root and family are reset first, then each listed source. Setting the last sync end time
        // to -1 marks each config dirty until its next save.
        if (getRootSource() != null) {
            getRootSource().reset2();
        }

        if (getFamilySource() != null) {
            getFamilySource().resetData();
        }

        Enumeration<BaseSource> sources = getAllSources();
        while (sources.hasMoreElements()) {
            BaseSource source = sources.nextElement();
            if (source != null) {
                source.resetState();
                if(source.getConfig()!=null)
                    source.getConfig().setLastSyncEndTime(-1);
            }
        }
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    /**
     * Replaces any earlier family source in the map under 1024. It is not added to sources, so
     * getAllSources never includes it.
     */
    public FamilyPlugin initFamilySource() {
        familySource = createFamilySource();
        familySource.initialize();
        sourcesById.put(1024, familySource);
        return familySource;
    }


    public FoldersPlugin initRootSource() {
        // The root source goes into neither collection and is reachable only through
        // getRootSource.
        rootSource = createRootSource();
        return rootSource;
    }

    /**
     * Adding an id twice leaves both objects in the list, while the map keeps only the second.
     */
    public void addSource(int sourceId) {
        BaseSource source = sourceFactory.createSource(sourceId);
        source.initialize(controller);
        sources.add(source);
        sourcesById.put(sourceId, source);
    }

    public BaseSource getSource(int id) {
        return getSyncSourceById(id);
    }

    public BaseSource getPlugin(int id) {
        return getSyncSourceById(id);
    }

    public SyncSource getSyncSource(int id) {
        return getSourceById(id);
    }

    /**
     * The type code is looked up as an id, so this works only where a source's id equals its type
     * code.
     */
    public SyncSource getSourceOfType(int type) {
        return getSourceById(type);
    }

    public Enumeration<BaseSource> getSources() {
        return getAllSources();
    }

    public FamilyPlugin getFamilyPlugin() {
        return getFamilySource();
    }

}
