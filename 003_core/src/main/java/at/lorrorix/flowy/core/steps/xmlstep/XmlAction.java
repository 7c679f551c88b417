/*
 * Selects the direction of conversion between JSON and XML.
 */
package at.lorrorix.flowy.core.steps.xmlstep;

public enum XmlAction {
	JSON_TO_XML,
	XML_TO_JSON,
}
