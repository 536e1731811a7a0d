/*
 * Holds one object's fields, key field names and relationships, filled through addAttribute.
 * Fields go into one of two insertion-ordered maps by type, so readers see them in the order they
 * were added. The key names list is shared with the PrimaryKey that getPrimaryKey returns, so that
 * key shows every later addition.
 */
package sync.kony.com.syncv2library.Android.ObjectModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The shape of one object of an object service, as the server's metadata gives it. Its fully qualified name
 * (service.object) names its main table.
 */
public class ObjectMetadata {
    private final String name;
    private final String fullyQualifiedName;
    private final Map<String, ObjectAttribute> attributes = new LinkedHashMap<>();
    private final Map<String, ObjectAttribute> binaryAttributes = new LinkedHashMap<>();
    private final List<String> primaryKeyNames = new ArrayList<>();
    /**
     * Declared after primaryKeyNames so the list already exists when it is wrapped; moving this
     * line above would hand PrimaryKey a null.
     */
    private final PrimaryKey primaryKey = new PrimaryKey(primaryKeyNames);
    private final List<Relationship> parentRelationships = new ArrayList<>();
    private final List<Relationship> childRelationships = new ArrayList<>();

    public ObjectMetadata(String serviceName, String name) {
        this.name = name;
        // For service OrgService and object Employee the name is OrgService.Employee.
        this.fullyQualifiedName = serviceName + "." + name;
    }

    public final void addAttribute(ObjectAttribute attribute, boolean isPrimaryKey) {
        if ("binary".equals(attribute.getType())) {
            binaryAttributes.put(attribute.getName(), attribute);
            // Binary fields stop here, so they are never recorded as key fields, even with
            // isPrimaryKey set.
            return;
        }
        attributes.put(attribute.getName(), attribute);
        if (isPrimaryKey) {
            primaryKeyNames.add(attribute.getName());
        }
    }

    public final String getName() {
        return name;
    }

    public final String getFullyQualifiedName() {
        return fullyQualifiedName;
    }

    public final PrimaryKey getPrimaryKey() {
        return primaryKey;
    }

    /**
     * @return the fields stored as columns (binary fields are not among them)
     */
    public final Map<String, ObjectAttribute> getAttributes() {
        return attributes;
    }

    public final Map<String, ObjectAttribute> getBinaryAttributes() {
        return binaryAttributes;
    }

    public final List<Relationship> getParentRelationships() {
        return parentRelationships;
    }

    public final List<Relationship> getChildRelationships() {
        return childRelationships;
    }
}
