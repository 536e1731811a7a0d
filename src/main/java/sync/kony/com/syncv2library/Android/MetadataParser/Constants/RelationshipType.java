/*
 * Names the two directions a relationship between objects can take.
 */
package sync.kony.com.syncv2library.Android.MetadataParser.Constants;

public enum RelationshipType {
    OneToMany, ManyToOne
}
