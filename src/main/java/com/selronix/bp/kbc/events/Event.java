/*
 * Base for metastore events: subclasses supply the payload through getEventData, and getMap wraps
 * it with the type value, status, sequence id and creation time into one map under the
 * EventConstants keys.
 */
package com.selronix.bp.kbc.events;

import static com.selronix.bp.kbc.events.EventConstants.CREATED_AT;
import static com.selronix.bp.kbc.events.EventConstants.DATA;
import static com.selronix.bp.kbc.events.EventConstants.EVENT_SEQ_ID;
import static com.selronix.bp.kbc.events.EventConstants.STATUS;
import static com.selronix.bp.kbc.events.EventConstants.TYPE;

import java.util.HashMap;
import java.util.Map;

public abstract class Event {
  protected EventType eventType;
  protected boolean status;
  protected long createdAt;
  /**
   * Stays 0 until setEventSeqId is called; getMap reads whatever value is set at that moment.
   */
  protected int eventSeqId;

  public Event(EventType eventType, boolean status) {
    this.eventType = eventType;
    this.status = status;
    // The creation time in epoch milliseconds is fixed here, not when getMap runs.
    this.createdAt = System.currentTimeMillis();
  }

  public void setEventSeqId(int eventSeqId) {
    this.eventSeqId = eventSeqId;
  }

  public Map<String, Object> getMap() {
    Map<String, Object> event = new HashMap<>();
    event.put(TYPE, this.eventType.getValue());
    event.put(STATUS, this.status);
    event.put(EVENT_SEQ_ID, this.eventSeqId);
    event.put(CREATED_AT, this.createdAt);
    event.put(DATA, getEventData());
    return event;
  }

  public abstract Map<String, Object> getEventData();
}
