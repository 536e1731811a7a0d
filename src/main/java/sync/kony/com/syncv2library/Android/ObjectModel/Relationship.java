/*
 * An immutable pairing of a source and a target object with the fields that join them. The sets
 * are kept as given and returned without copying, so their insertion order decides which source
 * field matches which target field.
 */
package sync.kony.com.syncv2library.Android.ObjectModel;

import java.util.LinkedHashSet;

import sync.kony.com.syncv2library.Android.MetadataParser.Constants.RelationshipType;

/**
 * A link between two objects; the source and target fields pair up by position.
 */
public class Relationship {
    private final RelationshipType type;
    private final ObjectMetadata sourceObject;
    private final ObjectMetadata targetObject;
    /**
     * LinkedHashSet keeps insertion order, which the positional pairing needs: the first source
     * field pairs with the first target field, and so on.
     */
    private final LinkedHashSet<ObjectAttribute> sourceAttributes;
    private final LinkedHashSet<ObjectAttribute> targetAttributes;

    public Relationship(RelationshipType type, ObjectMetadata sourceObject, ObjectMetadata targetObject,
                        LinkedHashSet<ObjectAttribute> sourceAttributes, LinkedHashSet<ObjectAttribute> targetAttributes) {
        this.type = type;
        this.sourceObject = sourceObject;
        this.targetObject = targetObject;
        this.sourceAttributes = sourceAttributes;
        this.targetAttributes = targetAttributes;
    }

    public final RelationshipType getType() {
        return type;
    }

    public final ObjectMetadata getSourceObject() {
        return sourceObject;
    }

    public final ObjectMetadata getTargetObject() {
        return targetObject;
    }

    public final LinkedHashSet<ObjectAttribute> getSourceAttributes() {
        return sourceAttributes;
    }

    public final LinkedHashSet<ObjectAttribute> getTargetAttributes() {
        return targetAttributes;
    }
}
