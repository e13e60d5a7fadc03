/*
 * Keeps named counters in one table and increments each with a single atomic update item call, so
 * concurrent callers each receive a distinct value.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ReturnValue;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;

import identity.Token;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Named global counters.
 */
public class CounterEntity {

    private static final Logger logger = LoggerFactory.getLogger(CounterEntity.class);

    /** Adds one to the named counter, atomically, and returns its new value. */
    public static Long nextGlobalCounter(String counterName, Token token) {
        // ADD on a missing item or attribute starts from zero, so the first call for a new counter
        // name returns 1. UPDATED_NEW makes the response carry the value after the increment.
        final UpdateItemRequest request = new UpdateItemRequest()
                .withTableName(Dynamo.getFinalTableName(CounterEntity.class))
                .withKey(DynamoCommon.idKey(counterName))
                .withUpdateExpression("ADD COUNTER_VALUE :one")
                .withExpressionAttributeValues(Collections.singletonMap(":one", new AttributeValue().withN("1")))
                .withReturnValues(ReturnValue.UPDATED_NEW);
        // The token serves only the log line; the counter itself is global, not tied to the
        // caller.
        final Long value = DynamoCommon.getLong(Dynamo.getClient().updateItem(request).getAttributes(), "COUNTER_VALUE");
        logger.info("nextGlobalCounter : " + counterName + " : " + value + " : accountId : " + token.getAccountId());
        return value;
    }
}
