/*
 * Projection of id, name and type, built by a JPQL constructor query.
 */
package at.lorrorix.flowy.admin.features.instance;

import at.lorrorix.flowy.core.instance.enums.InstanceType;

record InstanceLite(long id, String name, InstanceType type) {}
