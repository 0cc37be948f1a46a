/*
 * Captures a Hive Partition's values, storage descriptor and parameters when built, and renders
 * them as one map: the values as held, the descriptor through TableStorageDescriptor's own map,
 * and the parameters through TableData.MapToList.
 */
package com.selronix.bp.kbc.events.datas;

import static com.selronix.bp.kbc.events.EventConstants.PARAMETERS;
import static com.selronix.bp.kbc.events.EventConstants.SD;
import static com.selronix.bp.kbc.events.EventConstants.VALUES;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.metastore.api.Partition;

/**
 * Values, storage descriptor and parameters of a partition, taken when built.
 */
public class PartitionData {
  private final List<String> values;
  private final TableStorageDescriptor sd;
  private final Map<String, String> parameters;

  public PartitionData(Partition partition) {
    this.values = partition.getValues();
    this.sd = new TableStorageDescriptor(partition.getSd());
    this.parameters = partition.getParameters();
  }

  /**
   * Each call builds a new map and converts the descriptor and the parameters again.
   */
  public Map<String, Object> getMap() {
    Map<String, Object> event = new HashMap<>();
    event.put(VALUES, this.values);
    event.put(SD, this.sd.getMap());
    event.put(PARAMETERS, TableData.MapToList(this.parameters));
    return event;
  }
}
