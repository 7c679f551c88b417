/*
 * Shared constants for the entity feature: the MongoDB document id field name, key names for
 * paging (page and size, skip and limit) and for ordering, plus the priority and execution limits
 * for system entities.
 */
package at.lorrorix.flowy.admin.features.entity.consts;

public final class EntityConst {
  public static final String MONGODB_ID_NAME = "_id";
  public static final String RESOURCES_PAGE_NAME = "page";
  public static final String RESOURCES_SIZE_NAME = "size";
  public static final String RESOURCES_SKIP_NAME = "skip";
  public static final String RESOURCES_LIMIT_NAME = "limit";
  public static final String RESOURCES_DIRECTION_NAME = "orderDirection";
  public static final String RESOURCES_FIELD_NAME = "orderField";
  public static final short SYSTEM_ENTITY_PRIORITY = 96;
  /**
   * 64 is the limit across all instances, while the per-instance limit below is 4.
   */
  public static final int SYSTEM_ENTITY_OVERALL_SIMULTANEOUS_EXECUTIONS = 64;
  public static final int SYSTEM_ENTITY_SIMULTANEOUS_EXECUTIONS_PER_INSTANCE = 4;

  /**
   * The private constructor prevents instantiation of this constants holder.
   */
  private EntityConst() {
  }
}
