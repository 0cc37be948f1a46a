/*
 * Turns Hive metastore add, drop and alter partition events into an Event. Add and drop read the
 * whole partition iterator into a TablePartitionData at construction, so the payload holds the
 * table's names, partition keys and every listed partition. Alter instead keeps PartitionData for
 * the old and the new partition and reports only those two under the old/new keys. getEventData
 * branches on the EventType chosen by the public constructor.
 */
package com.selronix.bp.kbc.events;

import static com.selronix.bp.kbc.events.EventConstants.NEW;
import static com.selronix.bp.kbc.events.EventConstants.OLD;

import com.selronix.bp.kbc.events.datas.PartitionData;
import com.selronix.bp.kbc.events.datas.TablePartitionData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.events.AddPartitionEvent;
import org.apache.hadoop.hive.metastore.events.AlterPartitionEvent;
import org.apache.hadoop.hive.metastore.events.DropPartitionEvent;

public class PartitionEvent extends Event {
  private final TablePartitionData data;
  /**
   * oldPartition and newPartition stay null for add and drop; only the PARTITION_ALTER branch
   * reads them.
   */
  private PartitionData oldPartition;
  private PartitionData newPartition;

  public PartitionEvent(EventType eventType, boolean status, Table table,
                        Iterator<Partition> partitionIterator) {
    super(eventType, status);
    // The iterator is drained here, so the partitions are read once, at construction.
    data = new TablePartitionData(table, partitionIterator);
  }

  public PartitionEvent(EventType eventType, boolean status, Table table, Partition oldPartition,
                        Partition newPartition) {
    super(eventType, status);
    // The partition list of data stays empty here; alter sends the old and the new partition.
    data = new TablePartitionData(table);
    this.oldPartition = new PartitionData(oldPartition);
    this.newPartition = new PartitionData(newPartition);
  }

  public PartitionEvent(AddPartitionEvent partitionEvent) {
    this(EventType.PARTITION_ADD, partitionEvent.getStatus(), partitionEvent.getTable(),
      partitionEvent.getPartitionIterator());
  }

  public PartitionEvent(DropPartitionEvent partitionEvent) {
    this(EventType.PARTITION_DROP, partitionEvent.getStatus(), partitionEvent.getTable(),
      partitionEvent.getPartitionIterator());
  }

  public PartitionEvent(AlterPartitionEvent partitionEvent) {
    this(EventType.PARTITION_ALTER, partitionEvent.getStatus(), partitionEvent.getTable(),
      partitionEvent.getOldPartition(), partitionEvent.getNewPartition());
  }

  @Override
  public void setEventSeqId(int eventSeqId) {
    this.eventSeqId = eventSeqId;
  }

  @Override
  public Map<String, Object> getEventData() {
    // Returns null for any type other than the three partition cases.
    Map<String, Object> datas = null;
    switch (eventType) {
      case PARTITION_ADD:
      case PARTITION_DROP:
        // For add and drop the payload is the table map itself, with the partitions nested inside
        // it.
        datas = this.data.getMap();
        break;
      case PARTITION_ALTER: {
        datas = new HashMap<>();
        datas.put(OLD, this.oldPartition.getMap());
        datas.put(NEW, this.newPartition.getMap());
        break;
      }
      default:break;
    }
    return datas;
  }
}
