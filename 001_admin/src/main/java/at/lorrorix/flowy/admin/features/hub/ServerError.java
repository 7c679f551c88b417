/*
 * Error detail naming the hub URL that failed and its parsed reply.
 */
package at.lorrorix.flowy.admin.features.hub;

import at.lorrorix.flowy.core.models.FlowyResponse;

record ServerError(String service, FlowyResponse<Object> response) {
}
