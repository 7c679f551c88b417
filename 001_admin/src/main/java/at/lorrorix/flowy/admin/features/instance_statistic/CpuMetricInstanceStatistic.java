/*
 * Minimum, maximum and rounded average CPU load of one instance.
 */
package at.lorrorix.flowy.admin.features.instance_statistic;

record CpuMetricInstanceStatistic(long min, long max, long average) {
}
