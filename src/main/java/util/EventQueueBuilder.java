/*
 * Compares an account's old and new profile and friend list, turns each difference into an event
 * item, and writes all the items in one batch call. buildAndSaveEventQueue gathers events in a
 * fixed order: account creation or a score change, then social-network attach or detach through
 * addNetworkEvent, then newly added friends. event builds each item, and the whole list goes to
 * the table named for this class with the caller's token.
 */
package util;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import constants.SocialNetworks;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;
import db.model.DnaFriendsEntity;
import db.model.DnaUserProfileEntity;

import identity.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the events that a change of a DNA account makes, as items of one table.
 */
public class EventQueueBuilder {

    private static final Logger logger = LoggerFactory.getLogger(EventQueueBuilder.class);

    public static void buildAndSaveEventQueue(DnaUserProfileEntity oldProfile, List<DnaFriendsEntity> oldDnaFriends,
                                              DnaUserProfileEntity newProfile, List<DnaFriendsEntity> newDnaFriends, Token token) {
        // newProfile must be non-null because its account id is read here; only the old profile
        // and the friend lists may be null.
        final String dnaId = newProfile.getAccountId();
        final List<Map<String, AttributeValue>> events = new ArrayList<>();

        // A null old profile marks a new account, so such an account never also gets
        // SCORES_CHANGED; Objects.equals treats two null scores as equal.
        if (oldProfile == null) {
            events.add(event(dnaId, "ACCOUNT_CREATED", null));
        } else if (!Objects.equals(oldProfile.getScores(), newProfile.getScores())) {
            events.add(event(dnaId, "SCORES_CHANGED", oldProfile.getScores() + " -> " + newProfile.getScores()));
        }

        // With no old profile both old ids are null, so any network id in the new profile yields
        // NETWORK_ATTACHED.
        final String oldFbAccountId = oldProfile != null ? oldProfile.getFbAccountId() : null;
        final String oldVkAccountId = oldProfile != null ? oldProfile.getVkAccountId() : null;
        addNetworkEvent(events, dnaId, SocialNetworks.Facebook.name(), oldFbAccountId, newProfile.getFbAccountId());
        addNetworkEvent(events, dnaId, SocialNetworks.Vkontakte.name(), oldVkAccountId, newProfile.getVkAccountId());

        final Set<String> oldFriendIds = new HashSet<>();
        if (oldDnaFriends != null) {
            for (DnaFriendsEntity eachFriend : oldDnaFriends) {
                oldFriendIds.add(eachFriend.getFriendId());
            }
        }
        // Friends match by id only, so removed friends make no event, and an id listed twice in
        // the new list makes two events.
        if (newDnaFriends != null) {
            for (DnaFriendsEntity eachFriend : newDnaFriends) {
                if (!oldFriendIds.contains(eachFriend.getFriendId())) {
                    events.add(event(dnaId, "DNA_FRIEND_ADDED", eachFriend.getFriendId()));
                }
            }
        }

        logger.info("buildAndSaveEventQueue : there are " + events.size() + " events for : " + dnaId);
        DynamoCommon.batchWrite(Collections.singletonMap(Dynamo.getFinalTableName(EventQueueBuilder.class), events), token);
    }

    /**
     * Only a null to non-null change or the reverse counts; old "a" to new "b" takes neither
     * branch and makes no event.
     */
    private static void addNetworkEvent(List<Map<String, AttributeValue>> events, String dnaId, String network, String oldAccountId, String newAccountId) {
        if (oldAccountId == null && newAccountId != null) {
            events.add(event(dnaId, "NETWORK_ATTACHED", network));
        } else if (oldAccountId != null && newAccountId == null) {
            events.add(event(dnaId, "NETWORK_DETACHED", network));
        }
    }

    private static Map<String, AttributeValue> event(String dnaId, String type, String details) {
        // Each item gets a fresh random UUID key, so the same change recorded twice becomes two
        // separate items.
        final Map<String, AttributeValue> item = DynamoCommon.idKey(UUID.randomUUID().toString());
        DynamoCommon.putAttribute(item, "DNA_ID", dnaId);
        DynamoCommon.putAttribute(item, "TYPE", type);
        DynamoCommon.putAttribute(item, "DETAILS", details);
        DynamoCommon.putAttribute(item, "TIME", LocalDateTime.now());
        return item;
    }
}
