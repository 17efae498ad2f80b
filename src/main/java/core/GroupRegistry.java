package core;

import com.altarel.IMP.medialibrary.RealTimesGroup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stories the editor has resolved in this process, by gpid; a later registration of the same
 * story replaces the earlier one.
 */
public final class GroupRegistry {

    private static final GroupRegistry INSTANCE = new GroupRegistry();

    private final Map<String, RealTimesGroup> groups = new ConcurrentHashMap<>();

    public static GroupRegistry getInstance() {
        return INSTANCE;
    }

    public void register(RealTimesGroup group) {
        groups.put(group.getGlobalPersistentID(), group);
    }
}
