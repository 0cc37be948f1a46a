/*
 * Holds the string keys under which the event and data classes put values into their maps;
 * changing a value here renames that key in every map built with the constant.
 */
package com.selronix.bp.kbc.events;

public class EventConstants {
  /**
   * OLD and NEW pair the before and after snapshots in the payload of alter events.
   */
  public static final String OLD = "old";
  public static final String COLUMNS = "columns";
  public static final String COMMENT = "comment";
  public static final String CREATED_AT = "createdAt";
  public static final String DATA = "data";
  public static final String DB_NAME = "dbName";
  public static final String DESCRIPTION = "description";
  public static final String EVENT_SEQ_ID = "eventSeqId";
  public static final String INPUT_FORMAT = "inputFormat";
  public static final String LOCATION = "location";
  public static final String LOCATION_URI = "locationUri";
  public static final String NAME = "name";
  public static final String NEW = "new";
  public static final String OUTPUT_FORMAT = "outputFormat";
  public static final String OWNER_NAME = "ownerName";
  public static final String PARAMETERS = "parameters";
  public static final String PARTITIONS = "partitions";
  /**
   * PARTITIONS_KEYS labels a table's partition key columns in TablePartitionData, while PARTITIONS
   * labels the partition key columns in TableData and the partition list in TablePartitionData.
   */
  public static final String PARTITIONS_KEYS = "partitionsKeys";
  public static final String PROPERTIES = "properties";
  public static final String SD = "sd";
  public static final String SERDE_INFO = "serdeInfo";
  public static final String SERIALIZATION_LIB = "serializationLib";
  public static final String STATUS = "status";
  public static final String TABLE_NAME = "tableName";
  public static final String TYPE = "type";
  public static final String VALUES = "values";
  public static final String KEY = "key";
  public static final String VALUE = "value";
}
