/*
 * Turns Hive metastore create, drop and alter database events into an Event whose payload is built
 * from DatabaseData snapshots taken at construction. The public constructors pick the EventType
 * and pass the status and the database or databases to one of two private constructors.
 * getEventData then shapes the payload by that type: a single database map for create and drop, or
 * an old/new pair for alter.
 */
package com.selronix.bp.kbc.events;

import static com.selronix.bp.kbc.events.EventConstants.NEW;
import static com.selronix.bp.kbc.events.EventConstants.OLD;

import com.selronix.bp.kbc.events.datas.DatabaseData;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.events.AlterDatabaseEvent;
import org.apache.hadoop.hive.metastore.events.CreateDatabaseEvent;
import org.apache.hadoop.hive.metastore.events.DropDatabaseEvent;

public class DatabaseEvent extends Event {
  private final DatabaseData data;
  /**
   * Stays null except for alter events; only the DATABASE_ALTER branch of getEventData reads it.
   */
  private DatabaseData oldData;

  private DatabaseEvent(EventType eventType, boolean status, Database database) {
    super(eventType, status);
    this.data = new DatabaseData(database);
  }

  private DatabaseEvent(EventType eventType, boolean status, Database oldDatabase,
                        Database newDataBase) {
    super(eventType, status);
    this.data = new DatabaseData(newDataBase);
    this.oldData = new DatabaseData(oldDatabase);
  }

  public DatabaseEvent(CreateDatabaseEvent dbEvent) {
    this(EventType.DATABASE_CREATE, dbEvent.getStatus(), dbEvent.getDatabase());
  }

  public DatabaseEvent(DropDatabaseEvent dbEvent) {
    this(EventType.DATABASE_DROP, dbEvent.getStatus(), dbEvent.getDatabase());
  }

  public DatabaseEvent(AlterDatabaseEvent dbEvent) {
    this(EventType.DATABASE_ALTER, dbEvent.getStatus(), dbEvent.getOldDatabase(),
      dbEvent.getNewDatabase());
  }

  @Override
  public Map<String, Object> getEventData() {
    // Types outside the three database cases leave this null, so the data entry built by
    // Event.getMap is then null.
    Map<String, Object> datas = null;
    switch (this.eventType) {
      case DATABASE_CREATE:
      case DATABASE_DROP:
        datas = this.data.getMap();
        break;
      case DATABASE_ALTER: {
        datas = new HashMap<>();
        datas.put(OLD, this.oldData.getMap());
        datas.put(NEW, this.data.getMap());
        break;
      }
      default:break;
    }
    return datas;
  }
}
