/*
 * Picks the direction of conversion between JSON and CSV for a step.
 */
package at.lorrorix.flowy.core.enums.steps;

public enum CsvAction {
    JSON_TO_CSV,
    CSV_TO_JSON,
}
