/*
 * Records each created DNA account id as an item keyed by that id, together with the time it was
 * added; the token parameter is not used.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.DynamoCommon;

import identity.Token;

import java.util.Map;

import org.joda.time.LocalDateTime;

/**
 * The ids of the DNA accounts created, one item each.
 */
public class DnaAccountIDBucketEntity {

    public static void addToBucket(String dnaAccountId, Token token) {
        final Map<String, AttributeValue> item = DynamoCommon.idKey(dnaAccountId);
        DynamoCommon.putAttribute(item, "TIME_WHEN_ADDED", LocalDateTime.now());
        DynamoCommon.putItem(DnaAccountIDBucketEntity.class, item);
    }
}
