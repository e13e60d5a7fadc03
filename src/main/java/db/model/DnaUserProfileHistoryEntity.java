package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.DynamoCommon;

import java.util.Map;

import org.joda.time.LocalDateTime;

/**
 * A dated copy of a DnaUserProfileEntity : keyed by the account's id and the time of the copy.
 */
public class DnaUserProfileHistoryEntity {

    private final DnaUserProfileEntity dnaUserProfileEntity;
    private final LocalDateTime time;

    public DnaUserProfileHistoryEntity(DnaUserProfileEntity dnaUserProfileEntity) {
        this.dnaUserProfileEntity = dnaUserProfileEntity;
        this.time = LocalDateTime.now();
    }

    public Map<String, AttributeValue> toAttributeMap() {
        final Map<String, AttributeValue> item = dnaUserProfileEntity.toAttributeMap();
        DynamoCommon.putAttribute(item, "TIME", time);
        return item;
    }
}
