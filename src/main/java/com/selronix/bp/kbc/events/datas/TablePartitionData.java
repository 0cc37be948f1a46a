/*
 * Snapshots a metastore Table's names, owner and partition key columns, optionally with a list of
 * partitions, for partition event payloads. The one-argument constructor reads the table and
 * creates both lists; the iterator constructor calls it first and then appends a PartitionData for
 * each partition. getMap emits the key columns under partitionsKeys and the partitions under
 * partitions.
 */
package com.selronix.bp.kbc.events.datas;

import static com.selronix.bp.kbc.events.EventConstants.DB_NAME;
import static com.selronix.bp.kbc.events.EventConstants.OWNER_NAME;
import static com.selronix.bp.kbc.events.EventConstants.PARTITIONS;
import static com.selronix.bp.kbc.events.EventConstants.PARTITIONS_KEYS;
import static com.selronix.bp.kbc.events.EventConstants.TABLE_NAME;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;

public class TablePartitionData {
  private final String tableName;
  private final String dbName;
  private final String ownerName;
  private final LinkedList<ColumnData> partitionKeys;
  /**
   * Set empty by the one-argument constructor; the iterator constructor fills it.
   */
  private LinkedList<PartitionData> partitions;

  public TablePartitionData(Table table) {
    this.tableName = table.getTableName();
    this.dbName = table.getDbName();
    this.ownerName = table.getOwner();
    this.partitionKeys = new LinkedList<>();
    this.partitions = new LinkedList<>();
    Iterator<FieldSchema> pit = table.getPartitionKeysIterator();
    while (pit.hasNext()) {
      FieldSchema field = pit.next();
      partitionKeys.add(new ColumnData(field));
    }
  }

  public TablePartitionData(Table table, Iterator<Partition> partitionIterator) {
    // This call must come first because it creates the partitions list that the loop appends to.
    this(table);
    // Partitions keep the iterator's order; an iterator with no elements leaves the list empty.
    while (partitionIterator.hasNext()) {
      Partition p = partitionIterator.next();
      PartitionData pd = new PartitionData(p);
      partitions.add(pd);
    }
  }

  public Map<String, Object> getMap() {
    Map<String, Object> event = new HashMap<>();
    event.put(TABLE_NAME, this.tableName);
    event.put(DB_NAME, this.dbName);
    event.put(OWNER_NAME, this.ownerName);
    LinkedList<Map<String, Object>> list = new LinkedList<>();
    for (ColumnData cd : partitionKeys) {
      list.add(cd.getMap());
    }
    event.put(PARTITIONS_KEYS, list);
    // A fresh list is needed here because the first one is already stored under partitionsKeys.
    list = new LinkedList<>();
    for (PartitionData pd : partitions) {
      list.add(pd.getMap());
    }
    event.put(PARTITIONS, list);
    return event;
  }
}
