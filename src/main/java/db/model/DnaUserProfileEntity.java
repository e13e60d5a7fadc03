/*
 * Models a DNA account's profile: its score, the attached Facebook and Vkontakte accounts with
 * when each was attached and whether each is active, and the set of Level1 ids linked to it.
 * Profiles are read one at a time by id or several at once through a batch get. Both read paths
 * build the object through fromAttributeMap, and toAttributeMap is its reverse with the same
 * attribute names. The object has no setters, so a changed profile is a new instance whose map is
 * written back.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDateTime;

public class DnaUserProfileEntity {

    /**
     * Stored as the hash key "ID", which is what fetchById and fetchByIdList look up.
     */
    private final String accountId;
    private final String name;
    private final String gender;
    private final String locale;
    private final String email;
    private final String pictureUrl;
    private final Long scores;
    private final String fbAccountId;
    private final LocalDateTime timeWhenFbWasAttached;
    /**
     * Boxed, so it can hold null as well as true or false. Code that unboxes it must allow for
     * null, and the same holds for vkActive.
     */
    private final Boolean fbActive;
    private final String vkAccountId;
    private final LocalDateTime timeWhenVkWasAttached;
    private final Boolean vkActive;
    private final LocalDateTime timeWhenAccountWasCreated;
    /**
     * Stored as the string set "LEVEL1_IDS". The set is kept as passed in and returned as is by
     * getLevel1ids, so changes made to it by a caller show up in this object.
     */
    private final Set<String> level1ids;

    public DnaUserProfileEntity(String accountId, String name, String gender, String locale,
                                String email, String pictureUrl, Long scores,
                                String fbAccountId, LocalDateTime timeWhenFbWasAttached, Boolean fbActive,
                                String vkAccountId, LocalDateTime timeWhenVkWasAttached, Boolean vkActive,
                                LocalDateTime timeWhenAccountWasCreated, Set<String> level1ids) {
        this.accountId = accountId;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.scores = scores;
        this.fbAccountId = fbAccountId;
        this.timeWhenFbWasAttached = timeWhenFbWasAttached;
        this.fbActive = fbActive;
        this.vkAccountId = vkAccountId;
        this.timeWhenVkWasAttached = timeWhenVkWasAttached;
        this.vkActive = vkActive;
        this.timeWhenAccountWasCreated = timeWhenAccountWasCreated;
        this.level1ids = level1ids;
    }

    /**
     * Returns null when no item has this id. The token is not used.
     */
    public static DnaUserProfileEntity fetchById(String id, Token token) {
        final Map<String, AttributeValue> item = DynamoCommon.getItemById(DnaUserProfileEntity.class, id);
        return item == null ? null : fromAttributeMap(item);
    }

    /**
     * Builds one key per id and fetches them all from the profile table with a single batch get.
     * Ids with no item are simply absent from the result, so the result can be shorter than the
     * input, and its order is not guaranteed to match the ids.
     */
    public static List<DnaUserProfileEntity> fetchByIdList(List<String> ids, Token token) {
        final List<Map<String, AttributeValue>> keys = new ArrayList<>();
        for (String eachId : ids) {
            keys.add(DynamoCommon.idKey(eachId));
        }
        final String tableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);
        final Map<String, List<Map<String, AttributeValue>>> tableKeys = new HashMap<>();
        tableKeys.put(tableName, keys);
        final List<DnaUserProfileEntity> result = new ArrayList<>();
        // getOrDefault covers a response with no entry for this table, giving an empty result
        // instead of a NullPointerException.
        for (Map<String, AttributeValue> eachItem : DynamoCommon.batchGet(tableKeys, token).getOrDefault(tableName, new ArrayList<>())) {
            result.add(fromAttributeMap(eachItem));
        }
        return result;
    }

    /**
     * Public, so it also serves items that other code has read, not only the two fetch methods.
     */
    public static DnaUserProfileEntity fromAttributeMap(Map<String, AttributeValue> item) {
        return new DnaUserProfileEntity(
                DynamoCommon.getString(item, "ID"),
                DynamoCommon.getString(item, "NAME"),
                DynamoCommon.getString(item, "GENDER"),
                DynamoCommon.getString(item, "LOCALE"),
                DynamoCommon.getString(item, "EMAIL"),
                DynamoCommon.getString(item, "PICTURE_URL"),
                DynamoCommon.getLong(item, "SCORES"),
                DynamoCommon.getString(item, "FB_ACCOUNT_ID"),
                DynamoCommon.getDateTime(item, "TIME_WHEN_FB_WAS_ATTACHED"),
                DynamoCommon.getBoolean(item, "FB_ACTIVE"),
                DynamoCommon.getString(item, "VK_ACCOUNT_ID"),
                DynamoCommon.getDateTime(item, "TIME_WHEN_VK_WAS_ATTACHED"),
                DynamoCommon.getBoolean(item, "VK_ACTIVE"),
                DynamoCommon.getDateTime(item, "TIME_WHEN_ACCOUNT_WAS_CREATED"),
                DynamoCommon.getStringSet(item, "LEVEL1_IDS"));
    }

    /**
     * History copies reuse this map and add TIME, so any attribute added here also appears in
     * every history item saved afterwards.
     */
    public Map<String, AttributeValue> toAttributeMap() {
        final Map<String, AttributeValue> item = new HashMap<>();
        DynamoCommon.putAttribute(item, "ID", accountId);
        DynamoCommon.putAttribute(item, "NAME", name);
        DynamoCommon.putAttribute(item, "GENDER", gender);
        DynamoCommon.putAttribute(item, "LOCALE", locale);
        DynamoCommon.putAttribute(item, "EMAIL", email);
        DynamoCommon.putAttribute(item, "PICTURE_URL", pictureUrl);
        DynamoCommon.putAttribute(item, "SCORES", scores);
        DynamoCommon.putAttribute(item, "FB_ACCOUNT_ID", fbAccountId);
        DynamoCommon.putAttribute(item, "TIME_WHEN_FB_WAS_ATTACHED", timeWhenFbWasAttached);
        DynamoCommon.putAttribute(item, "FB_ACTIVE", fbActive);
        DynamoCommon.putAttribute(item, "VK_ACCOUNT_ID", vkAccountId);
        DynamoCommon.putAttribute(item, "TIME_WHEN_VK_WAS_ATTACHED", timeWhenVkWasAttached);
        DynamoCommon.putAttribute(item, "VK_ACTIVE", vkActive);
        DynamoCommon.putAttribute(item, "TIME_WHEN_ACCOUNT_WAS_CREATED", timeWhenAccountWasCreated);
        DynamoCommon.putAttribute(item, "LEVEL1_IDS", level1ids);
        return item;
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

    public Long getScores() {
        return scores;
    }

    public String getFbAccountId() {
        return fbAccountId;
    }

    public LocalDateTime getTimeWhenFbWasAttached() {
        return timeWhenFbWasAttached;
    }

    /**
     * Returns the boxed value, which may be null.
     */
    public Boolean isFbActive() {
        return fbActive;
    }

    public String getVkAccountId() {
        return vkAccountId;
    }

    public LocalDateTime getTimeWhenVkWasAttached() {
        return timeWhenVkWasAttached;
    }

    public Boolean isVkActive() {
        return vkActive;
    }

    public LocalDateTime getTimeWhenAccountWasCreated() {
        return timeWhenAccountWasCreated;
    }

    public Set<String> getLevel1ids() {
        return level1ids;
    }
}
