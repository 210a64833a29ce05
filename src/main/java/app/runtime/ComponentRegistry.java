package app.runtime;

import app.encoding.Builder;
import app.fallback.FallbackEncoder;
import app.metrics.ClientStats;
import app.metrics.DroppedEvents;
import app.metrics.GlobalStats;
import app.metrics.SourceStats;
import app.metrics.StatsWindow;
import app.metrics.StorageStats;

import java.util.HashMap;

/**
 * Maps each registered class to its encoder; a class registered here is dropped from the
 * second map.
 */
public abstract class ComponentRegistry {

    public static final Builder registry;

    static {
        // Keys are component classes and values are their encoder singletons. Each class put here
        // is also removed from valueEncoders, so no class ends up in both maps.
        HashMap componentMap = new HashMap();
        HashMap valueEncoders = new HashMap();
        Class registryClass = ComponentRegistry.class;
        componentMap.put(registryClass, RegistryEncoder.INSTANCE);
        valueEncoders.remove(registryClass);

        Class clientStatsClass = ClientStats.class;
        componentMap.put(clientStatsClass, ClientStatsEncoder.INSTANCE);
        valueEncoders.remove(clientStatsClass);

        Class statsWindowClass = StatsWindow.class;
        componentMap.put(statsWindowClass, StatsWindowEncoder.INSTANCE);
        valueEncoders.remove(statsWindowClass);

        Class sourceStatsClass = SourceStats.class;
        componentMap.put(sourceStatsClass, SourceStatsEncoder.INSTANCE);
        valueEncoders.remove(sourceStatsClass);

        Class droppedEventsClass = DroppedEvents.class;
        componentMap.put(droppedEventsClass, DroppedEventsEncoder.INSTANCE);
        valueEncoders.remove(droppedEventsClass);

        Class globalStatsClass = GlobalStats.class;
        componentMap.put(globalStatsClass, GlobalStatsEncoder.INSTANCE);
        valueEncoders.remove(globalStatsClass);

        Class storageStatsClass = StorageStats.class;
        componentMap.put(storageStatsClass, StorageStatsEncoder.INSTANCE);
        valueEncoders.remove(storageStatsClass);

        // The Builder receives copies of both maps, so the local maps cannot change it after this
        // point.
        registry = new Builder(new HashMap(componentMap), new HashMap(valueEncoders),
                FallbackEncoder.INSTANCE, 3);

    }
}
