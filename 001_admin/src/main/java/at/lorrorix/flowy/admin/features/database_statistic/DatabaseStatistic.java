/*
 * Database size in use, plus remaining space when a limit is configured.
 */
package at.lorrorix.flowy.admin.features.database_statistic;

record DatabaseStatistic(long usedMemory, Long availableMemory) {
}
