/*
 * Collects events in the order they are added and serializes them, together with host and
 * configuration metadata, into one JSON object holding a "metadata" object and an "events" array.
 */
package com.selronix.bp.kbc.http;

import com.selronix.bp.kbc.events.Event;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.codehaus.jackson.map.ObjectMapper;

public class KbcEventRequest {
    private static final ObjectMapper objMapper = new ObjectMapper();

    public static final String METADATA = "metadata";
    public static final String EVENTS = "events";
    private final Metadata metadata;

    private final LinkedList<Event> events;

    public KbcEventRequest(Configuration configuration) {
        this.metadata = new Metadata(configuration);
        this.events = new LinkedList<>();
    }

    public void addEvent(Event event) {
        events.add(event);
    }

    /**
     * Each event is converted to its map form on every call. The HashMap leaves the order of the
     * two top-level keys unspecified. With no events added, the array is empty.
     */
    public String getJsonBody() throws IOException {
        Map<String, Object> root = new HashMap<>();
        Map<String, Object> metadata = this.metadata.getMap();
        LinkedList<Map<String, Object>> eventList = new LinkedList<>();
        for(Event event: events) {
            eventList.add(event.getMap());
        }

        root.put(METADATA, metadata);
        root.put(EVENTS, eventList);

        return objMapper.writeValueAsString(root);
    }
}
