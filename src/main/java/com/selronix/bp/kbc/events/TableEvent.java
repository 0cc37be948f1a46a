/*
 * Turns Hive metastore create, drop and alter table events into an Event carrying TableData
 * snapshots. Create and drop hold one table and report its map directly as the payload; alter
 * holds both tables and reports them under the old and new keys. The payload shape follows the
 * EventType set by the public constructor.
 */
package com.selronix.bp.kbc.events;

import static com.selronix.bp.kbc.events.EventConstants.NEW;
import static com.selronix.bp.kbc.events.EventConstants.OLD;

import com.selronix.bp.kbc.events.datas.TableData;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.events.AlterTableEvent;
import org.apache.hadoop.hive.metastore.events.CreateTableEvent;
import org.apache.hadoop.hive.metastore.events.DropTableEvent;

public class TableEvent extends Event {
  private final TableData data;
  /**
   * Null unless the event is an alter; read only by the TABLE_ALTER branch.
   */
  private TableData oldData;

  private TableEvent(EventType eventType, boolean status, Table table) {
    super(eventType, status);
    this.data = new TableData(table);
  }

  private TableEvent(EventType eventType, boolean status, Table oldTable, Table newTable) {
    super(eventType, status);
    // Each TableData is built right away, so the tables are read at construction, not when getMap
    // runs.
    this.oldData = new TableData(oldTable);
    this.data = new TableData(newTable);
  }

  public TableEvent(CreateTableEvent tableEvent) {
    this(EventType.TABLE_CREATE, tableEvent.getStatus(), tableEvent.getTable());
  }

  public TableEvent(DropTableEvent tableEvent) {
    this(EventType.TABLE_DROP, tableEvent.getStatus(), tableEvent.getTable());
  }

  public TableEvent(AlterTableEvent tableEvent) {
    this(EventType.TABLE_ALTER, tableEvent.getStatus(), tableEvent.getOldTable(),
      tableEvent.getNewTable());
  }

  @Override
  public Map<String, Object> getEventData() {
    Map<String, Object> datas = null;
    switch (this.eventType) {
      case TABLE_CREATE:
      case TABLE_DROP:
        datas = this.data.getMap();
        break;
      case TABLE_ALTER: {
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
