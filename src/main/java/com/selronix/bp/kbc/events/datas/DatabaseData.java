/*
 * Copies a metastore Database's name, description, location URI and owner into fields at
 * construction and hands them back as a map keyed by EventConstants; getMap builds a new map on
 * each call.
 */
package com.selronix.bp.kbc.events.datas;

import static com.selronix.bp.kbc.events.EventConstants.DESCRIPTION;
import static com.selronix.bp.kbc.events.EventConstants.LOCATION_URI;
import static com.selronix.bp.kbc.events.EventConstants.NAME;
import static com.selronix.bp.kbc.events.EventConstants.OWNER_NAME;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hive.metastore.api.Database;

public class DatabaseData {
  private final String name;
  private final String description;
  private final String locationUri;
  private final String ownerName;

  /**
   * The fields are read once here; later changes to the Database object do not reach the map.
   */
  public DatabaseData(Database database) {
    this.name = database.getName();
    this.description = database.getDescription();
    this.locationUri = database.getLocationUri();
    this.ownerName = database.getOwnerName();
  }

  public Map<String, Object> getMap() {
    Map<String, Object> ed = new HashMap<>();
    ed.put(NAME, this.name);
    ed.put(DESCRIPTION, this.description);
    ed.put(LOCATION_URI, this.locationUri);
    ed.put(OWNER_NAME, this.ownerName);
    return ed;
  }
}
