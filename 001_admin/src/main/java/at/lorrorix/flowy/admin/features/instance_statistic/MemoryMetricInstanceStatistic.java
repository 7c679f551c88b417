/*
 * Total memory, which may be null, plus minimum, maximum and average available memory.
 */
package at.lorrorix.flowy.admin.features.instance_statistic;

record MemoryMetricInstanceStatistic(Long total, long min, long max, long average) {
}
