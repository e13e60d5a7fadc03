/*
 * Holds one social account's profile fields together with dnaId, the DNA account the social
 * account is attached to, and converts them to and from a DynamoDB attribute map under fixed
 * names. Subclasses rebuild stored items through the map constructor and write through
 * toAttributeMap. keyMap uses only the social account id, so a social account maps to one item and
 * thus one dnaId at a time.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.DynamoCommon;

import java.util.HashMap;
import java.util.Map;

/**
 * What the user profile entities of the social networks share : a social account, keyed by the social id,
 * and the DNA account it belongs to.
 */
public abstract class SocialUserProfileEntity {

    private final String accountId;
    private final String name;
    private final String gender;
    private final String locale;
    private final String email;
    private final String pictureUrl;
    /**
     * Link to the owning DNA account. It is final, so moving a social account to another DNA
     * account means building a new entity, as the subclasses' copy helpers do.
     */
    private final String dnaId;

    protected SocialUserProfileEntity(String accountId, String name, String gender, String locale,
                                      String email, String pictureUrl, String dnaId) {
        this.accountId = accountId;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.dnaId = dnaId;
    }

    /**
     * Every attribute, DNA_ID included, is read as a string, and the names must match
     * toAttributeMap exactly.
     */
    protected SocialUserProfileEntity(Map<String, AttributeValue> item) {
        this(DynamoCommon.getString(item, "ID"),
             DynamoCommon.getString(item, "NAME"),
             DynamoCommon.getString(item, "GENDER"),
             DynamoCommon.getString(item, "LOCALE"),
             DynamoCommon.getString(item, "EMAIL"),
             DynamoCommon.getString(item, "PICTURE_URL"),
             DynamoCommon.getString(item, "DNA_ID"));
    }

    public Map<String, AttributeValue> toAttributeMap() {
        final Map<String, AttributeValue> item = new HashMap<>();
        DynamoCommon.putAttribute(item, "ID", accountId);
        DynamoCommon.putAttribute(item, "NAME", name);
        DynamoCommon.putAttribute(item, "GENDER", gender);
        DynamoCommon.putAttribute(item, "LOCALE", locale);
        DynamoCommon.putAttribute(item, "EMAIL", email);
        DynamoCommon.putAttribute(item, "PICTURE_URL", pictureUrl);
        DynamoCommon.putAttribute(item, "DNA_ID", dnaId);
        return item;
    }

    public Map<String, AttributeValue> keyMap() {
        // The key comes from the social account id, not from dnaId, so looking a profile up by its
        // DNA account needs some other access path.
        return DynamoCommon.idKey(accountId);
    }

    public String getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getLocale() {
        return locale;
    }

    public String getEmail() {
        return email;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getDnaId() {
        return dnaId;
    }
}
