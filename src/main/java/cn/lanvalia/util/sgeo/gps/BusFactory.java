package cn.lanvalia.util.sgeo.gps;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

// 所有车的状态
public class BusFactory {

    private static final long serialVersionUID = 1L;
    private static final BusFactory INSTANCE = new BusFactory();

    public static BusFactory getInstance() {
        return INSTANCE;
    }

    /**
     * busId -> BusState; a bus stays here once created.
     */
    private final Map<Long, BusState> busMap = new ConcurrentSkipListMap<>();

    private BusFactory() {
    }

    /**
     * Creates the state on first use, so it never returns null.
     */
    public BusState getBus(long busId) {
        return busMap.computeIfAbsent(busId, BusState::new);
    }

    /**
     * All buses in bus id order; a read-only live view.
     */
    public Iterable<BusState> getIterator() {
        return Collections.unmodifiableCollection(busMap.values());
    }
}
