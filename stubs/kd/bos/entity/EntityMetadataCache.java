/*
 * Stand-in of the host platform: entity metadata, here no more than the entity's name.
 */
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}
