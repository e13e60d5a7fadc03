/*
 * Facebook's influence score for one account, together with the time it was computed. It adds no
 * fields and exposes the base class's two constructors, the map one through fromAttributeMap.
 */
package db.model.fb;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.model.SocialInfluenceEntity;

import java.util.Map;

import org.joda.time.LocalDateTime;

public class FacebookInfluenceEntity extends SocialInfluenceEntity {

    public FacebookInfluenceEntity(String accountId, Double influence, LocalDateTime updateDateTime) {
        super(accountId, influence, updateDateTime);
    }

    private FacebookInfluenceEntity(Map<String, AttributeValue> item) {
        super(item);
    }

    /**
     * There is no null check here: the map goes straight to the base class constructor.
     */
    public static FacebookInfluenceEntity fromAttributeMap(Map<String, AttributeValue> item) {
        return new FacebookInfluenceEntity(item);
    }
}
