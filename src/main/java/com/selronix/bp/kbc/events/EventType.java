package com.selronix.bp.kbc.events;

/**
 * Kinds of metastore change. getValue is what Event.getMap puts under "type".
 */
public enum EventType {
  DATABASE_CREATE,
  DATABASE_DROP,
  DATABASE_ALTER,
  TABLE_CREATE,
  TABLE_DROP,
  TABLE_ALTER,
  PARTITION_ADD,
  PARTITION_DROP,
  PARTITION_ALTER;

  public String getValue() {
    return name();
  }
}
