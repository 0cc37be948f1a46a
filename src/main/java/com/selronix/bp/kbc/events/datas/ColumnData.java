/*
 * Holds a column's name, type and comment, read from a Hive FieldSchema when built, and renders
 * them as a map under the NAME, TYPE and COMMENT keys.
 */
package com.selronix.bp.kbc.events.datas;

import static com.selronix.bp.kbc.events.EventConstants.COMMENT;
import static com.selronix.bp.kbc.events.EventConstants.NAME;
import static com.selronix.bp.kbc.events.EventConstants.TYPE;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hive.metastore.api.FieldSchema;

/**
 * Name, type and comment of a column, copied when built.
 */
public class ColumnData {
  private final String name;
  private final String type;
  private final String comment;

  public ColumnData(FieldSchema field) {
    this.name = field.getName();
    this.type = field.getType();
    this.comment = field.getComment();
  }

  /**
   * A new map is built on each call; a null comment is put as a null value, which the tests read
   * back as a JSON null.
   */
  public Map<String, Object> getMap() {
    Map<String, Object> column = new HashMap<>();
    column.put(NAME, this.name);
    column.put(TYPE, this.type);
    column.put(COMMENT, this.comment);
    return column;
  }
}
