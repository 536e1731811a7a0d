/*
 * Provides the shared base for the ORM operations on offline sync objects: reading rows by primary
 * key or by criteria, validating options and record data, checking foreign keys against parent
 * tables, and building insert statements for the original and history tables. Callers first
 * validate with areOptionsValid, areChangeTrackingOptionsValid, isRecordDataValid and
 * isReferentialIntegrityValid. They then resolve a criteria kind with setCriteriaInOptions before
 * fetching rows with getRecordsByCriteria or getExistingRecordsFromMainTable. Subclasses implement
 * perform and performDBOperation. Database failures reach callers as OfflineObjectsException with
 * a numeric code, 2000 for database-layer errors and 23xx for ORM input or rule errors.
 */
package sync.kony.com.syncv2library.Android.ORMManager;

import com.wellato.sdkcommons.Database.KNYPreparedStatement;
import com.wellato.sdkcommons.Database.KNYSelectPreparedStatement;
import com.wellato.sdkcommons.Database.QueryBuilder.KNYBasePreparedStatementBuilder;
import com.wellato.sdkcommons.Database.QueryBuilder.KNYPreparedStatementBuilderFactory;
import com.wellato.sdkcommons.Database.QueryBuilder.KNYPreparedStatementBuilderType;
import com.wellato.sdkcommons.Exceptions.KNYDatabaseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import sync.kony.com.syncv2library.Android.Constants.SDKObjectRecordAction;
import sync.kony.com.syncv2library.Android.Constants.TableType;
import sync.kony.com.syncv2library.Android.Database.KSSyncDatabaseHelper;
import sync.kony.com.syncv2library.Android.Database.QueryBuilder.CRUDConstants;
import sync.kony.com.syncv2library.Android.Exceptions.OfflineObjectsException;
import sync.kony.com.syncv2library.Android.GenericObject.KSSDKObjectService;
import sync.kony.com.syncv2library.Android.GenericObject.KSSyncMetaInfo;
import sync.kony.com.syncv2library.Android.GenericObject.SDKObject;
import sync.kony.com.syncv2library.Android.GenericObject.SDKObjectRecord;
import sync.kony.com.syncv2library.Android.Logger.SyncLogger;
import sync.kony.com.syncv2library.Android.MetadataParser.Constants.RelationshipType;
import sync.kony.com.syncv2library.Android.MetadataParser.KSQueryGenerator;
import sync.kony.com.syncv2library.Android.ObjectModel.ObjectAttribute;
import sync.kony.com.syncv2library.Android.ObjectModel.ObjectMetadata;
import sync.kony.com.syncv2library.Android.ObjectModel.Relationship;
import sync.kony.com.syncv2library.Android.Utils.CommonUtils;
import sync.kony.com.syncv2library.Android.Utils.MarkForUploadUtils;
import sync.kony.com.syncv2library.Android.Utils.OptionsHelper;
import sync.kony.com.syncv2library.Android.Utils.ValidationUtils;

/**
 * Holds no state besides its log tag, so every helper works only on the records, metadata and
 * options map passed in. Concrete managers supply perform and performDBOperation and call these
 * package-level helpers.
 */
public abstract class KSBaseORMManager {
	/**
	 * Prefix for every log tag; each method appends its own name, e.g. TAG + " : getRecordByPK".
	 */
	private final String TAG = KSBaseORMManager.class.getName();

	/**
	 *
	 * @param primaryKeyAttributes
	 * @param objectMetadata
	 * @return record matching the primary keys, or an empty map
	 */
	HashMap<String, Object> getRecordByPK(Map<String, Object> primaryKeyAttributes, ObjectMetadata objectMetadata,
			String tableName) throws OfflineObjectsException {
		// Scoped log tag so trace, info and error lines from this lookup can be told apart from
		// the other helpers.
		final String LOG_TAG = TAG + " : getRecordByPK";
		SyncLogger.getSharedInstance().logTrace(LOG_TAG, "Start");

		// Converts the primary key map into the ordered key/value list that addWhereConditionMap
		// takes, using objectMetadata; the same list is logged if the read fails.
		ArrayList recordColumnsAsKeyValuePairs = CommonUtils
				.convertToOrderedKeyValuePairs(primaryKeyAttributes, objectMetadata);

		try {
			// A read-type builder for the given table; the caller picks the table, e.g. the main
			// table name or the name with the _ORIGINAL suffix from
			// buildPreparedStatementForOriginalTable.
			KNYBasePreparedStatementBuilder preparedStatementForTableNameBuilder = KNYPreparedStatementBuilderFactory
					.getPreparedStatementForTableName(tableName,
							KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeRead);
			preparedStatementForTableNameBuilder.addWhereConditionMap(recordColumnsAsKeyValuePairs);

			List<HashMap<String, Object>> resultRecord = KSSyncDatabaseHelper
					.executeSelectPreparedStatement((KNYSelectPreparedStatement) preparedStatementForTableNameBuilder.build());

			// No match is not an error: an empty map is returned so callers can test size()
			// instead of null, as buildPreparedStatementForOriginalTable does.
			if (resultRecord == null || resultRecord.isEmpty() == true) {
				SyncLogger.getSharedInstance().logInfo(LOG_TAG,
						"No records present for the primaryKeys: " + CommonUtils.getKeyNamesFromKeyValueMap(primaryKeyAttributes));
				SyncLogger.getSharedInstance().logDebug(LOG_TAG, " with values: " + primaryKeyAttributes);
				return new HashMap<>(0);
			} else {
				// Only the first row is returned; if the key columns matched several rows, the
				// rest are dropped.
				return resultRecord.iterator().next();
			}
		} catch (KNYDatabaseException e) {
			// Logs the ordered key list, while the values go only to debug level on the next line.
			SyncLogger.getSharedInstance().logError(LOG_TAG, "Error in reading record in table " + tableName + " for primaryKeys : "
					+ recordColumnsAsKeyValuePairs);
			SyncLogger.getSharedInstance().logDebug(TAG + ": getRecordByPK", " with values: " + primaryKeyAttributes);
			// Database errors are rewrapped with code 2000 and the original domain, with the cause
			// kept for the stack trace.
			throw new OfflineObjectsException(2000, e.getDomain(),
					String.format("%s: %s", "An error occurred in the database layer", e.getMessage()), e);
		}
	}

	/**
	 *
	 * @param criteria
	 * @param objectMetadata
	 * @return records
	 */
	@SuppressWarnings("unchecked")
	List<HashMap<String, Object>> getRecordsByCriteria(Map<String, Object> criteria, ObjectMetadata objectMetadata, String tableName)
			throws OfflineObjectsException {
		// Returns whatever rows the chosen criteria select, which may be null or empty; unlike
		// getExistingRecordsFromMainTable, an empty result only logs and does not throw.
		final String LOG_TAG = TAG + " : getRecordsByCriteria";
		SyncLogger.getSharedInstance().logTrace(LOG_TAG, "Start");
		List<HashMap<String, Object>> resultRecords;
		KNYSelectPreparedStatement selectPreparedStatement;

		try {
			KNYBasePreparedStatementBuilder preparedStatementForTableNameBuilder = KNYPreparedStatementBuilderFactory
					.getPreparedStatementForTableName(tableName,
							KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeRead);

			// Requires options to hold a CRUDConstants.Criteria under "criteria", normally set by
			// setCriteriaInOptions; a missing entry makes the switch throw NullPointerException.
			switch ((CRUDConstants.Criteria) criteria.get("criteria")) {
			case PRIMARY_KEYS:
				// PRIMARY_KEYS reads the map under "primaryKeys" and turns it into AND-ed equality
				// conditions through the same ordered-pair conversion that getRecordByPK uses.
				Map<String, Object> primaryKeyCriteria = (Map<String, Object>) criteria.get("primaryKeys");
				ArrayList primaryKeysAsKeyValuePairs = CommonUtils
						.convertToOrderedKeyValuePairs(primaryKeyCriteria, objectMetadata);
				preparedStatementForTableNameBuilder.addWhereConditionMap(primaryKeysAsKeyValuePairs);
				selectPreparedStatement = (KNYSelectPreparedStatement) preparedStatementForTableNameBuilder.build();
				break;
			case WHERE_CONDITION_AS_A_MAP:
				// WHERE_CONDITION_AS_A_MAP works like PRIMARY_KEYS but takes its column/value
				// pairs from "whereCondition", checked earlier by isWhereConditionValid.
				Map<String, Object> whereConditionMap = (Map<String, Object>) criteria.get("whereCondition");
				ArrayList whereConditionMapAsKeyValuePairs = CommonUtils
						.convertToOrderedKeyValuePairs(whereConditionMap, objectMetadata);
				preparedStatementForTableNameBuilder.addWhereConditionMap(whereConditionMapAsKeyValuePairs);
				selectPreparedStatement = (KNYSelectPreparedStatement) preparedStatementForTableNameBuilder.build();
				break;
			case WHERE_CONDITION_AS_A_STRING:
				// The raw string is passed to the builder unchanged; the null check keeps a
				// missing value as null instead of letting String.valueOf turn it into the text
				// "null".
				Object whereConditionString = criteria.get("whereConditionAsAString");
				selectPreparedStatement = (KNYSelectPreparedStatement) preparedStatementForTableNameBuilder
						.addWhereConditionAsAString(whereConditionString != null ? String.valueOf(whereConditionString) : null).build();
				break;
			case NONE:
				// NONE builds a select with no WHERE clause, so every row of the table is
				// returned.
				selectPreparedStatement = (KNYSelectPreparedStatement) preparedStatementForTableNameBuilder.build();
				break;
			default:
				selectPreparedStatement = null;
				break;
			}

			// Runs the statement chosen by the switch; the returned list is given back to the
			// caller as is.
			resultRecords = KSSyncDatabaseHelper.executeSelectPreparedStatement(selectPreparedStatement);

			if (resultRecords == null || resultRecords.isEmpty() == true) {
				// An empty table or no match is logged at info level only; callers that need a row
				// must check the result themselves.
				SyncLogger.getSharedInstance().logInfo(LOG_TAG, "No records present in the table " + tableName);
			}
		} catch (KNYDatabaseException e) {
			SyncLogger.getSharedInstance().logError(LOG_TAG, "Error in reading record(s) from table " + tableName + " with the given criteria");
			// Same wrapping as getRecordByPK: code 2000 with the database domain and the cause
			// attached.
			throw new OfflineObjectsException(2000, e.getDomain(),
					String.format("%s: %s", "An error occurred in the database layer", e.getMessage()), e);
		}
		return resultRecords;
	}

	/**
	 * @param options
	 */
	void setCriteriaInOptions(Map<String, Object> options) {
		// Writes the criteria kind into the caller's options map, so it must run before
		// getRecordsByCriteria reads "criteria".
		final String LOG_TAG = TAG + " : setCriteriaInOptions";

		// Precedence is primaryKeys, then whereCondition, then whereConditionAsAString, else NONE;
		// containsKey is used, so a key present with a null value still wins, e.g. {primaryKeys:
		// null, whereCondition: {...}} chooses PRIMARY_KEYS.
		if (options.containsKey("primaryKeys")) {
			options.put("criteria", CRUDConstants.Criteria.PRIMARY_KEYS);
			SyncLogger.getSharedInstance().logDebug(LOG_TAG,
					"Considering CRUD_OPTION_PRIMARY_KEYS as criteria to update. Ignoring the whereCondition and whereConditionAsAString (if provided any).");
		} else if (options.containsKey("whereCondition")) {
			options.put("criteria", CRUDConstants.Criteria.WHERE_CONDITION_AS_A_MAP);
			SyncLogger.getSharedInstance().logDebug(LOG_TAG,
					"Considering CRUD_OPTION_WHERE_CONDITION as criteria to update. Ignoring the whereConditionAsAString (if provided any).");
		} else if (options.containsKey("whereConditionAsAString")) {
			options.put("criteria", CRUDConstants.Criteria.WHERE_CONDITION_AS_A_STRING);
			SyncLogger.getSharedInstance().logDebug(LOG_TAG,
					"Considering CRUD_OPTION_WHERE_CONDITION_AS_A_STRING as criteria to update.");
		} else {
			// With none of the three keys present the criteria is NONE, which later selects every
			// row of the table.
			options.put("criteria",
					CRUDConstants.Criteria.NONE);
			SyncLogger.getSharedInstance().logDebug(LOG_TAG, "No criteria provided to update record(s).");
		}
	}

	/**
	 * Fetches the rows the resolved criteria select from the object's main table, named by its
	 * fully qualified name; unlike getRecordsByCriteria it treats no match as an error.
	 */
	List<HashMap<String, Object>> getExistingRecordsFromMainTable(SDKObjectRecord objectRecord, Map<String, Object> options)
			throws OfflineObjectsException {
		ObjectMetadata objectMetadata = objectRecord.getParentObject().getMetadata();
		List<HashMap<String, Object>> resultList;
		resultList = getRecordsByCriteria(options, objectMetadata, objectMetadata.getFullyQualifiedName());

		// Null or empty result raises 2301, so a successful return always holds at least one row.
		if (resultList == null || resultList.isEmpty()) {
			SyncLogger.getSharedInstance().logError(TAG + " : isSDKRecordValid",
					"There is no record in the database with the given criteria.");
			throw new OfflineObjectsException(2301,
					"OfflineObjectsError",
					String.format("%s: %s", "No record found in the database for given columns values or where condition",
							"There is no record in the database with the given criteria."));
		}

		return resultList;
	}

	/**
	 * @param objectMetadata
	 * @param existingRecordMap
	 * @return Map of primaryKeyAttributes and values
	 */
	HashMap<String, Object> getPrimaryKeyValuesFromDBRecord(ObjectMetadata objectMetadata, HashMap<String, Object> existingRecordMap) {
		// Copies only the primary key columns out of a fetched row, in the order the metadata
		// lists them.
		final String LOG_TAG = TAG + " : getPrimaryKeyValuesFromDBRecord";
		SyncLogger.getSharedInstance().logTrace(LOG_TAG, "Start.");

		HashMap<String, Object> primaryKeyMap;
		List<String> primaryKeyNames;
		primaryKeyNames = objectMetadata.getPrimaryKey().getPrimaryKeyNamesList();
		primaryKeyMap = new HashMap<>();

		// A key column missing from the row is still added with a null value, so the result always
		// has one entry per primary key name.
		for (String primaryKeyName : primaryKeyNames) {
			primaryKeyMap.put(primaryKeyName, existingRecordMap.get(primaryKeyName));
		}

		return primaryKeyMap;
	}

	/**
	 * @param options
	 * @return boolean
	 */
	@SuppressWarnings("unchecked")
	boolean areOptionsValid(Map<String, Object> options) throws OfflineObjectsException {
		// Returns true or throws; the where-condition checks run first, so a bad whereCondition is
		// reported even when primaryKeys are also supplied.
		final String LOG_TAG = TAG + " : areOptionsValid";

		// isWhereConditionValid either throws or returns true, so this branch only adds a log
		// line.
		if (isWhereConditionValid(options)) {
			SyncLogger.getSharedInstance().logInfo(LOG_TAG, "WhereCondition validation is successful");
		}

		// An empty primaryKeys map fails with 2305, while an absent or null one only logs a
		// warning, because the criteria may come from a where condition instead.
		Map<String, Object> primaryKeys = (Map<String, Object>) options.get("primaryKeys");
		if (primaryKeys != null) {
			if (primaryKeys.size() == 0) {
				SyncLogger.getSharedInstance().logError(LOG_TAG, "Primary keys supplied through options are empty.");
				throw new OfflineObjectsException(2305,
						"OfflineObjectsError",
						"Primary key values cannot be null or empty");
			}

			// The keys themselves are checked by OptionsHelper.arePrimaryKeysValid; any rejection
			// must surface from that call, since the result here only controls logging.
			if (OptionsHelper.arePrimaryKeysValid(options)) {
				SyncLogger.getSharedInstance().logInfo(LOG_TAG, "PrimaryKeys validation is successful");
			}
		} else {
			SyncLogger.getSharedInstance().logWarning(LOG_TAG, "Primary keys supplied through options are null.");
		}

		return true;
	}

	/**
	 * Checks each key of the record data against the object's attributes: unknown names give 2310,
	 * null for a non-nullable attribute gives 2308, and other values go to
	 * OptionsHelper.isValidAttribute. Returns true otherwise.
	 */
	boolean isRecordDataValid(SDKObjectRecord objectRecord) throws OfflineObjectsException {
		final String LOG_TAG = TAG + " : isRecordDataValid";
		SyncLogger.getSharedInstance().logTrace(LOG_TAG, "Start");

		HashMap<String, Object> objectRecordData = objectRecord.getData();
		ObjectMetadata metadata = objectRecord.getParentObject().getMetadata();

		// Only keys present in the record are checked, so a mandatory attribute that is simply
		// absent passes here; only an explicit null is rejected.
		for (String key : objectRecordData.keySet()) {
			ObjectAttribute attribute = metadata.getAttributes().get(key);
			if (attribute == null) {
				String errorMessage = "There is no attribute with " + key;
				SyncLogger.getSharedInstance().logError(LOG_TAG, errorMessage);
				String errorInfo = String.format("%s: %s", "Invalid field or property found in the ORM input", key);
				throw new OfflineObjectsException(2310,
						"OfflineObjectsError", errorInfo);
			}

			// The value is read through objectForKey rather than from the data map fetched above.
			Object value = objectRecord.objectForKey(key);
			if (value == null) {
				if (!attribute.isNullable()) {
					String errorMessage = "Mandatory field Value cannot be null for field " + attribute.getName();
					SyncLogger.getSharedInstance().logError(LOG_TAG, errorMessage);
					String errorInfo = String.format("%s: %s", "Mandatory field or property missing in the ORM input", attribute.getName());
					throw new OfflineObjectsException(2308,
							"OfflineObjectsError", errorInfo);
				}
			} else {
				OptionsHelper.isValidAttribute(attribute, value);
			}
		}

		return true;
	}

	/*
	 * Check whether referential integrity is valid for the given object record
	 */
	boolean isReferentialIntegrityValid(SDKObjectRecord objectRecord, SDKObjectRecord existingRecord)
			throws OfflineObjectsException {
		// For each parent relationship of the record's object, checks that the foreign key values
		// in the record match an existing row in the parent's main table; throws 2302 on the first
		// relationship with no match and returns true otherwise.
		final String LOG_TAG = TAG + " : isReferentialIntegrityValid";
		SyncLogger.getSharedInstance().logTrace(LOG_TAG, "Start");

		ObjectMetadata metadata = objectRecord.getParentObject().getMetadata();

		SyncLogger.getSharedInstance().logDebug(TAG + " : isReferentialIntegrityValid",
				"Validating SDK object record " + objectRecord.getData());

		List<Relationship> parentRelationships;
		ObjectMetadata targetObject;
		LinkedHashSet<ObjectAttribute> targetAttributes = null;
		LinkedHashSet<ObjectAttribute> sourceAttributes = null;

		parentRelationships = metadata.getParentRelationships();
		SyncLogger.getSharedInstance().logDebug(TAG + " : isReferentialIntegrityValid",
				"parent relationships count " + parentRelationships.size());

		// Indexed walk over the parent relationships; the attribute sets chosen in one pass are
		// kept in the outer variables for the next.
		for (int i = 0; i < parentRelationships.size(); i++) {
			Relationship relationship = parentRelationships.get(i);

			// The sets are arranged so that targetAttributes are this record's foreign key columns
			// and sourceAttributes the parent's columns. In OneToMany the parent is the
			// relationship source; in ManyToOne it is the target, so the two sets are swapped.
			if (relationship.getType() == RelationshipType.OneToMany) {
				targetObject = relationship.getSourceObject();
				sourceAttributes = relationship.getSourceAttributes();
				targetAttributes = relationship.getTargetAttributes();
			} else if (relationship.getType() == RelationshipType.ManyToOne) {
				targetObject = relationship.getTargetObject();
				sourceAttributes = relationship.getTargetAttributes();
				targetAttributes = relationship.getSourceAttributes();
			} else {
				targetObject = null;
			}

			// When all foreign key columns are nullable and null in the record, there is no parent
			// to look up and the relationship is skipped with a warning.
			if (ValidationUtils.areAllForeignKeySourceObjectAttributeTypesNullableAndValuesNull(targetAttributes, objectRecord)) {
				SyncLogger.getSharedInstance().logWarning(LOG_TAG, "all sourceObjectAttributes " + targetAttributes
						+ " are nullable and their respective attribute values are null in the record " + objectRecord.getData());
			} else {
				SDKObjectRecord recordToCheck;

				// For updates and partial updates the parent lookup is done only when the foreign
				// key values actually change; creates and other actions always check.
				if (objectRecord.getAction() == SDKObjectRecordAction.update
						|| objectRecord.getAction() == SDKObjectRecordAction.partialupdate) {

					// Check for the foreign key values are updated
					if (areForeignKeyValuesUpdated(objectRecord, targetAttributes)) {
						// check whether referential integrity is valid after the
						// update, considering the foreign key attributes present
						// in the existing record
						if (!areAllForeignKeyValuesSentForUpdate(objectRecord, targetAttributes)) {
							// Get only those foreign key values that are not
							// included in the SDKObjectRecord and add these
							// foreign key values to the SDKObjectRecord
							recordToCheck = addForeignKeysToSDKRecord(objectRecord, existingRecord);
						} else {
							recordToCheck = objectRecord;
						}
					} else {
						continue;
					}
				} else {
					recordToCheck = objectRecord;
				}
				
				// The lookup maps the record's targetAttributes values onto the parent's
				// sourceAttributes names and queries the parent's main table.
				List<HashMap<String, Object>> fetchedRecords = getRelatedRecordsForGivenRecord(recordToCheck, targetObject, sourceAttributes,
						targetAttributes);

				if (fetchedRecords.size() == 0) {
					// The error names each parent column with the value looked up, e.g. "id = 5,
					// code = X", built by getRelationshipTargetObjectAttributesKeyValuesAsString.
					String valueList = getRelationshipTargetObjectAttributesKeyValuesAsString(recordToCheck, sourceAttributes, targetAttributes);
					String errorMessage = "There are no records in parent table " + targetObject.getFullyQualifiedName() + " with key value(s) "
							+ valueList;
					SyncLogger.getSharedInstance().logError(LOG_TAG, errorMessage);
					throw new OfflineObjectsException(2302,
							"OfflineObjectsError",
							String.format("%s: %s", "Foreign key constraint violation error", errorMessage));
				}
			}

		}
		SyncLogger.getSharedInstance().logDebug(TAG + ": isReferentialIntegrityValid",
				"Is referential intigrity valid for object record " + objectRecord.getData() + " is true");
		return true;
	}

	/**
	 * @param options
	 * @return boolean
	 */
	@SuppressWarnings("unchecked")
	boolean isWhereConditionValid(Map<String, Object> options) throws OfflineObjectsException {
		// Validates the where-condition options before any query runs, throwing 2304 for a
		// malformed option, 2310 for an unknown column and 2308 for a null in a non-nullable
		// column. Returns true if nothing throws.
		final String LOG_TAG = TAG + " : isWhereConditionValid";
		SyncLogger.getSharedInstance().logTrace(LOG_TAG, "Start");

		// The check applies only when the key is present; a present key with a null value fails,
		// unlike an absent key, which skips the whole block.
		if (options.containsKey("whereCondition")) {
			Object whereConditionObject = options.get("whereCondition");
			if (whereConditionObject == null) {
				SyncLogger.getSharedInstance().logError(TAG + ": isValidWhereCondition", "whereCondition is passed as null");
				String errorInfo = String.format("%s: %s", "Supplied options are invalid, common causes are incorrect property name or value or data types",
						"whereCondition is passed as null");
				throw new OfflineObjectsException(2304,
						"OfflineObjectsError", errorInfo);
			} else if (!(whereConditionObject instanceof Map)) {
				SyncLogger.getSharedInstance().logError(TAG + ": isWhereConditionValid", "whereCondition should be of type map");
				String errorInfo = String.format("%s: %s", "Supplied options are invalid, common causes are incorrect property name or value or data types",
						"whereCondition should be of type map");
				throw new OfflineObjectsException(2304,
						"OfflineObjectsError", errorInfo);
			}

			SyncLogger.getSharedInstance().logDebug(TAG + ": isWhereConditionValid", "Validating Where Condition " + whereConditionObject);
			Map<String, Object> whereCondition = (Map<String, Object>) whereConditionObject;
			// Column names can only be checked against the ObjectMetadata the caller places under
			// "metadata" in the same options map.
			ObjectMetadata metadata = (ObjectMetadata) options.get("metadata");
			// Metadata is demanded only for a non-empty map, so an empty whereCondition with no
			// metadata passes because the loop below has nothing to visit.
			if (whereCondition.size() > 0) {
				if (metadata == null) {
					SyncLogger.getSharedInstance().logError(TAG + ": isWhereConditionValid", "metadata is null");
					String errorInfo = String.format("%s: %s", "Supplied options are invalid, common causes are incorrect property name or value or data types", "metadata is null");
					throw new OfflineObjectsException(2304,
							"OfflineObjectsError", errorInfo);
				}

			}

			// Each entry gets the same rules as isRecordDataValid applies to record data: the
			// column must exist, null needs a nullable attribute, and other values go to
			// OptionsHelper.isValidAttribute.
			for (Map.Entry<String, Object> whereConditionEntry : whereCondition.entrySet()) {
				Map<String, ObjectAttribute> attributes = metadata.getAttributes();
				ObjectAttribute attribute = attributes.get(whereConditionEntry.getKey());
				if (attribute == null) {
					String errorMessage = "" + whereConditionEntry.getKey() + " is invalid field";
					SyncLogger.getSharedInstance().logError(TAG + ": isWhereConditionValid", errorMessage);
					String errorInfo = String.format("%s: %s", "Invalid field or property found in the ORM input", whereConditionEntry.getKey());
					throw new OfflineObjectsException(2310,
							"OfflineObjectsError", errorInfo);
				}

				Object whereConditionValue = whereConditionEntry.getValue();
				if (whereConditionValue == null) {
					if (!attribute.isNullable()) {
						String errorMessage = "Mandatory field Value cannot be null for field " + attribute.getName();
						SyncLogger.getSharedInstance().logError(LOG_TAG, errorMessage);
						String info = String.format("%s: %s", "Mandatory field or property missing in the ORM input", attribute.getName());
						throw new OfflineObjectsException(2308,
								"OfflineObjectsError", info);
					}
				} else {
					OptionsHelper.isValidAttribute(attribute, whereConditionEntry.getValue());
				}
			}
		}
		// The string form is only type-checked; its content is passed as is to
		// addWhereConditionAsAString in getRecordsByCriteria. A null value also fails instanceof
		// and gives 2304.
		if (options.containsKey("whereConditionAsAString")) {
			Object whereConditionAsStringObject = options.get("whereConditionAsAString");

			if (!(whereConditionAsStringObject instanceof String)) {
				SyncLogger.getSharedInstance().logError(TAG + ": isWhereConditionValid",
						"Value sent for WhereConditionAsAString is not an instance of String.");
				String errorInfo = String.format("%s: %s", "Supplied options are invalid, common causes are incorrect property name or value or data types",
						"Value sent for WhereConditionAsAString is not an instance of String.");
				throw new OfflineObjectsException(2304,
						"OfflineObjectsError", errorInfo);
			}
		}
		return true;
	}

	/**
	 * @param options
	 * @return boolean
	 */
	boolean areChangeTrackingOptionsValid(Map<String, Object> options) throws OfflineObjectsException {
		// A null options map is accepted and returns true; otherwise conflicting flags fail first,
		// then each flag is checked as a Boolean option.
		if (options != null) {
			// Validates the mutually exclusive options among changetype
			// tracking options
			areMutuallyExclusive(options);

			// isValidBoolTypeOption decides on the "trackChanges" entry; its result here only
			// controls the info log.
			if (OptionsHelper.isValidBoolTypeOption(options, "trackChanges")) {
				SyncLogger.getSharedInstance().logInfo(TAG + "areChangeTrackingOptionsValid",
						"The flag trackChanges is set for the record.");
			}

			if (OptionsHelper.isValidBoolTypeOption(options, "trackIntermediateUpdates")) {
				SyncLogger.getSharedInstance().logInfo(TAG + "areChangeTrackingOptionsValid",
						"The flag trackIntermediateUpdates is set for the record.");
			}

			if (OptionsHelper.isValidBoolTypeOption(options, "markForUpload")) {
				SyncLogger.getSharedInstance().logInfo(TAG + "areChangeTrackingOptionsValid",
						"The flag markForUpload is set for the record.");
			}
		}

		return true;
	}

	/**
	 * trackChanges cannot be combined with trackIntermediateUpdates or markForUpload;
	 * trackIntermediateUpdates with markForUpload is not checked, since both tests run only under
	 * trackChanges.
	 */
	private void areMutuallyExclusive(Map<String, Object> options) throws OfflineObjectsException {
		String errorMessage = "";
		boolean areValidOptions = true;

		// Both conflicts are collected before throwing, so options holding all three keys give one
		// 2313 error with both messages joined.
		if (options.containsKey("trackChanges")) {
			// Check if both trackChanges and trackIntermediateUpdates options
			// present
			if (options.containsKey("trackIntermediateUpdates")) {
				errorMessage = "Provide either \"trackChanges\" or \"trackIntermediateChanges\" in options. ";
				SyncLogger.getSharedInstance().logError(TAG + ": areMutuallyExclusive", errorMessage);
				areValidOptions = false;
			}

			// Check if both trackChanges and markForUpload options present
			if (options.containsKey("markForUpload")) {
				errorMessage = errorMessage + "Provide either \"trackChanges\" or \"markForUpload\" in options.";
				SyncLogger.getSharedInstance().logError(TAG + ": areMutuallyExclusive", errorMessage);
				areValidOptions = false;
			}

			if (!areValidOptions) {
				String info = String.format("%s: %s", "Supplied options cannot be used together, they are mutually exclusive", errorMessage);
				throw new OfflineObjectsException(2313,
						"OfflineObjectsError", info);
			}
		}
	}

	@SuppressWarnings("unchecked")
	SDKObjectRecord createSDKRecordFromDataMaps(List<Map<String, Object>> listOfDataMaps, SDKObject parentObject) throws OfflineObjectsException {
		final String LOG_TAG = TAG + " : createSDKRecordFromDataMaps";
		SyncLogger.getSharedInstance().logTrace(LOG_TAG, "Start");

		SDKObjectRecord createdRecord;
		// A null or empty list gives 2300 instead of an empty record.
		if (listOfDataMaps != null && listOfDataMaps.size() > 0) {
			HashMap<String, Object> recordData = new HashMap<>(32);
			int sizeOfList = listOfDataMaps.size();
			for (int i = 0; i < sizeOfList; i++) {
				Object record = listOfDataMaps.get(i);

				// Only HashMap elements are merged; a null element or any other Map type aborts
				// the whole build with 2300.
				if (record instanceof HashMap<?, ?>) {
					recordData.putAll((HashMap<String, Object>) record);
				} else {
					SyncLogger.getSharedInstance().logError(TAG + " : createRecordFromDataMaps", "List contains null or datatype other than Hashmap");
					String errorInfo = String.format("%s: %s", "An error occurred in the ORM operation",
							"List contains datatype null or other than Hashmap");
					throw new OfflineObjectsException(2300,
							"OfflineObjectsError", errorInfo);
				}
			}

			createdRecord = new SDKObjectRecord(recordData, parentObject);
		} else {
			SyncLogger.getSharedInstance().logError(TAG + " : createRecordFromDataMaps", "List sent for building SDKRecord invalid!");
			String errorInfo = String.format("%s: %s", "An error occurred in the ORM operation",
					"List sent for building SDKRecord invalid!");
			throw new OfflineObjectsException(2300,
					"OfflineObjectsError", errorInfo);
		}
		return createdRecord;
	}

	@SuppressWarnings("unchecked")
	KNYPreparedStatement buildPreparedStatementForOriginalTable(SDKObjectRecord objectRecord, Map<String, Object> options)
			throws OfflineObjectsException {
		// Returns an insert for the object's _ORIGINAL table, or null when that table already has
		// a row for the primary keys, so callers must handle a null statement.
		final String LOG_TAG = TAG + " : buildPreparedStatementForOriginalTable";
		SyncLogger.getSharedInstance().logTrace(LOG_TAG, "Start");

		HashMap<String, Object> dbRecord;
		ObjectMetadata objectMetadata = objectRecord.getParentObject().getMetadata();
		String originalTableName = objectMetadata.getFullyQualifiedName() + "_ORIGINAL";

		// Looks up by the "primaryKeys" option, not by key values in the record data, so options
		// must carry them.
		dbRecord = getRecordByPK((Map<String, Object>) options.get("primaryKeys"), objectMetadata, originalTableName);
		// The _ORIGINAL row is written only once per primary key; later calls leave the stored row
		// as it is.
		if (dbRecord != null && dbRecord.size() > 0) {
			SyncLogger.getSharedInstance().logDebug(LOG_TAG, "Record already present in original table.");
			return null;
		} else {
			SyncLogger.getSharedInstance().logDebug(LOG_TAG, "Record not present in original table, creating insert prepared statement.");
			return getInsertPreparedStatement(objectRecord, originalTableName);
		}
	}

	KNYPreparedStatement buildPreparedStatementForHistoryTable(SDKObjectRecord objectRecord, Map<String, Object> options)
			throws OfflineObjectsException {
		// Builds an insert of the record data into the object's _HISTORY table, one row per call
		// with no existence check, unlike the original-table variant.
		final String LOG_TAG = TAG + " : buildPreparedStatementForHistoryTable";
		SyncLogger.getSharedInstance().logTrace(LOG_TAG, "Start");

		ObjectMetadata objectMetadata = objectRecord.getParentObject().getMetadata();
		String historyTableName = objectMetadata.getFullyQualifiedName() + "_HISTORY";

		// Remove the blob id columns of the binary attributes before inserting into the history table.
		Map<String, ObjectAttribute> binaryAttributes;
		binaryAttributes = objectMetadata.getBinaryAttributes();
		// For each binary attribute, e.g. photo, the key konyBlobId_photo is dropped from the
		// record data before the insert is built from that data.
		for (String binaryAttributeName : binaryAttributes.keySet()) {
			objectRecord.getData().remove("konyBlobId_" + binaryAttributeName);
		}

		return getInsertPreparedStatement(objectRecord, historyTableName);
	}

	/**
	 * Builds, without running, a create-type statement whose column/value pairs come from the
	 * record data ordered by the object's metadata.
	 */
	KNYPreparedStatement getInsertPreparedStatement(SDKObjectRecord objectRecord, String tableName) throws OfflineObjectsException {
		try {
			final String LOG_TAG = TAG + " : getInsertPreparedStatement";
			SyncLogger.getSharedInstance().logTrace(LOG_TAG, "Start");

			ObjectMetadata objectMetadata = objectRecord.getParentObject().getMetadata();
			ArrayList recordAttributesAsKeyValuePairs = CommonUtils
					.convertToOrderedKeyValuePairs(objectRecord.getData(), objectMetadata);

			KNYBasePreparedStatementBuilder insertPreparedStatementForTableNameBuilder = KNYPreparedStatementBuilderFactory
					.getPreparedStatementForTableName(tableName,
							KNYPreparedStatementBuilderType.KSPreparedStatementBuilderTypeCreate);
			insertPreparedStatementForTableNameBuilder.addInsertValuesMap(recordAttributesAsKeyValuePairs);
			return insertPreparedStatementForTableNameBuilder.build();
		} catch (KNYDatabaseException e) {
			// Unlike the read helpers, the database error code is kept instead of mapped to 2000.
			throw new OfflineObjectsException(e.getErrorCode(), e.getDomain(), e.getMessage(), e);
		}
	}

	/**
	 * Adds the common metadata information konysyncchangetype, replaysequencenumber and uploadsessionno
	 *
	 * @param sdkObjectRecord
	 * @param options
	 * @return Map
	 */
	HashMap<String, Object> getCommonMetaInfo(SDKObjectRecord sdkObjectRecord, Map<String, Object> options) throws OfflineObjectsException {
		// Collects the three bookkeeping values that go with a change: the action code of the
		// record, the replay sequence number and the upload session number of the object service.
		final String LOG_TAG = TAG + " : getCommonMetaInfo";
		SyncLogger.getSharedInstance().logTrace(LOG_TAG, "Start");

		HashMap<String, Object> commonMetaInfoAsKeyValue = new HashMap<>(8);
		commonMetaInfoAsKeyValue.put("konysyncchangetype", sdkObjectRecord.getAction().getActionCode());

		// The sync meta info is looked up by the record's object service name, so both sequence
		// values come from that service.
		KSSyncMetaInfo syncMetaInfo = KSSDKObjectService.getInstanceByName(sdkObjectRecord.getParentObject().getObjectServiceName()).getMetaInfo();
		commonMetaInfoAsKeyValue.put("replaysequencenumber", getReplaySequenceNumber(syncMetaInfo, sdkObjectRecord, options));
		commonMetaInfoAsKeyValue.put("uploadsessionno", syncMetaInfo.getUploadSyncVersionNumber());

		return commonMetaInfoAsKeyValue;
	}

	/**
	 * Returns the replay sequence number to store with a change: usually the service counter, but
	 * in some cases the number of an existing history row is reused.
	 */
	int getReplaySequenceNumber(KSSyncMetaInfo syncMetaInfo, SDKObjectRecord sdkObjectRecord, Map<String, Object> options)
			throws OfflineObjectsException {
		// Option defaults: trackIntermediateUpdates is true and syncLatestObjectSnapshot false
		// when absent.
		boolean trackIntermediateUpdates = OptionsHelper.getOptionValueOrDefaultForGivenKey(options,
				"trackIntermediateUpdates", true);

		boolean syncLatestSnapshot = OptionsHelper.getOptionValueOrDefaultForGivenKey(options,
				"syncLatestObjectSnapshot", false);

		// History is consulted only when options carry primary keys and either tracking is off or
		// the latest snapshot is wanted; e.g. {primaryKeys:{id:1}, trackIntermediateUpdates:false}
		// queries history, while {primaryKeys:{id:1}} alone uses the counter.
		if (OptionsHelper.isOptionsContainsPrimaryKeys(options) && (!trackIntermediateUpdates || syncLatestSnapshot)) {

			try {
				// Get the latest replay sequence number related to history
				// table
				List<HashMap<String, Object>> recordsFromDBList = KSSyncDatabaseHelper.executeSelectQuery(KSQueryGenerator.getQueryForGettingTheRecordsInATable(
						CommonUtils.getSQLTableName(sdkObjectRecord.getParentObject().getMetadata().getFullyQualifiedName(), TableType.History),
						!trackIntermediateUpdates ? KSQueryGenerator.whereConditionToGetRecordWithTrackIntermediateUpdateSetToOff(options)
								: KSQueryGenerator.whereConditionToGetRecordFromHistoryTable(options)));

				// A matching history row gives its own replaysequencenumber, read from the first
				// row and cast to Integer; with no row the service counter is used.
				if (recordsFromDBList != null && recordsFromDBList.size() > 0) {
					return (Integer) recordsFromDBList.get(0).get("replaysequencenumber");
				} else {
					return syncMetaInfo.getReplaySequenceNumber();
				}
			} catch (OfflineObjectsException e) {
				// Any failure while reading history becomes a 2300 error, with the cause attached.
				throw new OfflineObjectsException(2300,
						"OfflineObjectsError",
						String.format("%s: %s", "An error occurred in the ORM operation", "Error while fetching replaysequencenumber"),
						e);
			}
		} else {
			return syncMetaInfo.getReplaySequenceNumber();
		}
	}

	/**
	 * Builds the child-side key map for a relationship: each source attribute value found in the
	 * record is stored under the target attribute name at the same position. ManyToOne swaps the
	 * two sets.
	 */
	static HashMap<String, Object> getForeignKeyValueMapFromRelation(Relationship relationship, SDKObjectRecord objectRecord) {
		LinkedHashSet<ObjectAttribute> targetAttributes;
		LinkedHashSet<ObjectAttribute> sourceAttributes;

		if (relationship.getType() == RelationshipType.OneToMany) {
			targetAttributes = relationship.getTargetAttributes();
			sourceAttributes = relationship.getSourceAttributes();
		} else if (relationship.getType() == RelationshipType.ManyToOne) {
			targetAttributes = relationship.getSourceAttributes();
			sourceAttributes = relationship.getTargetAttributes();
		} else {
			// Relationship types other than OneToMany and ManyToOne leave both sets null, giving
			// an empty map.
			targetAttributes = null;
			sourceAttributes = null;
		}

		HashMap<String, Object> targetAttributeMap = new HashMap<>(32);
		if (sourceAttributes != null && targetAttributes != null) {
			ObjectAttribute[] sourceAttributeArray = sourceAttributes.toArray(new ObjectAttribute[0]);
			ObjectAttribute[] targetAttributeArray = targetAttributes.toArray(new ObjectAttribute[0]);

			// The arrays come from LinkedHashSets, so position i in one set pairs with position i
			// in the other; e.g. source [id] and target [dept_id] with record {id:7} give
			// {dept_id:7}.
			for (int i = 0; i < sourceAttributeArray.length; i++) {
				ObjectAttribute sourceAttr = sourceAttributeArray[i];

				// Attributes absent from the record are skipped, while a present key with a null
				// value is copied as null.
				if (objectRecord.getData().containsKey(sourceAttr.getName())) {
					Object parentRecordAttributeValue = objectRecord.objectForKey(sourceAttr.getName());
					ObjectAttribute targetAttr = targetAttributeArray[i];
					targetAttributeMap.put(targetAttr.getName(), parentRecordAttributeValue);
				}
			}
		}

		return targetAttributeMap;
	}

	/**
	 * Reads the last generated id from the object service's meta info; service errors are rethrown
	 * unchanged and runtime errors become 2300.
	 */
	Integer getLastGeneratedIDForObjectService(String objServiceName) throws OfflineObjectsException {
		final String LOG_TAG = TAG + " : getLastGeneratedIDForObjectService";
		SyncLogger.getSharedInstance().logTrace(LOG_TAG, "Start");

		Integer lastGeneratedID;
		try {
			lastGeneratedID = KSSDKObjectService.getInstanceByName(objServiceName).getMetaInfo().getLastGeneratedId();
		} catch (OfflineObjectsException e) {
			SyncLogger.getSharedInstance().logError(LOG_TAG, "Error in fetching lastGeneratedID. Error : " + e.getMessage());
			throw e;
		} catch (RuntimeException e) {
			SyncLogger.getSharedInstance().logError(LOG_TAG, "Error in fetching lastGeneratedID. Error : " + e.getMessage());
			throw new OfflineObjectsException(2300,
					"OfflineObjectsError",
					String.format("%s: %s", "An error occurred in the ORM operation", e.getMessage()), e);
		}

		return lastGeneratedID;
	}

	@SuppressWarnings("unchecked")
	static SDKObjectRecord addPrimaryKeysToSDKRecord(SDKObjectRecord objectRecord, Map<String, Object> options) {
		HashMap<String, Object> sdkRecord = new HashMap<>(32);
		sdkRecord.putAll(objectRecord.getData());
		sdkRecord.putAll((Map<String, Object>) options.get("primaryKeys"));
		return new SDKObjectRecord(sdkRecord, objectRecord.getParentObject());
	}

	@SuppressWarnings("unchecked")
	ArrayList<HashMap<String, Object>> getRelatedRecordsForGivenRecord(SDKObjectRecord objectRecord, ObjectMetadata targetObject,
			LinkedHashSet<ObjectAttribute> sourceAttributes, LinkedHashSet<ObjectAttribute> targetAttributes) throws OfflineObjectsException {
		final String LOG_TAG = TAG + " : getRelatedRecordsForGivenRecord";
		SyncLogger.getSharedInstance().logTrace(LOG_TAG, "Start");

		ArrayList<HashMap<String, Object>> recordsFromDB;
		HashMap<String, Object> targetAttributeValueMap;

		targetObject.getFullyQualifiedName();

		try {
			// getKeyValueMap keys the values by the parent's column names, so the map can be used
			// as an equality where condition on the parent table.
			targetAttributeValueMap = getKeyValueMap(objectRecord, sourceAttributes, targetAttributes);
			recordsFromDB = (ArrayList<HashMap<String, Object>>) KSSyncDatabaseHelper.getRecordsInTableByWhereCondition(TableType.Main,
					targetAttributeValueMap, targetObject);

		} catch (OfflineObjectsException e) {
			// Service errors pass through after logging; runtime failures during the lookup are
			// wrapped as 2300.
			SyncLogger.getSharedInstance().logError(LOG_TAG, e.getMessage());
			throw e;
		} catch (RuntimeException e) {
			SyncLogger.getSharedInstance().logError(LOG_TAG, e.getMessage());
			throw new OfflineObjectsException(2300,
					"OfflineObjectsError",
					String.format("%s: %s", "An error occurred in the ORM operation", e.getMessage()), e);
		}
		return recordsFromDB;
	}

	@SuppressWarnings("unchecked")
	static boolean areForeignKeyValuesUpdated(SDKObjectRecord objectRecord, LinkedHashSet<ObjectAttribute> recordAttributes) throws OfflineObjectsException {

		ObjectMetadata objectMetadata = objectRecord.getParentObject().getMetadata();
		// collect the foreign key values sent in the object record

		HashMap<String, Object> foreignKeyValueMap = new HashMap<>(32);
		Iterator<ObjectAttribute> targetAttributeIterator = recordAttributes.iterator();

		while (targetAttributeIterator.hasNext()) {
			ObjectAttribute targetAttr = targetAttributeIterator.next();
			// Only columns present in the record are compared, so an update that sends none of
			// them counts as not updated.
			if (objectRecord.getData().containsKey(targetAttr.getName())) {
				Object value = objectRecord.objectForKey(targetAttr.getName());
				foreignKeyValueMap.put(targetAttr.getName(), value);
			}
		}

		if (foreignKeyValueMap.isEmpty()) {
			return false;
		}

		// the values are updated when no stored record has the same primary key and foreign key values
		foreignKeyValueMap.putAll(objectRecord.getPrimaryKeyValueMapOfRecord(objectMetadata.getPrimaryKey().getPrimaryKeyNamesList()));
		// The query runs on the record's own main table; a match means the stored row already
		// holds these values, e.g. id 3 stored with dept_id 5 and sent dept_id 5 gives false.
		ArrayList<HashMap<String, Object>> fetchedRecords = (ArrayList<HashMap<String, Object>>) KSSyncDatabaseHelper
				.getRecordsInTableByWhereCondition(TableType.Main, foreignKeyValueMap, objectMetadata);

		return fetchedRecords == null || fetchedRecords.size() <= 0;
	}

	/**
	 * True only when every column of the set is a key in the record data; an empty set gives true.
	 */
	private static boolean areAllForeignKeyValuesSentForUpdate(SDKObjectRecord objectRecord, LinkedHashSet<ObjectAttribute> recordAttributes) {
		for (ObjectAttribute targetAttr : recordAttributes) {
			if (!objectRecord.getData().containsKey(targetAttr.getName())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Merges with the existing record's data first and the new data last, so sent values override
	 * stored ones and missing foreign keys are filled from the stored row.
	 */
	private static SDKObjectRecord addForeignKeysToSDKRecord(SDKObjectRecord objectRecord, SDKObjectRecord existingRecord) {
		HashMap<String, Object> sdkRecord = new HashMap<>(32);
		sdkRecord.putAll(existingRecord.getData());
		sdkRecord.putAll(objectRecord.getData());
		return new SDKObjectRecord(sdkRecord, objectRecord.getParentObject());
	}

	/**
	 * Defers only when markForUpload is a Boolean false; true, a missing key, a non-Boolean value
	 * or null options all give false, e.g. {markForUpload:false} gives true.
	 */
	public boolean isSDKRecordToBeDeferredFromUpload(Map<String, Object> options) {
		final String LOG_TAG = TAG + " : isSDKRecordToBeDeferredForUpload ";
		SyncLogger.getSharedInstance().logTrace(LOG_TAG, "with options " + options);

		boolean deferFromUpload = false;

		if (options != null) {
			Object markForUploadObj = options.get("markForUpload");

			if (markForUploadObj != null && markForUploadObj instanceof Boolean) {
				deferFromUpload = !Boolean.parseBoolean(markForUploadObj.toString());
			}
		}

		SyncLogger.getSharedInstance().logTrace(LOG_TAG, String.valueOf(deferFromUpload));
		return deferFromUpload;
	}

	public boolean checkIfRecordIsAlreadyDeferredFromUpload(SDKObjectRecord objectRecord) throws OfflineObjectsException {
		String whereCondition;
		ObjectMetadata objectMetadata = objectRecord.getParentObject().getMetadata();
		String historyTableName;
		String query = null;

		// The where clause joins the record's primary key values with AND; when it comes back
		// empty no query is built and the method returns false.
		whereCondition = KSQueryGenerator.buildWhereConditionForColumnsWithDataAndJoinType(
				objectRecord.getPrimaryKeyValueMapOfRecord(objectMetadata.getPrimaryKey().getPrimaryKeyNamesList()), "AND");

		if (whereCondition.length() > 0) {
			historyTableName = CommonUtils.getSQLTableName(objectMetadata.getFullyQualifiedName(), TableType.History);
			// Restricts the history lookup to rows whose change type is one of the deferred action
			// codes, reading at most one row.
			String actionCodes = MarkForUploadUtils.getDeferredActionCodesAsString();
			query = "SELECT 1 FROM [" + historyTableName + "] where konysyncchangetype IN ('" + actionCodes + "') "
					+ " AND " + whereCondition + " LIMIT 1";
		}

		if (query != null) {
			List<HashMap<String, Object>> historyRecordsResultSet = KSSyncDatabaseHelper.executeSelectQuery(query);

			// A non-empty result can raise 2314; in every case that does not throw, the method
			// returns false.
			if (!historyRecordsResultSet.isEmpty()) {
				if (!historyRecordsResultSet.get(0).containsKey(1)) {
					throw new OfflineObjectsException(2314,
							"OfflineObjectsError",
							"Non deferred operation is not allowed on this record as previous changes are in deferred and sync pending state");
				}
			}
		}
		return false;
	}

	/**
	 * Changes the record's action in place to its deferred form for create, update and delete;
	 * other actions, e.g. partialupdate, are left unchanged with a debug log.
	 */
	public void markSDKRecordAsDeferredFromUpload(SDKObjectRecord sdkRecord) {
		SyncLogger.getSharedInstance().logTrace(TAG, "markSDKRecordAsDeferredForUpload for sdk record " + sdkRecord);
		switch (sdkRecord.getAction()) {
		case create:
			SyncLogger.getSharedInstance().logDebug(TAG, "changing the sdk record create action to deferred action");
			sdkRecord.setAction(SDKObjectRecordAction.deferredcreate);
			break;

		case update:
			SyncLogger.getSharedInstance().logDebug(TAG, "changing the sdk record update action to deferred update");
			sdkRecord.setAction(SDKObjectRecordAction.deferredupdate);
			break;

		case delete:
			SyncLogger.getSharedInstance().logDebug(TAG, "changing the sdk record delete action to deferred delete");
			sdkRecord.setAction(SDKObjectRecordAction.deferreddelete);
			break;

		default:
			SyncLogger.getSharedInstance().logDebug(TAG, "sdk record action not supported for deffering");
			break;
		}
	}

	/**
	 * Public entry that concrete managers implement for one record and its options map.
	 */
	public abstract Object perform(SDKObjectRecord objectRecord, Map<String, Object> options) throws OfflineObjectsException;

	protected abstract Object performDBOperation(SDKObjectRecord objectRecord, Map<String, Object> options) throws OfflineObjectsException;

	/**
	 * Returns a new list of the metadata attribute names, in the key order of the attribute map,
	 * so callers may change it freely.
	 */
	protected List<String> getColumnNamesFromMetadata(ObjectMetadata metadata) {
		final String LOG_TAG = TAG + " : getProjectionColumnsFromMetadata";
		SyncLogger.getSharedInstance().logTrace(LOG_TAG, "Start.");

		List<String> attributes = new ArrayList<String>(32);
		attributes.addAll(metadata.getAttributes().keySet());

		return attributes;
	}

	/**
	 * Formats the lookup key used in the 2302 message as "name = value" pairs separated by ", "
	 * with none after the last, e.g. "id = 5, code = X".
	 */
	private String getRelationshipTargetObjectAttributesKeyValuesAsString(SDKObjectRecord record,
			LinkedHashSet<ObjectAttribute> sourceAttributes, LinkedHashSet<ObjectAttribute> targetAttributes) {
		StringBuilder valueListBuilder = new StringBuilder();
		HashMap<String, Object> targetAttributeValueMap = getKeyValueMap(record, sourceAttributes, targetAttributes);
		int index = 0;
		// Names are taken from sourceAttributes because getKeyValueMap keys its result by those
		// names; a source column whose value was absent prints as null.
		for (ObjectAttribute attr : sourceAttributes) {
			String targetAttrName = attr.getName();
			valueListBuilder.append(targetAttrName);
			valueListBuilder.append(" = ");
			valueListBuilder.append(targetAttributeValueMap.get(targetAttrName));
			if (index < sourceAttributes.size() - 1) {
				valueListBuilder.append(", ");
			}

			index++;
		}

		return valueListBuilder.toString();
	}

	/*
	 * Reads the values of targetAttributes from the record and keys them by the
	 * name of the sourceAttribute at the same position.
	 */
	private HashMap<String, Object> getKeyValueMap(SDKObjectRecord record, LinkedHashSet<ObjectAttribute> sourceAttributes,
			LinkedHashSet<ObjectAttribute> targetAttributes) {
		// Positions pair up as in getForeignKeyValueMapFromRelation, but the mapping runs the
		// other way: e.g. target [dept_id], source [id] and record {dept_id:5} give {id:5}.
		HashMap<String, Object> targetAttributeValueMap = new HashMap<String, Object>();
		ObjectAttribute[] sourceArray = sourceAttributes.toArray(new ObjectAttribute[0]);
		ObjectAttribute[] targetArray = targetAttributes.toArray(new ObjectAttribute[0]);
		HashMap<String, Object> recordData = record.getData();
		// Iterates over the target set and indexes the source array with the same position, so
		// both sets are expected to have the same size and order.
		for (int i = 0; i < targetArray.length; i++) {
			ObjectAttribute targetAttr = targetArray[i];

			if (recordData.containsKey(targetAttr.getName())) {
				Object recordAttrValue = record.objectForKey(targetAttr.getName());
				targetAttributeValueMap.put(sourceArray[i].getName(), recordAttrValue);
			}
		}

		return targetAttributeValueMap;
	}
}
