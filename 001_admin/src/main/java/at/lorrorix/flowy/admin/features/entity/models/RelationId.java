/*
 * Package-private value pairing a numeric id with a relation type.
 */
package at.lorrorix.flowy.admin.features.entity.models;

import at.lorrorix.flowy.core.entity.enums.RelationType;

record RelationId(long id, RelationType type) {}
