/*
 * Splits a user's social-network friends into those who already have a DNA profile and those who
 * don't. fetchDnaFriends first batch-reads the friends' Facebook or Vkontakte profile rows by
 * social id, takes the DNA id stored on each row it finds, batch-reads those DNA profiles, and
 * keys them by the matching social account id. devideFriends then walks the friend list in order
 * and emits, for each friend, either the DNA profile or a new SocialFriendsEntity. Both DynamoDB
 * phases send keys in groups of at most 24, and both methods return Akka futures that fail if any
 * step throws.
 */
package util;

import akka.dispatch.Futures;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import constants.SocialNetworks;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;
import db.model.DnaUserProfileEntity;
import db.model.SocialFriendsEntity;
import db.model.fb.FacebookUserProfileEntity;
import db.model.vk.VkontakteUserProfileEntity;

import entities.interfaces.UserProfile;
import entities.interfaces.UserState;

import executors.BigBird;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.Future;

public class FriendsUtil {

    private static final Logger logger = LoggerFactory.getLogger(FriendsUtil.class);

    /**
     * The returned list mixes DnaUserProfileEntity and SocialFriendsEntity objects, one per friend
     * and in the order of userState.getFriends(); callers tell them apart by type.
     */
    public static Future<List<Object>> devideFriends(final UserState userState, final String dnaAccountId, final Token token) {
        logger.info("devideFriends : start");
        final Future<Map<String, DnaUserProfileEntity>> dnaFriendsFuture = fetchDnaFriends(userState, token);
        return dnaFriendsFuture.flatMap(new akka.dispatch.Mapper<Map<String, DnaUserProfileEntity>, Future<List<Object>>>() {
            @Override
            public Future<List<Object>> apply(final Map<String, DnaUserProfileEntity> dnaFriends) {
                // The split runs as its own future after the DNA lookup completes, on the common
                // context.
                return Futures.future(new Callable<List<Object>>() {
                    @Override
                    public List<Object> call() throws Exception {
                        final List<Object> resultList = new ArrayList<>();
                        int dnaFriendsCount = 0;
                        int socialFriendCount = 0;
                        for (UserProfile eachProfile : userState.getFriends()) {
                            // The map is keyed by social account id, so a friend's social id finds
                            // the DNA profile linked to that account.
                            final DnaUserProfileEntity dnaFriend = dnaFriends.get(eachProfile.getId());
                            if (dnaFriend != null) {
                                dnaFriendsCount++;
                                resultList.add(dnaFriend);
                            } else {
                                // The friend's table id is the network's table prefix joined in
                                // front of the social id; valueOf throws IllegalArgumentException
                                // if the network name matches no constant.
                                final String idPrefix = SocialNetworks.valueOf(userState.getSocialNetworkName()).getTableIdPrefix();
                                final String socialFriendIdInTable = idPrefix.concat(eachProfile.getId());
                                final SocialFriendsEntity socialFriendsEntity = new SocialFriendsEntity(dnaAccountId, socialFriendIdInTable, eachProfile.getName(),
                                                                                                        eachProfile.getGender(), eachProfile.getLocale(),
                                                                                                        eachProfile.getEmail(), eachProfile.getPictureUrl(),
                                                                                                        eachProfile.getSocialNetworkName(), 0L);
                                socialFriendCount++;
                                resultList.add(socialFriendsEntity);
                            }
                        }
                        // Logs how many friends fell into each group; the two counts add up to the
                        // size of the friend list.
                        logger.info("devideFriends : found dnaFriendsCount : " + dnaFriendsCount + " socialFriendCount : " + socialFriendCount);
                        return resultList;
                    }
                }, BigBird.commonExecutionContext());
            }
        }, BigBird.commonExecutionContext());
    }

    /**
     * Returns a map from social account id to DnaUserProfileEntity that covers only friends who
     * have both a social profile row and a DNA profile; an empty map means none were found.
     */
    public static Future<Map<String, DnaUserProfileEntity>> fetchDnaFriends(final UserState userState, final Token token) {
        logger.info("fetchDnaFriends : start");
        return Futures.future(new Callable<Map<String, DnaUserProfileEntity>>() {
            @Override
            public Map<String, DnaUserProfileEntity> call() throws Exception {
                // resultMap is filled only at the very end, so every early return hands back an
                // empty map.
                final Map<String, DnaUserProfileEntity> resultMap = new HashMap<>();

// fetch social network users
                String finalTableName = null;
                // Picks the social profile table from the network name; for a network that is
                // neither Vkontakte nor Facebook the table name stays null.
                if (SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Vkontakte) {
                    finalTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);

                } else if (SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Facebook) {
                    finalTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);
                }

                // batchGet takes a map from table name to key list; keys is the live list inside
                // keyMap, so adding to keys fills the pending request.
                Map<String, List<Map<String, AttributeValue>>> keyMap = new HashMap<>();
                List<Map<String, AttributeValue>> keys = new ArrayList<>();
                keyMap.put(finalTableName, keys);
                Map<String, List<Map<String, AttributeValue>>> finalResponse = new HashMap<>();
                int itemCounter = 0;

                for (final UserProfile eachProfile : userState.getFriends()) {
                    final Map<String, AttributeValue> key = new HashMap<>();
                    key.put("ID", new AttributeValue().withS(eachProfile.getId()));
                    keys.add(key);
                    itemCounter++;

                    // Sends a batch every 24 keys and then starts a fresh request. With 50 friends
                    // the calls carry 24 keys, then 24, then 2 in the trailing block below.
                    if (itemCounter >= 24) {
                        itemCounter = 0;

                        final Map<String, List<Map<String, AttributeValue>>> response = DynamoCommon.batchGet(keyMap, token);
                        keyMap = new HashMap<>();
                        keys = new ArrayList<>();
                        keyMap.put(finalTableName, keys);
                        // Responses are merged per table into finalResponse, appending to any
                        // items already gathered from earlier batches.
                        for (String eachTable : response.keySet()) {
                            List<Map<String, AttributeValue>> existingItems = finalResponse.get(eachTable);
                            if (existingItems == null) {
                                existingItems = new ArrayList<>();
                                finalResponse.put(eachTable, existingItems);
                            }
                            existingItems.addAll(response.get(eachTable));
                        }
                    }
                }

                // Flushes the keys left over after the last full batch of 24; skipped when the
                // friend count is zero or an exact multiple of 24.
                if (itemCounter > 0) {
                    final Map<String, List<Map<String, AttributeValue>>> response = DynamoCommon.batchGet(keyMap, token);
                    keyMap = new HashMap<>();
                    keys = new ArrayList<>();
                    keyMap.put(finalTableName, keys);
                    for (String eachTable : response.keySet()) {
                        List<Map<String, AttributeValue>> existingItems = finalResponse.get(eachTable);
                        if (existingItems == null) {
                            existingItems = new ArrayList<>();
                            finalResponse.put(eachTable, existingItems);
                        }
                        existingItems.addAll(response.get(eachTable));
                    }
                }

                // With no friends no batch is sent, so finalResponse stays empty and an empty map
                // is returned.
                if (finalResponse == null || finalResponse.isEmpty()) {
                    logger.info("fetchDnaFriends : empty result from batch request : there are no friends for this social network in out system");
                    return resultMap;
                }

                // Only rows from the social table are used, and a missing entry is treated as no
                // matches.
                List<Map<String, AttributeValue>> accounts = finalResponse.get(finalTableName);
                if (accounts == null) {
                    accounts = new ArrayList<>();
                }
                logger.info("fetchDnaFriends : result from batch request : there are " + accounts.size() + " friends from social network in our system");
// fetch dna users
                finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);
                keyMap = new HashMap<>();
                keys = new ArrayList<>();
                keyMap.put(finalTableName, keys);
                finalResponse = new HashMap<>();
                logger.info("fetchDnaFriends : now create request to fetch all DnaUserProfileEntitys of these friends");
                itemCounter = 0;
                // Each social row yields one DNA key. The network is checked per row, and a
                // network other than Vkontakte or Facebook adds no key.
                for (final Map<String, AttributeValue> eachItem : accounts) {
                    if (SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Vkontakte) {
                        final VkontakteUserProfileEntity vkItem = VkontakteUserProfileEntity.fromAttributeMap(eachItem);
                        final Map<String, AttributeValue> key = new HashMap<>();
                        key.put("ID", new AttributeValue().withS(vkItem.getDnaId()));
                        keys.add(key);
                        itemCounter++;

                    } else if (SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Facebook) {
                        final FacebookUserProfileEntity fbItem = FacebookUserProfileEntity.fromAttributeMap(eachItem);
                        final Map<String, AttributeValue> key = new HashMap<>();
                        key.put("ID", new AttributeValue().withS(fbItem.getDnaId()));
                        keys.add(key);
                        itemCounter++;

                    }
                    // Same 24-key flush as in the first phase; rows that added no key leave the
                    // counter unchanged.
                    if (itemCounter >= 24) {
                        itemCounter = 0;

                        final Map<String, List<Map<String, AttributeValue>>> response = DynamoCommon.batchGet(keyMap, token);
                        keyMap = new HashMap<>();
                        keys = new ArrayList<>();
                        keyMap.put(finalTableName, keys);
                        for (String eachTable : response.keySet()) {
                            List<Map<String, AttributeValue>> existingItems = finalResponse.get(eachTable);
                            if (existingItems == null) {
                                existingItems = new ArrayList<>();
                                finalResponse.put(eachTable, existingItems);
                            }
                            existingItems.addAll(response.get(eachTable));
                        }
                    }
                }
                // Sends the last partial batch of DNA keys.
                if (itemCounter > 0) {
                    final Map<String, List<Map<String, AttributeValue>>> response = DynamoCommon.batchGet(keyMap, token);
                    keyMap = new HashMap<>();
                    keys = new ArrayList<>();
                    keyMap.put(finalTableName, keys);
                    for (String eachTable : response.keySet()) {
                        List<Map<String, AttributeValue>> existingItems = finalResponse.get(eachTable);
                        if (existingItems == null) {
                            existingItems = new ArrayList<>();
                            finalResponse.put(eachTable, existingItems);
                        }
                        existingItems.addAll(response.get(eachTable));
                    }
                }
                // A response without the DNA table yields an empty list, so the returned map is
                // empty.
                accounts = finalResponse.get(finalTableName);
                if (accounts == null) {
                    accounts = new ArrayList<>();
                }
                logger.info("fetchDnaFriends : there are " + accounts.size() + " DnaUserProfileEntitys in our system");
                // Keys the result by the profile's Vkontakte or Facebook account id, matching the
                // social ids that devideFriends looks up; if two profiles carry the same account
                // id, the later one replaces the earlier.
                for (final Map<String, AttributeValue> eachItem : accounts) {
                    final DnaUserProfileEntity item = DnaUserProfileEntity.fromAttributeMap(eachItem);
                    if (SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Vkontakte) {
                        resultMap.put(item.getVkAccountId(), item);

                    } else if (SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Facebook) {
                        resultMap.put(item.getFbAccountId(), item);
                    }
                }

                return resultMap;
            }
        }, BigBird.awsExecutionContext());
    }
}
