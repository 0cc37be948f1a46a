/*
 * Snapshots a metastore StorageDescriptor: its columns as ColumnData, its location, input and
 * output formats, and a TableSerDeInfo. getMap nests the serde map and a list of column maps
 * inside one map keyed by EventConstants.
 */
package com.selronix.bp.kbc.events.datas;

import static com.selronix.bp.kbc.events.EventConstants.COLUMNS;
import static com.selronix.bp.kbc.events.EventConstants.INPUT_FORMAT;
import static com.selronix.bp.kbc.events.EventConstants.LOCATION;
import static com.selronix.bp.kbc.events.EventConstants.OUTPUT_FORMAT;
import static com.selronix.bp.kbc.events.EventConstants.SERDE_INFO;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;

public class TableStorageDescriptor {
  /**
   * Filled in column order from the descriptor's column iterator in the constructor.
   */
  private final LinkedList<ColumnData> columns = new LinkedList<>();
  private final String location;
  private final String inputFormat;
  private final String outputFormat;
  private final TableSerDeInfo serdeInfo;

  public TableStorageDescriptor(StorageDescriptor sd) {
    Iterator<FieldSchema> cit = sd.getColsIterator();
    while (cit.hasNext()) {
      FieldSchema field = cit.next();
      columns.add(new ColumnData(field));
    }
    location = sd.getLocation();
    inputFormat = sd.getInputFormat();
    outputFormat = sd.getOutputFormat();
    // The serde info is wrapped here, so its library and parameters are read at construction.
    serdeInfo = new TableSerDeInfo(sd.getSerdeInfo());
  }

  public Map<String, Object> getMap() {
    Map<String, Object> event = new HashMap<>();
    event.put(LOCATION, this.location);
    event.put(INPUT_FORMAT, this.inputFormat);
    event.put(OUTPUT_FORMAT, this.outputFormat);
    event.put(SERDE_INFO, this.serdeInfo.getMap());
    // Each call builds a new list of column maps in the same order as columns.
    LinkedList<Map<String, Object>> list = new LinkedList<>();
    for (ColumnData cd : columns) {
      list.add(cd.getMap());
    }
    event.put(COLUMNS, list);
    return event;
  }
}
