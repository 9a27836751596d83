/*
 * Stand-in of the host platform: the type of a data object, known only by its name (an entity
 * name for a bill, an entry name for the rows of an entry).
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
