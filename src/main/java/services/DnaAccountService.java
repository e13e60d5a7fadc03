/*
 * Changes which social-network accounts (Facebook, Vkontakte) belong to a DNA user profile, and
 * keeps the stored DynamoDB rows in line with that change. disableNetwork and
 * remapAccountFromBasedOnUserStateToBasedOnLevel1 each rebuild DnaUserProfileEntity with one
 * network's three fields cleared or filled and recompute the score from the influence entities
 * that remain. They then batch-write the profile together with a DnaUserProfileHistoryEntity
 * snapshot and record events through EventQueueBuilder. Both work on AccountContainer values,
 * which the two fill methods complete from a single batchGet that asks only for parts still null.
 * createContainerWithFriendsOnlyRelatedToSocialNetwork splits a full container's friends by
 * network and returns a map keyed by container source, which is the shape the remap method reads.
 * All methods are static, share only the logger, and pass the caller's Token to every storage
 * call.
 */
package services;

import calculator.DnaScoreCalculator;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.common.collect.Lists;

import constants.SocialNetworks;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;
import db.model.DnaFriendsEntity;
import db.model.DnaUserProfileEntity;
import db.model.DnaUserProfileHistoryEntity;
import db.model.SocialFriendsEntity;
import db.model.fb.FacebookInfluenceEntity;
import db.model.fb.FacebookProfileMetaInfo;
import db.model.fb.FacebookTokenEntity;
import db.model.fb.FacebookUserProfileEntity;
import db.model.vk.VkontakteInfluenceEntity;
import db.model.vk.VkontakteProfileMetaInfo;
import db.model.vk.VkontakteTokenEntity;
import db.model.vk.VkontakteUserProfileEntity;

import exceptions.EntityNotFoundException;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import services.RegistratorService.AccountContainer;

import util.EventQueueBuilder;

public class DnaAccountService {

	private static final Logger logger = LoggerFactory.getLogger(DnaAccountService.class);

	/**
	 * Detaches one network from the profile stored under dnaId and returns the rebuilt profile. If
	 * that network's account id is already null, it returns the stored profile unchanged, writes
	 * nothing and emits no events. Otherwise the writes run in a fixed order: new profile and
	 * history first, then events, then deletion of the network's data rows, then its social
	 * friends.
	 */
	public static DnaUserProfileEntity disableNetwork(String dnaId, SocialNetworks socialNetworkToDisable, Token token) {
		// 01. FETCH ACCOUNT
		logger.info("disableNetwork : " + socialNetworkToDisable.name());
		logger.info("disableNetwork : first fetch DnaUserProfileEntity");
		// The null check that follows is the only guard in this method against a missing profile.
		DnaUserProfileEntity oldDnaUserProfileEntity = DnaUserProfileEntity.fetchById(dnaId, token);
		// 02. TEST ACCOUNT IS NOT NULL
		if (oldDnaUserProfileEntity == null) {
			// The exception carries the token's account id, not dnaId.
			throw new EntityNotFoundException("Error throw disable network", token.getAccountId());
		}
		// 03. TEST SOCIAL NETWORK TO DISABLE IS NOT DISABLED ALREADY
		if (socialNetworkToDisable == SocialNetworks.Facebook && oldDnaUserProfileEntity.getFbAccountId() == null) {
			return oldDnaUserProfileEntity;
		}
		// Same test for Vkontakte. Any other network value falls through both checks.
		if (socialNetworkToDisable == SocialNetworks.Vkontakte && oldDnaUserProfileEntity.getVkAccountId() == null) {
			return oldDnaUserProfileEntity;
		}
		// 04. FILL CONTAINER WITH ALL INFO OF THIS ACCOUNT
		AccountContainer accountContainer = AccountContainer.cleanAccountContainer(RegistratorService.LEVEL1_ACCOUNT_SOURCE);
		accountContainer = accountContainer.withDnaUserProfileEntity(oldDnaUserProfileEntity);
		accountContainer = fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly(accountContainer, socialNetworkToDisable, token);
		// Both maps are keyed by table name. The delete map collects primary-key maps from
		// keyMap(), and the put map collects full item maps from toAttributeMap().
		Map<String, List<Map<String, AttributeValue>>> tableKeyMapForDelete = new HashMap<String, List<Map<String, AttributeValue>>>();
		Map<String, List<Map<String, AttributeValue>>> tableItemMapForPut = new HashMap<String, List<Map<String, AttributeValue>>>();
		// RECALCULATE SCORES 
		logger.info("disableNetwork : recalculate scores");
		// Only the surviving network's influence entity feeds the score. Example: disabling
		// Facebook on an account holding both influences gives a one-element list with the
		// Vkontakte influence. If the account has no Vkontakte influence, the list is empty and
		// the score is whatever DnaScoreCalculator returns for an empty list.
		List<Object> influenceList = new ArrayList<Object>();
		if (socialNetworkToDisable == SocialNetworks.Facebook && accountContainer.getVkontakteInfluenceEntity() != null) {
			influenceList.add(accountContainer.getVkontakteInfluenceEntity());
		} else if (socialNetworkToDisable == SocialNetworks.Vkontakte && accountContainer.getFacebookInfluenceEntity() != null) {
			influenceList.add(accountContainer.getFacebookInfluenceEntity());
		}
		Double newScores = DnaScoreCalculator.calculateDnaScores(influenceList);
		// The Double is unboxed with intValue for the log and longValue for the profile, and both
		// drop the fraction: 12.7 logs as 12 and is stored as 12.
		logger.info("disableNetwork : new scores : " + newScores.intValue());
		// create a new DnaUserProfileEntity without the disabled network and its history entity
		DnaUserProfileEntity newDnaUserProfile = null;
		logger.info("disableNetwork : create a history entity");
		// Both branches copy every field of the old profile except the score and the disabled
		// network's account id, attach time and active flag. Those three become null, while
		// creation time and level1 ids carry over unchanged.
		if (socialNetworkToDisable == SocialNetworks.Facebook) {
			newDnaUserProfile = new DnaUserProfileEntity(
				oldDnaUserProfileEntity.getAccountId(),
				oldDnaUserProfileEntity.getName(),
				oldDnaUserProfileEntity.getGender(),
				oldDnaUserProfileEntity.getLocale(),
				oldDnaUserProfileEntity.getEmail(),
				oldDnaUserProfileEntity.getPictureUrl(),
				newScores.longValue(),
				null,
				null,
				null,
				oldDnaUserProfileEntity.getVkAccountId(),
				oldDnaUserProfileEntity.getTimeWhenVkWasAttached(),
				oldDnaUserProfileEntity.isVkActive(),
				oldDnaUserProfileEntity.getTimeWhenAccountWasCreated(),
				oldDnaUserProfileEntity.getLevel1ids());
		} else if (socialNetworkToDisable == SocialNetworks.Vkontakte) {
			// Mirror of the Facebook branch: the Facebook fields are kept and the three Vkontakte
			// fields are nulled.
			newDnaUserProfile = new DnaUserProfileEntity(
				oldDnaUserProfileEntity.getAccountId(),
				oldDnaUserProfileEntity.getName(),
				oldDnaUserProfileEntity.getGender(),
				oldDnaUserProfileEntity.getLocale(),
				oldDnaUserProfileEntity.getEmail(),
				oldDnaUserProfileEntity.getPictureUrl(),
				newScores.longValue(),
				oldDnaUserProfileEntity.getFbAccountId(),
				oldDnaUserProfileEntity.getTimeWhenFbWasAttached(),
				oldDnaUserProfileEntity.isFbActive(),
				null,
				null,
				null,
				oldDnaUserProfileEntity.getTimeWhenAccountWasCreated(),
				oldDnaUserProfileEntity.getLevel1ids());
		}
		// The snapshot is taken from the new profile, so the history row records the state after
		// detaching.
		DnaUserProfileHistoryEntity historyEntity = new DnaUserProfileHistoryEntity(newDnaUserProfile);
		// PUT ENTITIES 
		String dnaUserProfileEntityTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);
		// The account id is copied unchanged into the new profile, so the profile item is written
		// for the same account. The profile and its history go in one batchWrite, one item per
		// table.
		String dnaUserProfileHistoryEntityName = Dynamo.getFinalTableName(DnaUserProfileHistoryEntity.class);
		tableItemMapForPut.put(dnaUserProfileEntityTableName, Lists.newArrayList(newDnaUserProfile.toAttributeMap()));
		tableItemMapForPut.put(dnaUserProfileHistoryEntityName, Lists.newArrayList(historyEntity.toAttributeMap()));
		logger.info("disableNetwork : make batchWrite to put new profile and history");
		// The batchWrite runs before any deletion, so the profile already shows the network as
		// detached when its data rows are removed.
		DynamoCommon.batchWrite(tableItemMapForPut, token);
		// EVENTS 
		logger.info("disableNetwork : build events");
		// Events are built from the old and new profile only, with null for both friend lists.
		// They are saved before any social data of the network is deleted.
		EventQueueBuilder.buildAndSaveEventQueue(
			oldDnaUserProfileEntity,
			null,
			newDnaUserProfile,
			null,
			token);
		// DELETE SOCIAL DATA OF THE DISABLED NETWORK
		if (socialNetworkToDisable == SocialNetworks.Facebook) {
			if (accountContainer.getFacebookInfluenceEntity() != null) {
				tableKeyMapForDelete.put(Dynamo.getFinalTableName(FacebookInfluenceEntity.class), Lists.newArrayList(accountContainer.getFacebookInfluenceEntity().keyMap()));
			}
			if (accountContainer.getFacebookProfileMetaInfo() != null) {
				tableKeyMapForDelete.put(Dynamo.getFinalTableName(FacebookProfileMetaInfo.class), Lists.newArrayList(accountContainer.getFacebookProfileMetaInfo().keyMap()));
			}
			if (accountContainer.getFacebookTokenEntity() != null) {
				tableKeyMapForDelete.put(Dynamo.getFinalTableName(FacebookTokenEntity.class), Lists.newArrayList(accountContainer.getFacebookTokenEntity().keyMap()));
			}
			if (accountContainer.getFacebookUserProfileEntity() != null) {
				tableKeyMapForDelete.put(Dynamo.getFinalTableName(FacebookUserProfileEntity.class), Lists.newArrayList(accountContainer.getFacebookUserProfileEntity().keyMap()));
			}
		} else if (socialNetworkToDisable == SocialNetworks.Vkontakte) {
			// Same four tables for Vkontakte, each added only when the container holds that
			// entity.
			if (accountContainer.getVkontakteInfluenceEntity() != null) {
				tableKeyMapForDelete.put(Dynamo.getFinalTableName(VkontakteInfluenceEntity.class), Lists.newArrayList(accountContainer.getVkontakteInfluenceEntity().keyMap()));
			}
			if (accountContainer.getVkontakteProfileMetaInfo() != null) {
				tableKeyMapForDelete.put(Dynamo.getFinalTableName(VkontakteProfileMetaInfo.class), Lists.newArrayList(accountContainer.getVkontakteProfileMetaInfo().keyMap()));
			}
			if (accountContainer.getVkontakteTokenEntity() != null) {
				tableKeyMapForDelete.put(Dynamo.getFinalTableName(VkontakteTokenEntity.class), Lists.newArrayList(accountContainer.getVkontakteTokenEntity().keyMap()));
			}
			if (accountContainer.getVkontakteUserProfileEntity() != null) {
				tableKeyMapForDelete.put(Dynamo.getFinalTableName(VkontakteUserProfileEntity.class), Lists.newArrayList(accountContainer.getVkontakteUserProfileEntity().keyMap()));
			}
		}
		logger.info("disableNetwork : make batchDelete to remove everything related to " + socialNetworkToDisable.name());
		// If none of the four entities was stored for the network, the map passed here is empty.
		DynamoCommon.batchDelete(tableKeyMapForDelete, token);
		// DELETE ALL SOCIAL FRIEND RELATED TO THIS SOCIAL NETWORK 
		List<SocialFriendsEntity> socialFriendsEntities = accountContainer.getSocialFriendsEntityList();
		if (socialFriendsEntities != null && !socialFriendsEntities.isEmpty()) {
			logger.info("disableNetwork : delete all SocialFriends related to " + socialNetworkToDisable.name());
			SocialFriendsEntity.deleteItems(socialFriendsEntities, token);
		}
		// Returns the in-memory rebuilt profile with its new score; it is not re-read from
		// storage.
		return newDnaUserProfile;
	}

	/**
	 *	MOVES THE GIVEN SOCIAL NETWORK FROM THE ACCOUNT BASED ON USER STATE
	 *  TO THE ACCOUNT BASED ON LEVEL1, TOGETHER WITH ITS RELATED FRIENDS
	 */

	public static AccountContainer remapAccountFromBasedOnUserStateToBasedOnLevel1(Map<String, AccountContainer> containerMap,
		SocialNetworks networkToRemap,
		Token token) {
		logger.info("remapAccountFromBasedOnUserStateToBasedOnLevel1 : start");
		// The map must hold all three sources: the user-state container supplies the profile and
		// influence data, the friends-only container the friends to move, and the level-1
		// container the target profile. A missing entry leaves a null container, and the first
		// getter call on it throws NullPointerException.
		AccountContainer fullAccountContainerBaseOnUserState = containerMap.get(RegistratorService.USER_STATE_SOURCE);
		AccountContainer friendsAccountContainerBase = containerMap.get(RegistratorService.FRIENDS_ONLY_SOURCE);
		AccountContainer accountContainerBaseOnLevel1 = containerMap.get(RegistratorService.LEVEL1_ACCOUNT_SOURCE);
		// MAKE LIST OF WRITE REQUESTS 
		Map<String, List<Map<String, AttributeValue>>> tableKey = new HashMap<String, List<Map<String, AttributeValue>>>();
		String dnaUserProfileEntityTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);
		String facebookUserProfileEntityTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);
		String vkontakteUserProfileEntityTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);
		DnaUserProfileEntity newDnaUserProfileBasedOnUserState = null;
		DnaUserProfileEntity newDnaUserProfileBasedOnLevel1 = null;
		// DNA FOR ACCOUNT BASED ON USER STATE 
		List<Object> newInfluenceListForUserStateBasedAccount = new ArrayList<Object>();
		// The user-state account keeps only the other network's influence. Example when remapping
		// Facebook: with a Vkontakte influence the score is recalculated from it alone; without
		// one the list is empty and the score is 0.
		if (networkToRemap == SocialNetworks.Facebook && fullAccountContainerBaseOnUserState.getVkontakteInfluenceEntity() != null) {
			newInfluenceListForUserStateBasedAccount.add(fullAccountContainerBaseOnUserState.getVkontakteInfluenceEntity());
		} else if (networkToRemap == SocialNetworks.Vkontakte && fullAccountContainerBaseOnUserState.getFacebookInfluenceEntity() != null) {
			newInfluenceListForUserStateBasedAccount.add(fullAccountContainerBaseOnUserState.getFacebookInfluenceEntity());
		}
		// The empty case is mapped straight to 0d, so the calculator is only called with a
		// non-empty list.
		Double newScoreForAccountBasedOnUserState = newInfluenceListForUserStateBasedAccount.isEmpty() ? 0d : DnaScoreCalculator.calculateDnaScores(newInfluenceListForUserStateBasedAccount);
		DnaUserProfileEntity oldDnaUserProfileBasedOnUserState = fullAccountContainerBaseOnUserState.getDnaUserProfileEntity();
		// The user-state profile loses the remapped network's three fields, as in disableNetwork.
		// It keeps its own account id and the other network's fields, so it stays stored as an
		// account with only that network.
		if (networkToRemap == SocialNetworks.Facebook) {
			// CREATE NEW USER ACCOUNT STATE BASED VERSION
			newDnaUserProfileBasedOnUserState = new DnaUserProfileEntity(
				oldDnaUserProfileBasedOnUserState.getAccountId(),
				oldDnaUserProfileBasedOnUserState.getName(),
				oldDnaUserProfileBasedOnUserState.getGender(),
				oldDnaUserProfileBasedOnUserState.getLocale(),
				oldDnaUserProfileBasedOnUserState.getEmail(),
				oldDnaUserProfileBasedOnUserState.getPictureUrl(),
				newScoreForAccountBasedOnUserState.longValue(),
				null,
				null,
				null,
				// VK part
				oldDnaUserProfileBasedOnUserState.getVkAccountId(),
				oldDnaUserProfileBasedOnUserState.getTimeWhenVkWasAttached(),
				oldDnaUserProfileBasedOnUserState.isVkActive(),
				oldDnaUserProfileBasedOnUserState.getTimeWhenAccountWasCreated(),
				oldDnaUserProfileBasedOnUserState.getLevel1ids()
				);
		} else if (networkToRemap == SocialNetworks.Vkontakte) {
			// CREATE NEW USER ACCOUNT STATE BASED VERSION
			newDnaUserProfileBasedOnUserState = new DnaUserProfileEntity(
				oldDnaUserProfileBasedOnUserState.getAccountId(),
				oldDnaUserProfileBasedOnUserState.getName(),
				oldDnaUserProfileBasedOnUserState.getGender(),
				oldDnaUserProfileBasedOnUserState.getLocale(),
				oldDnaUserProfileBasedOnUserState.getEmail(),
				oldDnaUserProfileBasedOnUserState.getPictureUrl(),
				newScoreForAccountBasedOnUserState.longValue(),
				// FB part
				oldDnaUserProfileBasedOnUserState.getFbAccountId(),
				oldDnaUserProfileBasedOnUserState.getTimeWhenFbWasAttached(),
				oldDnaUserProfileBasedOnUserState.isFbActive(),
				// VK part
				null,
				null,
				null,
				oldDnaUserProfileBasedOnUserState.getTimeWhenAccountWasCreated(),
				oldDnaUserProfileBasedOnUserState.getLevel1ids()
				);
		}
		// DNA FOR ACCOUNT BASED ON LEVEL1 
		List<Object> newInfluenceListForLevel1BasedAccount = new ArrayList<Object>();
		// The level-1 account gains the remapped network's influence, taken from the user-state
		// container without a null check, plus its own influence for the other network when
		// present. Example for Vkontakte: user-state Vkontakte influence plus level-1 Facebook
		// influence give a two-element list scored together.
		if (networkToRemap == SocialNetworks.Facebook) {
			newInfluenceListForLevel1BasedAccount.add(fullAccountContainerBaseOnUserState.getFacebookInfluenceEntity());
			if (accountContainerBaseOnLevel1.getVkontakteInfluenceEntity() != null) {
				newInfluenceListForLevel1BasedAccount.add(accountContainerBaseOnLevel1.getVkontakteInfluenceEntity());
			}
		} else if (networkToRemap == SocialNetworks.Vkontakte) {
			newInfluenceListForLevel1BasedAccount.add(fullAccountContainerBaseOnUserState.getVkontakteInfluenceEntity());
			if (accountContainerBaseOnLevel1.getFacebookInfluenceEntity() != null) {
				newInfluenceListForLevel1BasedAccount.add(accountContainerBaseOnLevel1.getFacebookInfluenceEntity());
			}
		}
		// In both branches above at least one element is added, so the 0d shortcut applies only
		// for a network value outside those branches.
		Double newScoreForAccountBasedOnLevel1 = newInfluenceListForLevel1BasedAccount.isEmpty() ? 0d : DnaScoreCalculator.calculateDnaScores(newInfluenceListForLevel1BasedAccount);
		DnaUserProfileEntity oldDnaUserProfileBasedOnLevel1 = accountContainerBaseOnLevel1.getDnaUserProfileEntity();
		// The level-1 profile keeps its identity fields, creation time, level1 ids and its own
		// fields for the other network. For the remapped network it takes the account id from the
		// user-state profile, stamps the attach time with LocalDateTime.now() and sets active to
		// TRUE.
		if (networkToRemap == SocialNetworks.Facebook) {
			// CREATE NEW USER ACCOUNT LEVEL1 BASED VERSION
			newDnaUserProfileBasedOnLevel1 = new DnaUserProfileEntity(
				oldDnaUserProfileBasedOnLevel1.getAccountId(),//accountId, 
				oldDnaUserProfileBasedOnLevel1.getName(),//name, 
				oldDnaUserProfileBasedOnLevel1.getGender(),//gender, 
				oldDnaUserProfileBasedOnLevel1.getLocale(),//locale, 
				oldDnaUserProfileBasedOnLevel1.getEmail(),//email, 
				oldDnaUserProfileBasedOnLevel1.getPictureUrl(),//pictureUrl, 
				newScoreForAccountBasedOnLevel1.longValue(),//score, 
				// FB part
				oldDnaUserProfileBasedOnUserState.getFbAccountId(),
				LocalDateTime.now(),//timeWhenFbWasAttached, 
				Boolean.TRUE,//fbActive, 
				// VK part
				oldDnaUserProfileBasedOnLevel1.getVkAccountId(),//vkAccountId, 
				oldDnaUserProfileBasedOnLevel1.getTimeWhenVkWasAttached(),//timeWhenVkWasAttached, 
				oldDnaUserProfileBasedOnLevel1.isVkActive(),//vkActive, 
				// SHARED PART
				oldDnaUserProfileBasedOnLevel1.getTimeWhenAccountWasCreated(),
				oldDnaUserProfileBasedOnLevel1.getLevel1ids()
				);
		} else if (networkToRemap == SocialNetworks.Vkontakte) {
			// CREATE NEW USER ACCOUNT LEVEL1 BASED VERSION
			newDnaUserProfileBasedOnLevel1 = new DnaUserProfileEntity(
				oldDnaUserProfileBasedOnLevel1.getAccountId(),//accountId, 
				oldDnaUserProfileBasedOnLevel1.getName(),//name, 
				oldDnaUserProfileBasedOnLevel1.getGender(),//gender, 
				oldDnaUserProfileBasedOnLevel1.getLocale(),//locale, 
				oldDnaUserProfileBasedOnLevel1.getEmail(),//email, 
				oldDnaUserProfileBasedOnLevel1.getPictureUrl(),//pictureUrl, 
				newScoreForAccountBasedOnLevel1.longValue(),//score, 
				// FB part
				oldDnaUserProfileBasedOnLevel1.getFbAccountId(),
				oldDnaUserProfileBasedOnLevel1.getTimeWhenFbWasAttached(),//timeWhenFbWasAttached, 
				oldDnaUserProfileBasedOnLevel1.isFbActive(),//fbActive, 
				// VK part
				oldDnaUserProfileBasedOnUserState.getVkAccountId(),//vkAccountId, 
				LocalDateTime.now(),//timeWhenVkWasAttached, 
				Boolean.TRUE,//vkActive, 
				// SHARED PART
				oldDnaUserProfileBasedOnLevel1.getTimeWhenAccountWasCreated(),
				oldDnaUserProfileBasedOnLevel1.getLevel1ids()
				);
		}
		// PUT BOTH DNA ACCOUNTS
		List<Map<String, AttributeValue>> dnaItems = new ArrayList<Map<String, AttributeValue>>();
		// Both rebuilt profiles go under the one DnaUserProfileEntity table name in the same
		// request, user-state first.
		dnaItems.add(newDnaUserProfileBasedOnUserState.toAttributeMap());
		dnaItems.add(newDnaUserProfileBasedOnLevel1.toAttributeMap());
		tableKey.put(dnaUserProfileEntityTableName, dnaItems);
		//--------------------------------------------------------------------------------------
		// MAP SOCIAL ACCOUNT BASED ON USER STATE TO BELONG TO ACCOUNT BASED ON LEVEL1
		//--------------------------------------------------------------------------------------
		String newDnaId = oldDnaUserProfileBasedOnLevel1.getAccountId();
		// The level-1 account id is the target. The copied social profile, social friends and DNA
		// friends below are all mapped to it.
		List<Map<String, AttributeValue>> remapedItems = new ArrayList<Map<String, AttributeValue>>();
		if (networkToRemap == SocialNetworks.Facebook) {
			// Only a put of the remapped copy is queued; no delete of the user-state social
			// profile row is requested in this method.
			FacebookUserProfileEntity facebookUserProfileEntity = fullAccountContainerBaseOnUserState.getFacebookUserProfileEntity();
			// CREATE NEW COPY OF SOCIAL ACCOUNT AND MAP IT TO NEW ACCOUNT 
			FacebookUserProfileEntity newFacebookUserProfileEntity = FacebookUserProfileEntity.createCopyMappedToDifferentDnaAccount(facebookUserProfileEntity, newDnaId);
			// The single remapped item becomes the whole list for the network's user profile table
			// in the shared request.
			remapedItems.add(newFacebookUserProfileEntity.toAttributeMap());
			// PUT ITEMS 
			tableKey.put(facebookUserProfileEntityTableName, remapedItems);
		} else if (networkToRemap == SocialNetworks.Vkontakte) {
			// Same as the Facebook branch, using the Vkontakte user profile from the user-state
			// container.
			VkontakteUserProfileEntity vkontakteUserProfileEntity = fullAccountContainerBaseOnUserState.getVkontakteUserProfileEntity();
			// CREATE NEW COPY OF SOCIAL ACCOUNT AND MAP IT TO NEW ACCOUNT 
			VkontakteUserProfileEntity newVkontakteUserProfileEntity = VkontakteUserProfileEntity.createCopyMappedToDifferentDnaAccount(vkontakteUserProfileEntity, newDnaId);
			remapedItems.add(newVkontakteUserProfileEntity.toAttributeMap());
			// PUT ITEMS 
			tableKey.put(vkontakteUserProfileEntityTableName, remapedItems);
		}
		//--------------------------------------------------------------------------------------
		// REWRITE DNA PROFILE ENTITY HISTORY TO NEW ACCOUNTS 
		//--------------------------------------------------------------------------------------
		String dnaUserProfileHistoryEntityTableName = Dynamo.getFinalTableName(DnaUserProfileHistoryEntity.class);
		// History snapshots come from the two new profiles, so both accounts record their
		// post-remap state in the same batch.
		DnaUserProfileHistoryEntity dnaUserProfileHistoryEntityBasedOnLevel1 = new DnaUserProfileHistoryEntity(newDnaUserProfileBasedOnLevel1);
		DnaUserProfileHistoryEntity dnaUserProfileHistoryEntityBasedOnUserState = new DnaUserProfileHistoryEntity(newDnaUserProfileBasedOnUserState);
		List<Map<String, AttributeValue>> dnaUserProfileHistoryEntityItems = new ArrayList<Map<String, AttributeValue>>();
		dnaUserProfileHistoryEntityItems.add(dnaUserProfileHistoryEntityBasedOnLevel1.toAttributeMap());
		dnaUserProfileHistoryEntityItems.add(dnaUserProfileHistoryEntityBasedOnUserState.toAttributeMap());
		tableKey.put(dnaUserProfileHistoryEntityTableName, dnaUserProfileHistoryEntityItems);
		// MAKE BATCH WRITE ALL AT ONCE  
		logger.info("remapAccountFromBasedOnUserStateToBasedOnLevel1 : make batchWrite to write new Dna accounts and remaped social account");
		// One batchWrite carries the two profiles, the remapped social profile and the two history
		// items across three tables. Friend moves and events start only after it returns.
		DynamoCommon.batchWrite(tableKey, token);
		// move social friends to other account 
		if (!friendsAccountContainerBase.getSocialFriendsEntityList().isEmpty()) {
			logger.info("remapAccountFromBasedOnUserStateToBasedOnLevel1 : delete related social friends from account based on user state");
			// The rows are deleted from the user-state account first. The same in-memory list is
			// then iterated to build copies mapped to newDnaId, which are saved as new rows.
			SocialFriendsEntity.deleteItems(friendsAccountContainerBase.getSocialFriendsEntityList(), token);
			List<SocialFriendsEntity> newFriends = new ArrayList<SocialFriendsEntity>();
			for (SocialFriendsEntity eachFriend : friendsAccountContainerBase.getSocialFriendsEntityList()) {
				newFriends.add(SocialFriendsEntity.createCopyMappedToDifferentDnaAccount(eachFriend, newDnaId));
			}
			logger.info("remapAccountFromBasedOnUserStateToBasedOnLevel1 : add related social friends to account based on Level1");
			// saveList writes the level-1 copies only after the user-state rows were removed.
			SocialFriendsEntity.saveList(newFriends, token);
		}
		// copy dna friends to other account 
		List<DnaFriendsEntity> newDnaFriends = new ArrayList<DnaFriendsEntity>();
		// DNA friends are only copied: each filtered friends-only entry is re-mapped to newDnaId
		// and saved, and the user-state rows stay in place. newDnaFriends stays empty when there
		// are none and is still passed to the events below.
		if (!friendsAccountContainerBase.getDnaFriendsEntityList().isEmpty()) {
			for (DnaFriendsEntity eachFriend : friendsAccountContainerBase.getDnaFriendsEntityList()) {
				newDnaFriends.add(DnaFriendsEntity.createCopyMappedToDifferentDnaAccount(eachFriend, newDnaId));
			}
			logger.info("remapAccountFromBasedOnUserStateToBasedOnLevel1 : copy related dna friends to account based on Level1");
			DnaFriendsEntity.saveList(newDnaFriends, token);
		}
		logger.info("remapAccountFromBasedOnUserStateToBasedOnLevel1 : add new dna account into container based on level1 and return them");
		// Only the profile in the level-1 container is swapped. That container is what this method
		// returns, so the caller sees the rebuilt level-1 profile.
		accountContainerBaseOnLevel1 = accountContainerBaseOnLevel1.withDnaUserProfileEntity(newDnaUserProfileBasedOnLevel1);
		// add events
		logger.info("remapAccountFromBasedOnUserStateToBasedOnLevel1 : build events queue for both accounts");
		// Level-1 events get the old and new level-1 profile, the container's DNA friend list,
		// which this method does not change, and newDnaFriends. User-state events below get only
		// the two profiles, with null friend lists.
		EventQueueBuilder.buildAndSaveEventQueue(
			oldDnaUserProfileBasedOnLevel1,
			accountContainerBaseOnLevel1.getDnaFriendsEntityList(),
			newDnaUserProfileBasedOnLevel1,
			newDnaFriends,
			token);
		EventQueueBuilder.buildAndSaveEventQueue(
			oldDnaUserProfileBasedOnUserState,
			null,
			newDnaUserProfileBasedOnUserState,
			null,
			token);
		return accountContainerBaseOnLevel1;
	}

	/**
	 *	BUILDS A "FRIENDS_ONLY" CONTAINER WITH THE SOCIAL FRIENDS OF THE GIVEN NETWORK
	 *  AND THE DNA FRIENDS WHOSE ACCOUNT OF THAT NETWORK IS AMONG THOSE SOCIAL FRIENDS.
	 *  RETURNS IT TOGETHER WITH THE GIVEN CONTAINER, KEYED BY THEIR SOURCE.
	 */

	public static Map<String, AccountContainer> createContainerWithFriendsOnlyRelatedToSocialNetwork(
		AccountContainer fullAccountContainerBase, SocialNetworks networkToRemap, Token token) {
		// Reads the full container's already-loaded lists. Both getSocialFriendsEntityList and
		// getDnaFriendsEntityList are iterated, so both must be non-null.
		logger.info("createContainerWithFriendsOnlyRelatedToSocialNetwork : start");
		// Holds the raw network account ids of this network's social friends, with the table
		// prefix removed, for matching against DNA friend profiles.
		Set<String> sourcedFriendsIds = new HashSet<String>();
		List<SocialFriendsEntity> relatedSocialFriends = new ArrayList<SocialFriendsEntity>();
		for (SocialFriendsEntity eachFriend : fullAccountContainerBase.getSocialFriendsEntityList()) {
			// Example: a friend id made of the network's table id prefix followed by 123 is kept
			// and contributes 123, while an id starting with another prefix is skipped.
			// replaceFirst reads the prefix as a regular expression.
			if (eachFriend.getFriendId().startsWith(networkToRemap.getTableIdPrefix())) {
				relatedSocialFriends.add(eachFriend);
				sourcedFriendsIds.add(eachFriend.getFriendId().replaceFirst(networkToRemap.getTableIdPrefix(), ""));
			}
		}
		logger.info("createContainerWithFriendsOnlyRelatedToSocialNetwork : there is " + relatedSocialFriends.size() + " related social friends");
		List<DnaFriendsEntity> filteredDnaFriends = new ArrayList<DnaFriendsEntity>();
		List<String> dnaFriendsId = new ArrayList<String>();
		List<DnaUserProfileEntity> dnaProfiles = new ArrayList<DnaUserProfileEntity>();
		// DNA friend rows carry no network tag, so every friend's profile is fetched below to
		// learn which social accounts it has.
		for (DnaFriendsEntity eachFriend : fullAccountContainerBase.getDnaFriendsEntityList()) {
			dnaFriendsId.add(eachFriend.getFriendId());
		}
		Set<String> dnaIdsThatRealyCouldBeOurFriends = new HashSet<String>();
		// With no DNA friends the fetch is skipped and the set stays empty, so no DNA friend is
		// kept.
		if (!dnaFriendsId.isEmpty()) {
			logger.info("createContainerWithFriendsOnlyRelatedToSocialNetwork : ask all DnaUserProfiles with ids that we have in our dnaFriends ids : " + dnaFriendsId.size());
			// One call fetches all friend profiles by id. Its result size is logged and may differ
			// from the number of ids asked for.
			dnaProfiles = DnaUserProfileEntity.fetchByIdList(dnaFriendsId, token);
			logger.info("createContainerWithFriendsOnlyRelatedToSocialNetwork : there are " + dnaProfiles.size() + " profiles : filter them");
			// A DNA friend counts as related when its profile's account id for networkToRemap is
			// among the stripped social friend ids. Example: the social list yields 123 and a
			// friend profile has Facebook id 123, so that friend's DNA account id is kept when
			// remapping Facebook.
			for (DnaUserProfileEntity eachProfile : dnaProfiles) {
				if (networkToRemap == SocialNetworks.Facebook) {
					String socialId = eachProfile.getFbAccountId();
					if (socialId != null && sourcedFriendsIds.contains(socialId)) {
						dnaIdsThatRealyCouldBeOurFriends.add(eachProfile.getAccountId());
					}
				} else if (networkToRemap == SocialNetworks.Vkontakte) {
					String socialId = eachProfile.getVkAccountId();
					if (socialId != null && sourcedFriendsIds.contains(socialId)) {
						dnaIdsThatRealyCouldBeOurFriends.add(eachProfile.getAccountId());
					}
				}
			}
		}
		logger.info("createContainerWithFriendsOnlyRelatedToSocialNetwork : after filtering there are " + dnaIdsThatRealyCouldBeOurFriends.size() + " dna's id that could be our real DNA frined");
		// This second pass keeps the DnaFriendsEntity rows themselves, in the order of the full
		// container's list.
		for (DnaFriendsEntity eachFriend : fullAccountContainerBase.getDnaFriendsEntityList()) {
			if (dnaIdsThatRealyCouldBeOurFriends.contains(eachFriend.getFriendId())) {
				filteredDnaFriends.add(eachFriend);
			}
		}
		logger.info("createContainerWithFriendsOnlyRelatedToSocialNetwork : finaly we have " + filteredDnaFriends.size() + " dna's friends related to this social account");
		// The new container is tagged FRIENDS_ONLY_SOURCE and holds only the two filtered friend
		// lists, both non-null even when empty.
		AccountContainer resultContainer = AccountContainer.cleanAccountContainer(RegistratorService.FRIENDS_ONLY_SOURCE);
		resultContainer = resultContainer.withSocialFriendsEntity(relatedSocialFriends);
		resultContainer = resultContainer.withDnaFriendsEntity(filteredDnaFriends);
		// Keys come from getSource(). The full container is put second, so if it also reported
		// FRIENDS_ONLY_SOURCE it would replace the new one.
		Map<String, AccountContainer> resultMap = new HashMap<String, AccountContainer>();
		resultMap.put(resultContainer.getSource(), resultContainer);
		resultMap.put(fullAccountContainerBase.getSource(), fullAccountContainerBase);
		return resultMap;
	}

	/**
	 * Loads into the container whatever is still missing for its DNA profile and returns the
	 * updated container. Parts already present are neither refetched nor replaced, and null means
	 * not loaded, so an empty friend list counts as loaded. The container's profile must be
	 * non-null, since its ids are read unconditionally.
	 */
	public static AccountContainer fillContainerWithAllInfoBasedOnDnaAccountInIt(AccountContainer accountContainerBase, boolean fillWithFriends, Token token) {
		logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : start");
		AccountContainer resultContainer = accountContainerBase;
		DnaUserProfileEntity dnaUserProfileEntity = resultContainer.getDnaUserProfileEntity();
		if (fillWithFriends && resultContainer.getDnaFriendsEntityList() == null) {
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : fill with DnaFriends");
			// Friend lists are fetched only when fillWithFriends is true and the list is null. The
			// finder returns them sorted by friend id.
			List<DnaFriendsEntity> dnaFriendsEntityList = DnaFriendsEntity.findAllFriendsSortedByFriendId(dnaUserProfileEntity.getAccountId(), token);
			resultContainer = resultContainer.withDnaFriendsEntity(dnaFriendsEntityList);
		}
		if (fillWithFriends && resultContainer.getSocialFriendsEntityList() == null) {
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : fill with SocialFriends");
			List<SocialFriendsEntity> socialFriendsEntitieList = SocialFriendsEntity.findAllFriendsSortedByFriendId(dnaUserProfileEntity.getAccountId(), token);
			resultContainer = resultContainer.withSocialFriendsEntity(socialFriendsEntitieList);
		}
		// Builds one batchGet request. The four Facebook tables are asked for only when the
		// profile has a non-empty Facebook id, and the four Vkontakte tables likewise, each table
		// getting the single key ID = that account id as a string.
		Map<String, List<Map<String, AttributeValue>>> tableKeys = new HashMap<String, List<Map<String, AttributeValue>>>();
		String facebookInfluenceEntityTableName = Dynamo.getFinalTableName(FacebookInfluenceEntity.class);
		String facebookProfileMetaInfoTableName = Dynamo.getFinalTableName(FacebookProfileMetaInfo.class);
		String facebookTokenEntityTableName = Dynamo.getFinalTableName(FacebookTokenEntity.class);
		String facebookUserProfileEntityTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);
		String vkontakteInfluenceEntityTableName = Dynamo.getFinalTableName(VkontakteInfluenceEntity.class);
		String vkontakteProfileMetaInfoTableName = Dynamo.getFinalTableName(VkontakteProfileMetaInfo.class);
		String vkontakteTokenEntityTableName = Dynamo.getFinalTableName(VkontakteTokenEntity.class);
		String vkontakteUserProfileEntityTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);
		if (dnaUserProfileEntity.getFbAccountId() != null && !dnaUserProfileEntity.getFbAccountId().isEmpty()) {
			String accountId = dnaUserProfileEntity.getFbAccountId();
			List<Map<String, AttributeValue>> keyList = new ArrayList<Map<String, AttributeValue>>();
			// One key list object is shared by all four tables of this network and is not changed
			// after the key is added.
			Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
			key.put("ID", new AttributeValue().withS(accountId));
			keyList.add(key);
			// Each table is requested only when its container slot is null. Example: Facebook id
			// set, Vkontakte id null, container already holding FacebookTokenEntity: three tables
			// are requested.
			if (resultContainer.getFacebookInfluenceEntity() == null) {
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : fill with FacebookInfluenceEntity");
				tableKeys.put(facebookInfluenceEntityTableName, keyList);
			}
			if (resultContainer.getFacebookProfileMetaInfo() == null) {
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : fill with FacebookProfileMetaInfo");
				tableKeys.put(facebookProfileMetaInfoTableName, keyList);
			}
			if (resultContainer.getFacebookTokenEntity() == null) {
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : fill with FacebookTokenEntity");
				tableKeys.put(facebookTokenEntityTableName, keyList);
			}
			if (resultContainer.getFacebookUserProfileEntity() == null) {
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : fill with FacebookUserProfileEntity");
				tableKeys.put(facebookUserProfileEntityTableName, keyList);
			}
		}
		// Same key building for Vkontakte with the Vkontakte account id.
		if (dnaUserProfileEntity.getVkAccountId() != null && !dnaUserProfileEntity.getVkAccountId().isEmpty()) {
			String accountId = dnaUserProfileEntity.getVkAccountId();
			List<Map<String, AttributeValue>> keyList = new ArrayList<Map<String, AttributeValue>>();
			Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
			key.put("ID", new AttributeValue().withS(accountId));
			keyList.add(key);
			if (resultContainer.getVkontakteInfluenceEntity() == null) {
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : fill with VkontakteInfluenceEntity");
				tableKeys.put(vkontakteInfluenceEntityTableName, keyList);
			}
			if (resultContainer.getVkontakteProfileMetaInfo() == null) {
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : fill with VkontakteProfileMetaInfo");
				tableKeys.put(vkontakteProfileMetaInfoTableName, keyList);
			}
			if (resultContainer.getVkontakteTokenEntity() == null) {
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : fill with VkontakteTokenEntity");
				tableKeys.put(vkontakteTokenEntityTableName, keyList);
			}
			if (resultContainer.getVkontakteUserProfileEntity() == null) {
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : fill with VkontakteUserProfileEntity");
				tableKeys.put(vkontakteUserProfileEntityTableName, keyList);
			}
		}
		// No missing parts, or no social ids at all, means no storage call.
		if (tableKeys.isEmpty()) {
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : have everything into conatiner already : just return them");
			return resultContainer;
		}
		logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : make batchRequest");
		// The response is read per table name. A missing table entry and an empty list both leave
		// the matching container slot unchanged.
		Map<String, List<Map<String, AttributeValue>>> response = DynamoCommon.batchGet(tableKeys, token);
		logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : there are " + response.keySet().size() + " tables in response");
		List<Map<String, AttributeValue>> facebookInfluenceEntityList = response.get(facebookInfluenceEntityTableName);
		List<Map<String, AttributeValue>> facebookProfileMetaInfoList = response.get(facebookProfileMetaInfoTableName);
		List<Map<String, AttributeValue>> facebookTokenEntityList = response.get(facebookTokenEntityTableName);
		List<Map<String, AttributeValue>> facebookUserProfileEntityList = response.get(facebookUserProfileEntityTableName);
		List<Map<String, AttributeValue>> vkontakteInfluenceEntityList = response.get(vkontakteInfluenceEntityTableName);
		List<Map<String, AttributeValue>> vkontakteProfileMetaInfoList = response.get(vkontakteProfileMetaInfoTableName);
		List<Map<String, AttributeValue>> vkontakteTokenEntityList = response.get(vkontakteTokenEntityTableName);
		List<Map<String, AttributeValue>> vkontakteUserProfileEntityList = response.get(vkontakteUserProfileEntityTableName);
		if (facebookInfluenceEntityList != null && !facebookInfluenceEntityList.isEmpty()) {
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : there is FacebookInfluenceEntity in response : put it into AccountContainer");
			// Only the first item of each list is converted into the entity.
			Map<String, AttributeValue> item = facebookInfluenceEntityList.get(0);
			resultContainer = resultContainer.withFacebookInfluenceEntity(FacebookInfluenceEntity.fromAttributeMap(item));
		}
		if (facebookProfileMetaInfoList != null && !facebookProfileMetaInfoList.isEmpty()) {
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : there is FacebookProfileMetaInfo in response : put it into AccountContainer");
			Map<String, AttributeValue> item = facebookProfileMetaInfoList.get(0);
			resultContainer = resultContainer.withFacebookProfileMetaInfo(FacebookProfileMetaInfo.fromAttributeMap(item));
		}
		if (facebookTokenEntityList != null && !facebookTokenEntityList.isEmpty()) {
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : there is FacebookTokenEntity in response : put it into AccountContainer");
			Map<String, AttributeValue> item = facebookTokenEntityList.get(0);
			resultContainer = resultContainer.withFacebookTokenEntity(FacebookTokenEntity.fromAttributeMap(item));
		}
		if (facebookUserProfileEntityList != null && !facebookUserProfileEntityList.isEmpty()) {
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : there is FacebookUserProfileEntity in response : put it into AccountContainer");
			Map<String, AttributeValue> item = facebookUserProfileEntityList.get(0);
			resultContainer = resultContainer.withFacebookUserProfileEntity(FacebookUserProfileEntity.fromAttributeMap(item));
		}
		// The Vkontakte slots are filled the same way from their own tables.
		if (vkontakteInfluenceEntityList != null && !vkontakteInfluenceEntityList.isEmpty()) {
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : there is VkontakteInfluenceEntity in response : put it into AccountContainer");
			Map<String, AttributeValue> item = vkontakteInfluenceEntityList.get(0);
			resultContainer = resultContainer.withVkontakteInfluenceEntity(VkontakteInfluenceEntity.fromAttributeMap(item));
		}
		if (vkontakteProfileMetaInfoList != null && !vkontakteProfileMetaInfoList.isEmpty()) {
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : there is VkontakteProfileMetaInfo in response : put it into AccountContainer");
			Map<String, AttributeValue> item = vkontakteProfileMetaInfoList.get(0);
			resultContainer = resultContainer.withVkontakteProfileMetaInfo(VkontakteProfileMetaInfo.fromAttributeMap(item));
		}
		if (vkontakteTokenEntityList != null && !vkontakteTokenEntityList.isEmpty()) {
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : there is VkontakteTokenEntity in response : put it into AccountContainer");
			Map<String, AttributeValue> item = vkontakteTokenEntityList.get(0);
			resultContainer = resultContainer.withVkontakteTokenEntity(VkontakteTokenEntity.fromAttributeMap(item));
		}
		if (vkontakteUserProfileEntityList != null && !vkontakteUserProfileEntityList.isEmpty()) {
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : there is VkontakteUserProfileEntity in response : put it into AccountContainer");
			Map<String, AttributeValue> item = vkontakteUserProfileEntityList.get(0);
			resultContainer = resultContainer.withVkontakteUserProfileEntity(VkontakteUserProfileEntity.fromAttributeMap(item));
		}
		// Every update went through the with* return values, so callers must use the returned
		// container.
		return resultContainer;
	}

	/**
	 * Same loading as fillContainerWithAllInfoBasedOnDnaAccountInIt, except that DNA friends are
	 * never loaded, and social friends, when the list is null, are loaded only for the given
	 * network. The network parameter limits only the friends: both networks' entities are still
	 * requested whenever the profile has that network's id.
	 */
	public static AccountContainer fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly(AccountContainer accountContainerBase, SocialNetworks network, Token token) {
		logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : network for friends : " + network.name());
		AccountContainer resultContainer = accountContainerBase;
		DnaUserProfileEntity dnaUserProfileEntity = resultContainer.getDnaUserProfileEntity();
		if (resultContainer.getSocialFriendsEntityList() == null) {
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : fill with SocialFriends from : " + network.name());
			// This per-network finder is what lets disableNetwork delete only the disabled
			// network's social friends.
			List<SocialFriendsEntity> socialFriendsEntitieList = SocialFriendsEntity.findAllFriendsSortedByFriendIdForSocialNetwork(dnaUserProfileEntity.getAccountId(), network, token);
			resultContainer = resultContainer.withSocialFriendsEntity(socialFriendsEntitieList);
		}
		// Key building, request and unpacking below match the other fill method table for table.
		Map<String, List<Map<String, AttributeValue>>> tableKeys = new HashMap<String, List<Map<String, AttributeValue>>>();
		String facebookInfluenceEntityTableName = Dynamo.getFinalTableName(FacebookInfluenceEntity.class);
		String facebookProfileMetaInfoTableName = Dynamo.getFinalTableName(FacebookProfileMetaInfo.class);
		String facebookTokenEntityTableName = Dynamo.getFinalTableName(FacebookTokenEntity.class);
		String facebookUserProfileEntityTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);
		String vkontakteInfluenceEntityTableName = Dynamo.getFinalTableName(VkontakteInfluenceEntity.class);
		String vkontakteProfileMetaInfoTableName = Dynamo.getFinalTableName(VkontakteProfileMetaInfo.class);
		String vkontakteTokenEntityTableName = Dynamo.getFinalTableName(VkontakteTokenEntity.class);
		String vkontakteUserProfileEntityTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);
		// An empty Facebook id is skipped, just like a null one.
		if (dnaUserProfileEntity.getFbAccountId() != null && !dnaUserProfileEntity.getFbAccountId().isEmpty()) {
			String accountId = dnaUserProfileEntity.getFbAccountId();
			List<Map<String, AttributeValue>> keyList = new ArrayList<Map<String, AttributeValue>>();
			Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
			key.put("ID", new AttributeValue().withS(accountId));
			keyList.add(key);
			if (resultContainer.getFacebookInfluenceEntity() == null) {
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : fill with FacebookInfluenceEntity");
				tableKeys.put(facebookInfluenceEntityTableName, keyList);
			}
			if (resultContainer.getFacebookProfileMetaInfo() == null) {
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : fill with FacebookProfileMetaInfo");
				tableKeys.put(facebookProfileMetaInfoTableName, keyList);
			}
			if (resultContainer.getFacebookTokenEntity() == null) {
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : fill with FacebookTokenEntity");
				tableKeys.put(facebookTokenEntityTableName, keyList);
			}
			if (resultContainer.getFacebookUserProfileEntity() == null) {
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : fill with FacebookUserProfileEntity");
				tableKeys.put(facebookUserProfileEntityTableName, keyList);
			}
		}
		// Vkontakte keys use the same single ID attribute.
		if (dnaUserProfileEntity.getVkAccountId() != null && !dnaUserProfileEntity.getVkAccountId().isEmpty()) {
			String accountId = dnaUserProfileEntity.getVkAccountId();
			List<Map<String, AttributeValue> > keyList = new ArrayList<Map<String, AttributeValue>>();
			Map<String, AttributeValue > key = new HashMap<String, AttributeValue>();
			key.put("ID", new AttributeValue().withS(accountId));
			keyList.add(key);
			if (resultContainer.getVkontakteInfluenceEntity() == null) {
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : fill with VkontakteInfluenceEntity");
				tableKeys.put(vkontakteInfluenceEntityTableName, keyList);
			}
			if (resultContainer.getVkontakteProfileMetaInfo() == null) {
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : fill with VkontakteProfileMetaInfo");
				tableKeys.put(vkontakteProfileMetaInfoTableName, keyList);
			}
			if (resultContainer.getVkontakteTokenEntity() == null) {
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : fill with VkontakteTokenEntity");
				tableKeys.put(vkontakteTokenEntityTableName, keyList);
			}
			if (resultContainer.getVkontakteUserProfileEntity() == null) {
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : fill with VkontakteUserProfileEntity");
				tableKeys.put(vkontakteUserProfileEntityTableName, keyList);
			}
		}
		// An early return here still hands back the container with the social friends loaded
		// above.
		if (tableKeys.isEmpty()) {
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : have everything into conatiner already : just return them");
			return resultContainer;
		}
		logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : make batchRequest");
		// A single batchGet fetches every missing part of both networks.
		Map<String, List<Map<String, AttributeValue>>> response = DynamoCommon.batchGet(tableKeys, token);
		logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : there are " + response.keySet().size() + " tables in response");
		List<Map<String, AttributeValue>> facebookInfluenceEntityList = response.get(facebookInfluenceEntityTableName);
		List<Map<String, AttributeValue>> facebookProfileMetaInfoList = response.get(facebookProfileMetaInfoTableName);
		List<Map<String, AttributeValue>> facebookTokenEntityList = response.get(facebookTokenEntityTableName);
		List<Map<String, AttributeValue>> facebookUserProfileEntityList = response.get(facebookUserProfileEntityTableName);
		List<Map<String, AttributeValue>> vkontakteInfluenceEntityList = response.get(vkontakteInfluenceEntityTableName);
		List<Map<String, AttributeValue>> vkontakteProfileMetaInfoList = response.get(vkontakteProfileMetaInfoTableName);
		List<Map<String, AttributeValue>> vkontakteTokenEntityList = response.get(vkontakteTokenEntityTableName);
		List<Map<String, AttributeValue>> vkontakteUserProfileEntityList = response.get(vkontakteUserProfileEntityTableName);
		// Each non-empty response list sets its container slot from its first item; tables absent
		// from the response leave slots as they were.
		if (facebookInfluenceEntityList != null && !facebookInfluenceEntityList.isEmpty()) {
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : there is FacebookInfluenceEntity in response : put it into AccountContainer");
			Map<String, AttributeValue > item = facebookInfluenceEntityList.get(0);
			resultContainer = resultContainer.withFacebookInfluenceEntity(FacebookInfluenceEntity.fromAttributeMap(item));
		}
		if (facebookProfileMetaInfoList != null && !facebookProfileMetaInfoList.isEmpty()) {
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : there is FacebookProfileMetaInfo in response : put it into AccountContainer");
			Map<String, AttributeValue > item = facebookProfileMetaInfoList.get(0);
			resultContainer = resultContainer.withFacebookProfileMetaInfo(FacebookProfileMetaInfo.fromAttributeMap(item));
		}
		if (facebookTokenEntityList != null && !facebookTokenEntityList.isEmpty()) {
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : there is FacebookTokenEntity in response : put it into AccountContainer");
			Map<String, AttributeValue > item = facebookTokenEntityList.get(0);
			resultContainer = resultContainer.withFacebookTokenEntity(FacebookTokenEntity.fromAttributeMap(item));
		}
		if (facebookUserProfileEntityList != null && !facebookUserProfileEntityList.isEmpty()) {
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : there is FacebookUserProfileEntity in response : put it into AccountContainer");
			Map<String, AttributeValue > item = facebookUserProfileEntityList.get(0);
			resultContainer = resultContainer.withFacebookUserProfileEntity(FacebookUserProfileEntity.fromAttributeMap(item));
		}
		if (vkontakteInfluenceEntityList != null && !vkontakteInfluenceEntityList.isEmpty()) {
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : there is VkontakteInfluenceEntity in response : put it into AccountContainer");
			Map<String, AttributeValue > item = vkontakteInfluenceEntityList.get(0);
			resultContainer = resultContainer.withVkontakteInfluenceEntity(VkontakteInfluenceEntity.fromAttributeMap(item));
		}
		if (vkontakteProfileMetaInfoList != null && !vkontakteProfileMetaInfoList.isEmpty()) {
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : there is VkontakteProfileMetaInfo in response : put it into AccountContainer");
			Map<String, AttributeValue > item = vkontakteProfileMetaInfoList.get(0);
			resultContainer = resultContainer.withVkontakteProfileMetaInfo(VkontakteProfileMetaInfo.fromAttributeMap(item));
		}
		if (vkontakteTokenEntityList != null && !vkontakteTokenEntityList.isEmpty()) {
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : there is VkontakteTokenEntity in response : put it into AccountContainer");
			Map<String, AttributeValue > item = vkontakteTokenEntityList.get(0);
			resultContainer = resultContainer.withVkontakteTokenEntity(VkontakteTokenEntity.fromAttributeMap(item));
		}
		if (vkontakteUserProfileEntityList != null && !vkontakteUserProfileEntityList.isEmpty()) {
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : there is VkontakteUserProfileEntity in response : put it into AccountContainer");
			Map<String, AttributeValue > item = vkontakteUserProfileEntityList.get(0);
			resultContainer = resultContainer.withVkontakteUserProfileEntity(VkontakteUserProfileEntity.fromAttributeMap(item));
		}
		// Callers must use this return value rather than accountContainerBase, since updates are
		// applied through the with* results.
		return resultContainer;
	}

}
