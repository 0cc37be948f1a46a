/*
 * Keeps a SerDeInfo's serialization library and parameters and returns them as a map, with the
 * parameters turned into a key/value list by TableData.MapToList.
 */
package com.selronix.bp.kbc.events.datas;

import static com.selronix.bp.kbc.events.EventConstants.PARAMETERS;
import static com.selronix.bp.kbc.events.EventConstants.SERIALIZATION_LIB;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hive.metastore.api.SerDeInfo;

public class TableSerDeInfo {
  private final String serializationLib;
  private final Map<String, String> parameters;

  public TableSerDeInfo(SerDeInfo serdeInfo) {
    serializationLib = serdeInfo.getSerializationLib();
    parameters = serdeInfo.getParameters();
  }

  public Map<String, Object> getMap() {
    Map<String, Object> event = new HashMap<>();
    event.put(SERIALIZATION_LIB, this.serializationLib);
    // MapToList needs a non-null parameter map here.
    event.put(PARAMETERS, TableData.MapToList(parameters));
    return event;
  }
}
