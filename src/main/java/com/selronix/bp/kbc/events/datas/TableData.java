/*
 * Snapshots a metastore Table for event payloads: names and owner, the storage descriptor both as
 * a JSON string and as a TableStorageDescriptor, the partition key columns as ColumnData, and the
 * table parameters. getMap turns these into nested maps and lists, and MapToList converts string
 * maps into key/value entry lists that TableSerDeInfo also uses.
 */
package com.selronix.bp.kbc.events.datas;

import static com.selronix.bp.kbc.events.EventConstants.DB_NAME;
import static com.selronix.bp.kbc.events.EventConstants.KEY;
import static com.selronix.bp.kbc.events.EventConstants.OWNER_NAME;
import static com.selronix.bp.kbc.events.EventConstants.PARAMETERS;
import static com.selronix.bp.kbc.events.EventConstants.PARTITIONS;
import static com.selronix.bp.kbc.events.EventConstants.PROPERTIES;
import static com.selronix.bp.kbc.events.EventConstants.SD;
import static com.selronix.bp.kbc.events.EventConstants.TABLE_NAME;
import static com.selronix.bp.kbc.events.EventConstants.VALUE;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Table;
import org.codehaus.jackson.map.ObjectMapper;

public class TableData {
  /**
   * One shared ObjectMapper serves every instance and is used only in the constructor.
   */
  private static final ObjectMapper objMapper = new ObjectMapper();
  private final String tableName;
  private final String dbName;
  private final String ownerName;
  private final TableStorageDescriptor sd;
  /**
   * Holds the table's partition key columns, not partition values; getMap emits them under the
   * partitions key.
   */
  private final LinkedList<ColumnData> partitions;
  private final Map<String, String> parameters;
  private String properties;

  public TableData(Table table) {
    this.tableName = table.getTableName();
    this.dbName = table.getDbName();
    this.ownerName = table.getOwner();
    // the whole storage descriptor, serialized as JSON
    try {
      // If serialization fails, properties holds a fixed error text instead of JSON, and
      // construction continues.
      this.properties = objMapper.writeValueAsString(table.getSd());
    } catch (IOException e) {
      this.properties = "json encoding error.";
    }
    sd = new TableStorageDescriptor(table.getSd());
    partitions = new LinkedList<>();
    Iterator<FieldSchema> pit = table.getPartitionKeysIterator();
    while (pit.hasNext()) {
      FieldSchema field = pit.next();
      partitions.add(new ColumnData(field));
    }
    this.parameters = table.getParameters();
  }

  public Map<String, Object> getMap() {
    Map<String, Object> event = new HashMap<>();
    event.put(TABLE_NAME, this.tableName);
    event.put(DB_NAME, this.dbName);
    event.put(OWNER_NAME, this.ownerName);
    event.put(PROPERTIES, this.properties);
    event.put(SD, this.sd.getMap());
    LinkedList<Map<String, Object>> list = new LinkedList<>();
    for (ColumnData cd : partitions) {
      list.add(cd.getMap());
    }
    event.put(PARTITIONS, list);
    // Parameters go out as a list of key/value maps rather than as a map.
    event.put(PARAMETERS, MapToList(this.parameters));
    return event;
  }

  // Turns each map entry into a {key, value} map.
  public static LinkedList<Map<String, String>> MapToList(Map<String, String> map) {
    // The list follows the map's keySet iteration order; for example {a=1} yields one entry
    // {key=a, value=1}. The map must be non-null, and an empty map gives an empty list.
    LinkedList<Map<String, String>> list = new LinkedList<>();
    Set<String> keys = map.keySet();
    for (String key : keys) {
      String value = map.get(key);
      HashMap<String, String> innerMap = new HashMap<>();
      innerMap.put(KEY, key);
      innerMap.put(VALUE, value);
      list.add(innerMap);
    }
    return list;
  }
}
