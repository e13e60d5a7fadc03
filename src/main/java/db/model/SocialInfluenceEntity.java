/*
 * Base of the influence rows for each network: a social account id, its computed influence and
 * when it was computed, converted to and from one item keyed by that id.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.DynamoCommon;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDateTime;

/**
 * What the influence entities of the social networks share : the influence of a social account, keyed by the social id.
 */
public abstract class SocialInfluenceEntity {

    private final String accountId;
    /**
     * DnaScoreCalculator sums these across networks. It skips networks that are missing but
     * unboxes this value, so it must not be null.
     */
    private final Double influence;
    private final LocalDateTime updateDateTime;

    protected SocialInfluenceEntity(String accountId, Double influence, LocalDateTime updateDateTime) {
        this.accountId = accountId;
        this.influence = influence;
        this.updateDateTime = updateDateTime;
    }

    protected SocialInfluenceEntity(Map<String, AttributeValue> item) {
        this(DynamoCommon.getString(item, "ID"),
             DynamoCommon.getDouble(item, "INFLUENCE"),
             DynamoCommon.getDateTime(item, "UPDATE_DATE_TIME"));
    }

    public Map<String, AttributeValue> toAttributeMap() {
        final Map<String, AttributeValue> item = new HashMap<>();
        DynamoCommon.putAttribute(item, "ID", accountId);
        DynamoCommon.putAttribute(item, "INFLUENCE", influence);
        DynamoCommon.putAttribute(item, "UPDATE_DATE_TIME", updateDateTime);
        return item;
    }

    /**
     * Key only, for reads or deletes. These tables have no range key, so the id alone addresses
     * the item.
     */
    public Map<String, AttributeValue> keyMap() {
        return DynamoCommon.idKey(accountId);
    }

    public Double getInfluence() {
        return influence;
    }
}
