/*
 * Registers a Facebook or Vkontakte login against the caller's token and resolves it into a
 * DnaUserProfileEntity stored in DynamoDB. addNetwork starts two lookups at once: one builds a
 * UserState from the access token and loads the stored rows for that social account, and the other
 * loads the Level1Account tied to the token together with its DNA profile. A decision step
 * compares the two AccountContainer results and picks one of five actions, and an action step runs
 * it. Each action reads and writes DynamoDB inside futures on BigBird execution contexts.
 * AccountContainer is an immutable carrier, so each stage builds a new copy instead of changing a
 * shared one.
 */
package services;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;

import calculator.DnaScoreCalculator;
import calculator.NetworksScoreCalculator;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import constants.SocialNetworks;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;
import db.model.CounterEntity;
import db.model.DnaAccountIDBucketEntity;
import db.model.DnaFriendsEntity;
import db.model.DnaUserProfileEntity;
import db.model.DnaUserProfileHistoryEntity;
import db.model.Level1AccountEntity;
import db.model.SocialFriendsEntity;
import db.model.fb.FacebookFormulaArgumentsEntity;
import db.model.fb.FacebookInfluenceEntity;
import db.model.fb.FacebookProfileMetaInfo;
import db.model.fb.FacebookTokenEntity;
import db.model.fb.FacebookUserProfileEntity;
import db.model.vk.VkontakteFormulaArgumentsEntity;
import db.model.vk.VkontakteInfluenceEntity;
import db.model.vk.VkontakteProfileMetaInfo;
import db.model.vk.VkontakteTokenEntity;
import db.model.vk.VkontakteUserProfileEntity;

import entities.interfaces.UserState;

import exceptions.NetworkRegisterException;

import executors.BigBird;

import helpers.SocialGrabber;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.Future;

import util.EventQueueBuilder;
import util.FriendsUtil;

/**
 * Every public method here is static and returns a Scala Future, so callers compose results with
 * flatMap or map. Exceptions thrown inside a Callable or Mapper fail that future and do not reach
 * the caller directly.
 */
public class RegistratorService {

    private static final Logger logger = LoggerFactory.getLogger(RegistratorService.class);

    /**
     * Source tags stamped on each AccountContainer. The decision step and the merge step find
     * containers in an unordered Iterable by comparing these tags, so a container needs the right
     * tag to be picked up.
     */
    public static final String USER_STATE_SOURCE = "USER_STATE_SOURCE";
    public static final String LEVEL1_ACCOUNT_SOURCE = "LEVEL1_ACCOUNT_SOURCE";
    public static final String FRIENDS_ONLY_SOURCE = "FRIENDS_ONLY_SOURCE";
    /**
     * Set by justUpdateAccessTokenAndReturnDnaAccount. This tag matches neither USER_STATE_SOURCE
     * nor LEVEL1_ACCOUNT_SOURCE, so in the merge the token-update result is waited for but skipped
     * when the loop picks containers by source.
     */
    public static final String USER_STATE_SOURCE_BUT_WITH_UPDATED_TOKEN = "USER_STATE_SOURCE_BUT_WITH_UPDATED_TOKEN";
    
    //keys of the map passed between the decision step and the action step
    private static final String ACCOUNT_CONTAINER_BASED_ON_USER_STATE = "ACCOUNT_CONTAINER_BASED_ON_USER_STATE";
    /**
     * The map is untyped (String to Object), so the action step casts each value back. Both steps
     * must use these same keys.
     */
    private static final String ACCOUNT_CONTAINER_BASED_ON_LEVEL1_ACCOUNT = "ACCOUNT_CONTAINER_BASED_ON_LEVEL1_ACCOUNT";
    /**
     * Holds one of the five action labels below. The action step compares it with equals against
     * the same constants.
     */
    private static final String WHAT_TO_DO = "WHAT_TO_DO";
    
    /**
     * These texts are the values stored under WHAT_TO_DO and are also readable in logs. The
     * decision step and the dispatch chain compare the constants themselves, so changing a text is
     * harmless, but adding a case needs a new branch in both steps.
     */
    private static final String NEW_SOCIAL_ACCOUNT_ON_NEW_DEVICE = "New Social Account on new device";
    private static final String ATTACH_EXISTING_DNA_ACCOUNT_TO_NEW_DEVICE = "Attach existing DNA Account to new device";
    private static final String ATTACH_NEW_SOCIAL_ACCOUNT_TO_EXISTING_DNA_ACOUNT = "Attach new Social Account to existing DNA Account";
    private static final String JUST_UPDATE_ACCESS_TOKEN_AND_RETURN_EXISTING_DNA_ACCOUNT = "There is Level1Account with the same DNA Account, so just update access token for Social Network";
    private static final String MERGE_TWO_DIFFERENT_DNA_ACCOUNTS = "Merge two different Dna Accounts (one attached to Level1Account and another to UserState)";
    
    
    /**
     * Entry point. Its result is the DNA profile that the token's login ends up bound to. The
     * expiry argument is a count of seconds as a string, where null or "0" means no expiry is
     * stored. The refresh date is a string parsed by Joda. The returned future fails with
     * NetworkRegisterException when the social account clashes with one already on the DNA
     * account, and with IllegalStateException when no case matches.
     */
    public static Future<DnaUserProfileEntity> addNetwork(
            final String socialNetworkAccessToken, 
            final String numberOfSecondsUntilTokenExpire, 
            final String refreshDate, 
            final SocialNetworks socialNetwork, final Token token) {
        logger.info("addNetwork : start");
        
        // Calls the social network with the access token and loads the stored rows for the
        // returned account id. No DynamoDB read happens until the UserState arrives.
        Future<AccountContainer> fillContainerUsingUserStateFuture = 
                fillContainerUsingUserStateWithDnaFriendsOnly(socialNetworkAccessToken, socialNetwork, token);
        
        // Runs alongside the user-state lookup, because it depends only on the token and not on
        // the social network reply.
        Future<AccountContainer> fillContainerUsingLevel1AccountFuture = 
                fillContainerUsingLevel1AccountWithDnaFriendsOnly(token);
        
        // The list order has no meaning: the decision step finds each container by its source tag,
        // not by position.
        List<Future<AccountContainer>> futureList = Lists.newArrayList(fillContainerUsingLevel1AccountFuture, fillContainerUsingUserStateFuture);
        
        // Sequence completes only when both lookups complete. If either fails, for example the
        // social call rejects the token, the combined future fails and no action runs.
        Future<Iterable<AccountContainer>> iterableFuture = Futures.sequence(futureList, BigBird.commonExecutionContext());
        
        // Outer flatMap on the AWS context. It chains the decision future and then the action
        // future, so the returned future completes only after the chosen action finishes writing.
        return iterableFuture.flatMap(new Mapper<Iterable<AccountContainer>, Future<DnaUserProfileEntity>>() {
            @Override
            public Future<DnaUserProfileEntity> apply(final Iterable<AccountContainer> accountContainers) {
                        
                //this is the place where we have filled containers for further actions
                                
                Future<Map<String, Object>> whatToDoFuture = Futures.future(new Callable<Map<String, Object>>() {
                    // Decision step. It returns the chosen action plus both containers, so that
                    // the next stage, which runs as a separate future, can reach them.
                    @Override
                    public Map<String, Object> call() throws Exception {
                        
                        // Both stay null unless a container with the matching tag is present. The
                        // two fill methods always tag their result with USER_STATE_SOURCE and
                        // LEVEL1_ACCOUNT_SOURCE, so both get set.
                        AccountContainer accountContainerBasedOnUserState = null;
                        AccountContainer accountContainerBasedOnLevel1Account = null;
                        
                        // Assignment by tag makes the result independent of the order in which
                        // sequence returns the two containers.
                        for(AccountContainer eachContainer : accountContainers) {
                            if(eachContainer.source.equals(USER_STATE_SOURCE)) {
                                accountContainerBasedOnUserState = eachContainer; 
                            } else if(eachContainer.source.equals(LEVEL1_ACCOUNT_SOURCE)) {
                                accountContainerBasedOnLevel1Account = eachContainer;
                            }
                        }
                        
                        // The two containers go into the map before the case checks, so every
                        // returned map carries them, whichever case returns it.
                        Map<String, Object> resultMap = new HashMap<>();
                        
                        resultMap.put(ACCOUNT_CONTAINER_BASED_ON_LEVEL1_ACCOUNT, accountContainerBasedOnLevel1Account);
                        resultMap.put(ACCOUNT_CONTAINER_BASED_ON_USER_STATE, accountContainerBasedOnUserState);
                        
                        //1 case : new social account on new device                       
                        if(accountContainerBasedOnLevel1Account.level1AccountEntity == null 
                                && accountContainerBasedOnUserState.dnaUserProfileEntity == null) {           
                            // Case 1: there is no Level1Account for this token, and the social
                            // account has no stored DNA profile. A brand new DNA account will be
                            // created from the UserState.
                            logger.info("Result of fetching Level1Account and UserState : New Social Account on new device");
                            resultMap.put(WHAT_TO_DO, NEW_SOCIAL_ACCOUNT_ON_NEW_DEVICE);
                            return resultMap;
                        } 
                        
                        //2 case : attach existing dna account to new device
                        if(accountContainerBasedOnLevel1Account.level1AccountEntity == null 
                                && accountContainerBasedOnUserState.dnaUserProfileEntity != null) {
                            // Case 2: there is no Level1Account for this token, but the social
                            // account already points to a DNA profile. That profile gets linked to
                            // this token's Level1Account id.
                            logger.info("Result of fetching Level1Account and UserState : Attach existing DNA Account to new device");
                            resultMap.put(WHAT_TO_DO, ATTACH_EXISTING_DNA_ACCOUNT_TO_NEW_DEVICE);
                            return resultMap;
                        } 
                        
                        //3 case : attach new social account to existing dna account (important - double registration)
                        if(accountContainerBasedOnLevel1Account.dnaUserProfileEntity != null 
                                && accountContainerBasedOnUserState.dnaUserProfileEntity == null) {
                            
                            // Case 3: the token's Level1Account has a DNA profile, and the social
                            // account has none. Before allowing the attach, the code checks that
                            // the DNA account does not already hold a different account on the
                            // same network.
                            UserState userState = accountContainerBasedOnUserState.userState;
                            
                            // Example: the Level1Account's DNA profile already has a Facebook
                            // profile with account id "A", and the login is for Facebook id "B".
                            // The ids differ, so this throws. A login with id "A" passes and is
                            // attached again.
                            if(SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Facebook 
                                    && accountContainerBasedOnLevel1Account.facebookUserProfileEntity != null 
                                    && !accountContainerBasedOnLevel1Account.facebookUserProfileEntity.getAccountId().equals(userState.getMe().getId())) {
                                // Throwing inside the Callable fails whatToDoFuture, so
                                // addNetwork's future fails with this exception and no write
                                // happens.
                                throw new NetworkRegisterException("User already registered Facebook account", token.getAccountId());
                            }
                            
                            // Same rule for Vkontakte. The two checks are exclusive because the
                            // user state names exactly one network.
                            if(SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Vkontakte 
                                    && accountContainerBasedOnLevel1Account.vkontakteUserProfileEntity != null 
                                    && !accountContainerBasedOnLevel1Account.vkontakteUserProfileEntity.getAccountId().equals(userState.getMe().getId())) {
                                throw new NetworkRegisterException("User already registered Vkontakte account", token.getAccountId());
                            }                            
                            
                            // Reached when the guard passes: either the DNA account has no profile
                            // on this network yet, or it has the very same social account id.
                            logger.info("Result of fetching Level1Account and UserState : Attach new Social Account to existing DNA Account");
                            resultMap.put(WHAT_TO_DO, ATTACH_NEW_SOCIAL_ACCOUNT_TO_EXISTING_DNA_ACOUNT);
                            return resultMap;
                        } 
                        
                        //4 case : just update access token and get existing dna account data for the result
                        if(accountContainerBasedOnLevel1Account.dnaUserProfileEntity != null 
                                && accountContainerBasedOnUserState.dnaUserProfileEntity != null
                                && accountContainerBasedOnLevel1Account.dnaUserProfileEntity.getAccountId().equals(accountContainerBasedOnUserState.dnaUserProfileEntity.getAccountId())) {
                            
                            // Case 4: both sides point to the same DNA account id. Only the stored
                            // access token needs refreshing, and the existing profile is returned.
                            logger.info("Result of fetching Level1Account and UserState : There is Level1Account with the same DNA Account, so just update access token for Social Network");
                            resultMap.put(WHAT_TO_DO, JUST_UPDATE_ACCESS_TOKEN_AND_RETURN_EXISTING_DNA_ACCOUNT);
                            return resultMap;
                        } 
                        
                        //5 case : merge two different dna accounts
                        if(accountContainerBasedOnLevel1Account.dnaUserProfileEntity != null 
                                && accountContainerBasedOnUserState.dnaUserProfileEntity != null
                                && !accountContainerBasedOnLevel1Account.dnaUserProfileEntity.getAccountId().equals(accountContainerBasedOnUserState.dnaUserProfileEntity.getAccountId())) {
                            
                            // Case 5: the Level1Account and the social account point to two
                            // different DNA accounts, which the remap step will combine.
                            logger.info("Result of fetching Level1Account and UserState : Merge two different Dna Accounts (one attached to Level1Account and another to UserState)");
                            
                            UserState userState = accountContainerBasedOnUserState.userState;
                            
                            // Unlike case 3, any existing profile on this network blocks the
                            // merge, even one with the same social id. That profile would belong
                            // to the Level1 side while the social account already resolves to the
                            // other DNA account.
                            if(SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Facebook 
                                    && accountContainerBasedOnLevel1Account.facebookUserProfileEntity != null) {
                                throw new NetworkRegisterException("User already registered Facebook account", token.getAccountId());
                            }
                            
                            if(SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Vkontakte 
                                    && accountContainerBasedOnLevel1Account.vkontakteUserProfileEntity != null) {
                                throw new NetworkRegisterException("User already registered Vkontakte account", token.getAccountId());
                            }                               
                            
                            // Reached only when the Level1 DNA account has no profile on the
                            // login's network, so moving that network over cannot overwrite one.
                            resultMap.put(WHAT_TO_DO, MERGE_TWO_DIFFERENT_DNA_ACCOUNTS);
                            return resultMap;
                        } 
                        
                        //Level1 account and user state attached to the same dna account - just update access token
                        if(accountContainerBasedOnLevel1Account.dnaUserProfileEntity != null 
                               && accountContainerBasedOnUserState.dnaUserProfileEntity != null
                               && accountContainerBasedOnLevel1Account.dnaUserProfileEntity.getAccountId().equals(accountContainerBasedOnUserState.dnaUserProfileEntity.getAccountId())) {
                            
                            logger.info("Result of fetching Level1Account and UserState : There is Level1Account with the same DNA Account, so just update access token for Social Network");
                            resultMap.put(WHAT_TO_DO, JUST_UPDATE_ACCESS_TOKEN_AND_RETURN_EXISTING_DNA_ACCOUNT);
                            return resultMap;
                        } 
                        // Reached only when no case above returned or threw. The message ends up
                        // as the failure of addNetwork's future.
                        throw new IllegalStateException("Error on first step : There is no logic for current state");
                    }
                }, BigBird.commonExecutionContext());
                        
                // Action step, chained after the decision. It runs exactly one of the five
                // actions, and each action returns its own future of the final DNA profile.
                return whatToDoFuture.flatMap(new Mapper<Map<String, Object>, Future<DnaUserProfileEntity>>() {
                    @Override
                    public Future<DnaUserProfileEntity> apply(Map<String, Object> whatToDoMap) {
                        
                        //this is the place where we run 1 of 5 possible actions, that results DnaUserProfile entity

                        AccountContainer accountContainerBasedOnUserState = (AccountContainer) whatToDoMap.get(ACCOUNT_CONTAINER_BASED_ON_USER_STATE);
                        // Both containers are read from the map whatever the action is. Actions
                        // that need only one of them ignore the other.
                        AccountContainer accountContainerBasedOnLevel1Account = (AccountContainer) whatToDoMap.get(ACCOUNT_CONTAINER_BASED_ON_LEVEL1_ACCOUNT);
                        // The cast cannot fail for the shown decision step, which only ever stores
                        // String constants under this key.
                        String whatToDo = (String) whatToDoMap.get(WHAT_TO_DO);
                        
                        // Dispatch on the label. The chain uses equals on each constant, so a
                        // label missing here falls through to the final else and fails the future.
                        if(whatToDo.equals(NEW_SOCIAL_ACCOUNT_ON_NEW_DEVICE)) {
                            // Only the UserState is passed on, since a new account has no stored
                            // rows to reuse.
                            return createNewAccountOnNewDevice(accountContainerBasedOnUserState.userState, socialNetworkAccessToken, numberOfSecondsUntilTokenExpire, refreshDate, token);
                        } else if(whatToDo.equals(ATTACH_EXISTING_DNA_ACCOUNT_TO_NEW_DEVICE)) {
                            return attachExistingDnaAccountToNewDevice(accountContainerBasedOnUserState, socialNetworkAccessToken, numberOfSecondsUntilTokenExpire, refreshDate, token);
                        } else if(whatToDo.equals(ATTACH_NEW_SOCIAL_ACCOUNT_TO_EXISTING_DNA_ACOUNT)) {
                            return attachNewSocialAccountToExistingDnaAccount(accountContainerBasedOnUserState, accountContainerBasedOnLevel1Account, socialNetworkAccessToken, numberOfSecondsUntilTokenExpire, refreshDate, token);
                        } else if(whatToDo.equals(JUST_UPDATE_ACCESS_TOKEN_AND_RETURN_EXISTING_DNA_ACCOUNT)) { 
                            // This action returns an AccountContainer instead of a profile, so it
                            // is followed by a mapping to its DNA profile. That profile is the
                            // user-state side's, which in case 4 has the same account id as the
                            // Level1 side.
                            return justUpdateAccessTokenAndReturnDnaAccount(accountContainerBasedOnUserState, socialNetworkAccessToken, numberOfSecondsUntilTokenExpire, refreshDate, token)
                                    .flatMap(new Mapper<AccountContainer, Future<DnaUserProfileEntity>>() {
                                        @Override
                                        public Future<DnaUserProfileEntity> apply(final AccountContainer accountContainer) {
                                            
                                            // The profile is already in memory. This future only
                                            // adapts the type so the branch returns a Future of
                                            // DnaUserProfileEntity like the others.
                                            return Futures.future(new Callable<DnaUserProfileEntity>() {
                                                @Override
                                                public DnaUserProfileEntity call() throws Exception {
                                                    return accountContainer.dnaUserProfileEntity;
                                                }
                                            }, BigBird.commonExecutionContext());
                                        }
                                    }, BigBird.commonExecutionContext());
                        } else if(whatToDo.equals(MERGE_TWO_DIFFERENT_DNA_ACCOUNTS)) {
                            return mergeTwoDifferentDnaAccounts(accountContainerBasedOnUserState, accountContainerBasedOnLevel1Account, socialNetworkAccessToken, numberOfSecondsUntilTokenExpire, refreshDate, token);
                        } else {
                            // Only reachable if WHAT_TO_DO held a value other than the five
                            // constants.
                            throw new IllegalStateException("Error on first step : There is no logic for current state");
                        }           
                    }
                }, BigBird.commonExecutionContext());            
            }
        }, BigBird.awsExecutionContext());                
    }
    
    /**
     * Merges two DNA accounts for case 5. It refreshes the token row and loads full data for both
     * sides in parallel, then hands both to DnaAccountService, which moves the login's network
     * over to the Level1 account. The result is the profile returned by that remap.
     */
    public static Future<DnaUserProfileEntity> mergeTwoDifferentDnaAccounts(
            final AccountContainer containerBasedOnUserState, 
            final AccountContainer containerBasedOnLevel1Account,
            final String socialNetworkAccessToken, 
            final String numberOfSecondsUntilTokenExpire, 
            final String refreshDateAsString, 
            final Token token) {
        logger.info("mergeTwoDifferentDnaAccounts : start");
        
        logger.info("mergeTwoDifferentDnaAccounts : first update access token");
        
        // The login's network is the one to move. The decision guard already ensured that the
        // Level1 DNA account has no profile on it.
        final SocialNetworks networkToRemap = SocialNetworks.valueOf(containerBasedOnUserState.userState.getSocialNetworkName());
        
        // Starts the token write straight away. Its future joins the sequence below, so the remap
        // runs only after the token row has been updated.
        Future<AccountContainer> updatedContainerBasedOnUserStateFuture = justUpdateAccessTokenAndReturnDnaAccount(containerBasedOnUserState, socialNetworkAccessToken, numberOfSecondsUntilTokenExpire, refreshDateAsString, token);
        
        // Loads the full data for the user-state side's DNA account. The true flag here and false
        // below are the only difference between the two loads.
        Future<AccountContainer> fullAccountContainerBasedOnUserStateFuture = Futures.future(new Callable<AccountContainer>() {
            @Override
            public AccountContainer call() throws Exception {
                return DnaAccountService.fillContainerWithAllInfoBasedOnDnaAccountInIt(containerBasedOnUserState, true, token);
            }
        }, BigBird.awsExecutionContext());
        
        // Runs at the same time as the two futures above. The three do not depend on each other.
        Future<AccountContainer> fullAccountContainerBasedOnLevel1Future = Futures.future(new Callable<AccountContainer>() {
            @Override
            public AccountContainer call() throws Exception {
                return DnaAccountService.fillContainerWithAllInfoBasedOnDnaAccountInIt(containerBasedOnLevel1Account, false, token);
            }
        }, BigBird.awsExecutionContext());
        
        List<Future<AccountContainer>> futureList = Lists.newArrayList(
                                                        updatedContainerBasedOnUserStateFuture, 
                                                        fullAccountContainerBasedOnUserStateFuture, 
                                                        fullAccountContainerBasedOnLevel1Future);
                                                
        // If any of the three fails, for example a token write error, the remap never runs and the
        // merge future fails.
        Future<Iterable<AccountContainer>> iterableFuture = Futures.sequence(futureList, BigBird.awsExecutionContext());

        Future<DnaUserProfileEntity> remapFuture = iterableFuture.flatMap(new Mapper<Iterable<AccountContainer>, Future<DnaUserProfileEntity>>() {
            @Override
            public Future<DnaUserProfileEntity> apply(final Iterable<AccountContainer> containers) {
                return Futures.future(new Callable<DnaUserProfileEntity>() {
                    @Override
                    public DnaUserProfileEntity call() throws Exception {
                        
                        // If no container with a matching tag comes back, the variable stays null
                        // and is used as is in the calls below.
                        AccountContainer fullAccountContainerBasedOnUserState = null;
                        AccountContainer fullAccountContainerBasedOnLevel1 = null;
                        
                        // The token-update container carries
                        // USER_STATE_SOURCE_BUT_WITH_UPDATED_TOKEN, so neither branch picks it.
                        // Only the two full containers are used.
                        for(AccountContainer eachContainer : containers) {
                            if(eachContainer.getSource().equals(USER_STATE_SOURCE)) {
                                fullAccountContainerBasedOnUserState = eachContainer; 
                            } else if(eachContainer.getSource().equals(LEVEL1_ACCOUNT_SOURCE)) {
                                fullAccountContainerBasedOnLevel1 = eachContainer;
                            }
                        }
                        
                        // Builds a map of containers, keyed by source, holding the user-state
                        // side's friends for the network being moved.
                        Map<String, AccountContainer> friendsContainer = DnaAccountService.createContainerWithFriendsOnlyRelatedToSocialNetwork(
                                                                            fullAccountContainerBasedOnUserState, networkToRemap, token);
                                                
                        // Adds the full Level1 container to the same map under its own tag, so the
                        // remap call gets both sides in one map.
                        friendsContainer.put(fullAccountContainerBasedOnLevel1.getSource(), fullAccountContainerBasedOnLevel1);
                        
                        // The remap's returned container carries the surviving DNA profile. That
                        // profile becomes the result of the merge and of addNetwork.
                        AccountContainer containerWithResult = DnaAccountService.remapAccountFromBasedOnUserStateToBasedOnLevel1(friendsContainer, networkToRemap, token);
                             
                        return containerWithResult.dnaUserProfileEntity;                                
                    }
                }, BigBird.awsExecutionContext());
            }
        }, BigBird.awsExecutionContext());
        
        return remapFuture;
    }

    
    /**
     * Case 1 action. It creates every row for a new DNA account: friend rows, network profile,
     * meta info, influence, token, Level1Account link, DNA profile and a history snapshot. It then
     * bumps the global counter, adds the new id to the bucket table and builds the event queue.
     * The id is taken from the social account, so the token's account id only appears in the
     * Level1Account row and the profile's level1 ids.
     */
    public static Future<DnaUserProfileEntity> createNewAccountOnNewDevice(
            final UserState userState, 
            final String socialNetworkAccessToken, 
            final String numberOfSecondsUntilTokenExpire, 
            final String refreshDateAsString, 
            final Token token) {
        logger.info("createNewAccountOnNewDevice : start");
                
        // The new DNA id is the network's table id prefix directly followed by the social account
        // id, with no separator added here.
        final String dnaAccountId = SocialNetworks.valueOf(userState.getSocialNetworkName()).getTableIdPrefix() + userState.getMe().getId();
        
        // Friend lookup runs first. All writes happen in the mapped step, after the friend list is
        // known.
        Future<List<Object>> friendsListFuture = FriendsUtil.devideFriends(userState, dnaAccountId, token);
        
        return friendsListFuture.flatMap(new Mapper<List<Object>, Future<DnaUserProfileEntity>>() {
            @Override
            public Future<DnaUserProfileEntity> apply(final List<Object> mixedFriendList) {                
                
                return Futures.future(new Callable<DnaUserProfileEntity>() {
                    @Override
                    public DnaUserProfileEntity call() throws Exception {

                        // Expiry is counted from the moment of this call: "3600" gives now plus
                        // one hour, and null or "0" gives null. A non-numeric value throws
                        // NumberFormatException, which fails the future before anything is
                        // written.
                        LocalDateTime timeWhenTokenWillBeExpired = 
                                numberOfSecondsUntilTokenExpire != null && !numberOfSecondsUntilTokenExpire.equals("0") ? 
                                        LocalDateTime.now().plusSeconds(Integer.parseInt(numberOfSecondsUntilTokenExpire)) : null;                                       
                        // Stays null when the string is missing, empty or unparsable. A parse
                        // error is only logged, so a bad refresh date never stops registration.
                        LocalDateTime refreshDateTime = null;
                        
                        if(refreshDateAsString != null && !refreshDateAsString.isEmpty()) {
                            try {
                                refreshDateTime = LocalDateTime.parse(refreshDateAsString);
                            } catch(Exception ex) {
                                logger.error("createNewAccountOnNewDevice : Error when parse refresh date : " + refreshDateAsString, ex);
                            }                    
                        } 
                        
                        // Table name to list of items, later sent as one batch write. Each table
                        // gets exactly one item in this method.
                        Map<String, List<Map<String, AttributeValue>>> tableKeyMap = new HashMap<>();   
                        
                        List<SocialFriendsEntity> socialFriendsEntities = new ArrayList<>();
                        List<DnaFriendsEntity> dnaFriendsEntities = new ArrayList<>();
                        
                        // The friend helper returns a mixed list. Entries of any other type are
                        // skipped.
                        for(Object eachFriend : mixedFriendList) {
                            if(eachFriend instanceof SocialFriendsEntity) {
                                socialFriendsEntities.add((SocialFriendsEntity) eachFriend);
                            } else if(eachFriend instanceof DnaUserProfileEntity) {
                                DnaUserProfileEntity friendProfile = (DnaUserProfileEntity) eachFriend;
                                // A DNA friend row is owned by the new dnaAccountId and copies the
                                // friend profile's id, score, name, gender, locale, email, picture
                                // and creation time at this moment.
                                DnaFriendsEntity dnaFriendsEntity = 
                                        new DnaFriendsEntity(dnaAccountId, friendProfile.getAccountId(), friendProfile.getScores(), friendProfile.getName(),
                                                               friendProfile.getGender(), friendProfile.getLocale(),friendProfile.getEmail(), friendProfile.getPictureUrl(), friendProfile.getTimeWhenAccountWasCreated());
                                dnaFriendsEntities.add(dnaFriendsEntity);
                            }
                        }
                        
                        // Friend rows are saved through their own calls before the batch write. If
                        // a later step fails, these rows stay saved.
                        if(!socialFriendsEntities.isEmpty()) {
                            logger.info("createNewAccountOnNewDevice : first save SocialFriendsEntity's");
                            SocialFriendsEntity.saveList(socialFriendsEntities, token);
                        }
                        
                        if(!dnaFriendsEntities.isEmpty()) {
                            logger.info("createNewAccountOnNewDevice : next save DnaFriendsEntity's");
                            DnaFriendsEntity.saveList(dnaFriendsEntities, token);
                        }
                        
                        // Set only by the Facebook or Vkontakte branch below. Both branches also
                        // fill tableKeyMap with the network-specific rows.
                        DnaUserProfileEntity dnaUserProfileEntity = null;                        
                        
                        // valueOf throws IllegalArgumentException when the stored network name
                        // matches no enum constant, which fails the future.
                        if(SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Facebook) {
                            logger.info("createNewAccountOnNewDevice : create all entities based on Facebook profile");
                            String fbAccountId = userState.getMe().getId();
                            
                            // Formula arguments are read from storage on every registration. The
                            // influence is computed from them and the profile meta info built from
                            // the UserState.
                            FacebookFormulaArgumentsEntity facebookFormulaArgumentsEntity = FacebookFormulaArgumentsEntity.fetch(token);                            
                            FacebookProfileMetaInfo facebookProfileMetaInfo = util.Mapper.mapToFacebookProfileMetaInfo(userState);                            
                            FacebookInfluenceEntity facebookInfluenceEntity = NetworksScoreCalculator.calculateFbInfluence(facebookProfileMetaInfo, facebookFormulaArgumentsEntity);
                            FacebookUserProfileEntity facebookUserProfileEntity = util.Mapper.mapToFacebookUserProfileEntity(userState, dnaAccountId);
                            FacebookTokenEntity facebookTokenEntity =  
                                    new FacebookTokenEntity(fbAccountId, socialNetworkAccessToken, timeWhenTokenWillBeExpired, refreshDateTime, LocalDateTime.now());
                            
                            String level1accountId = token.getAccountId();
                            // Links the caller's token account id to the new DNA id, so that later
                            // lookups by token find this account.
                            Level1AccountEntity level1AccountEntity = new Level1AccountEntity(level1accountId, dnaAccountId);
                            
                            // Raw list, because the score calculator takes influences of any
                            // network. Here it holds only the Facebook influence.
                            List listInfluences = new ArrayList<>();
                            listInfluences.add(facebookInfluenceEntity);
                            
                            // longValue truncates toward zero, so a computed score of 12.9 is
                            // stored as 12.
                            Double scores = DnaScoreCalculator.calculateDnaScores(listInfluences);                           
                            dnaUserProfileEntity = util.Mapper.createNewDnaUserProfileEntity(dnaAccountId, userState, scores.longValue(), level1accountId);
                            
                            //prepare items for batchWrite request
                            String facebookProfileMetaInfoTableName = Dynamo.getFinalTableName(FacebookProfileMetaInfo.class);
                            // Table names are resolved per entity class. Each becomes a key in the
                            // batch map, with one item per table.
                            String facebookInfluenceEntityTableName = Dynamo.getFinalTableName(FacebookInfluenceEntity.class);
                            String facebookUserProfileEntityTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);
                            String facebookTokenEntityTableName = Dynamo.getFinalTableName(FacebookTokenEntity.class);
                            String level1AccountEntityTableName = Dynamo.getFinalTableName(Level1AccountEntity.class);
                            String dnaUserProfileEntityTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);
                            
                            // Each entity is converted to a DynamoDB attribute map, so the batch
                            // write sends plain items and no typed objects.
                            List<Map<String, AttributeValue>> facebookProfileMetaInfoItems = new ArrayList<>();
                            facebookProfileMetaInfoItems.add(facebookProfileMetaInfo.toAttributeMap());
                            tableKeyMap.put(facebookProfileMetaInfoTableName, facebookProfileMetaInfoItems);
                            
                            List<Map<String, AttributeValue>> facebookInfluenceEntityItems = new ArrayList<>();
                            facebookInfluenceEntityItems.add(facebookInfluenceEntity.toAttributeMap());
                            tableKeyMap.put(facebookInfluenceEntityTableName, facebookInfluenceEntityItems);
                            
                            List<Map<String, AttributeValue>> facebookUserProfileEntityItems = new ArrayList<>();
                            facebookUserProfileEntityItems.add(facebookUserProfileEntity.toAttributeMap());
                            tableKeyMap.put(facebookUserProfileEntityTableName, facebookUserProfileEntityItems);
                            
                            List<Map<String, AttributeValue>> facebookTokenEntityItems = new ArrayList<>();
                            facebookTokenEntityItems.add(facebookTokenEntity.toAttributeMap());
                            tableKeyMap.put(facebookTokenEntityTableName, facebookTokenEntityItems);
                            
                            List<Map<String, AttributeValue>> level1AccountEntityItems = new ArrayList<>();
                            level1AccountEntityItems.add(level1AccountEntity.toAttributeMap());
                            tableKeyMap.put(level1AccountEntityTableName, level1AccountEntityItems);
                            
                            List<Map<String, AttributeValue>> dnaUserProfileEntityItems = new ArrayList<>();
                            dnaUserProfileEntityItems.add(dnaUserProfileEntity.toAttributeMap());
                            tableKeyMap.put(dnaUserProfileEntityTableName, dnaUserProfileEntityItems);
                            
                        } else if(SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Vkontakte) {
                            // Mirrors the Facebook branch with the Vkontakte entities. The score
                            // again comes from a single influence, and the same six tables get one
                            // item each.
                            logger.info("createNewAccountOnNewDevice : create all entities based on Vkontakte profile");
                            String vkAccountId = userState.getMe().getId();
                            
                            // Formula arguments for Vkontakte are fetched fresh, just as for
                            // Facebook.
                            VkontakteFormulaArgumentsEntity vkotakteFormulaArgumentsEntity = VkontakteFormulaArgumentsEntity.fetch(token);
                            VkontakteProfileMetaInfo vkontakteProfileMetaInfo = util.Mapper.mapToVkontakteProfileMetaInfo(userState);
                            VkontakteInfluenceEntity vkontakteInfluenceEntity = NetworksScoreCalculator.calculateVkInfluence(vkontakteProfileMetaInfo, vkotakteFormulaArgumentsEntity);
                            VkontakteUserProfileEntity vkontakteUserProfileEntity = util.Mapper.mapToVkontakteUserProfileEntity(userState, dnaAccountId);
                            VkontakteTokenEntity vkontakteTokenEntity = 
                                    new VkontakteTokenEntity(vkAccountId, socialNetworkAccessToken, timeWhenTokenWillBeExpired, refreshDateTime, LocalDateTime.now());
                            
                            String level1accountId = token.getAccountId();
                            Level1AccountEntity level1AccountEntity = new Level1AccountEntity(level1accountId, dnaAccountId);
                            
                            List listInfluences = new ArrayList<>();
                            listInfluences.add(vkontakteInfluenceEntity);
                            
                            Double scores = DnaScoreCalculator.calculateDnaScores(listInfluences);                           
                            // Same truncation of the score as in the Facebook branch.
                            dnaUserProfileEntity = util.Mapper.createNewDnaUserProfileEntity(dnaAccountId, userState, scores.longValue(), level1accountId);                           
                            
                            //prepare items for batchWrite request
                            String vkontakteProfileMetaInfoTableName = Dynamo.getFinalTableName(VkontakteProfileMetaInfo.class);
                            String vkontakteInfluenceEntityTableName = Dynamo.getFinalTableName(VkontakteInfluenceEntity.class);
                            String vkontakteUserProfileEntityTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);
                            String vkontakteTokenEntityTableName = Dynamo.getFinalTableName(VkontakteTokenEntity.class);
                            String level1AccountEntityTableName = Dynamo.getFinalTableName(Level1AccountEntity.class);
                            String dnaUserProfileEntityTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);
                            
                            List<Map<String, AttributeValue>> vkontakteProfileMetaInfoItems = new ArrayList<>();
                            vkontakteProfileMetaInfoItems.add(vkontakteProfileMetaInfo.toAttributeMap());
                            tableKeyMap.put(vkontakteProfileMetaInfoTableName, vkontakteProfileMetaInfoItems);
                            
                            List<Map<String, AttributeValue>> vkontakteInfluenceEntityItems = new ArrayList<>();
                            vkontakteInfluenceEntityItems.add(vkontakteInfluenceEntity.toAttributeMap());
                            tableKeyMap.put(vkontakteInfluenceEntityTableName, vkontakteInfluenceEntityItems);
                            
                            List<Map<String, AttributeValue>> vkontakteUserProfileEntityItems = new ArrayList<>();
                            vkontakteUserProfileEntityItems.add(vkontakteUserProfileEntity.toAttributeMap());
                            tableKeyMap.put(vkontakteUserProfileEntityTableName, vkontakteUserProfileEntityItems);
                            
                            List<Map<String, AttributeValue>> vkontakteTokenEntityItems = new ArrayList<>();
                            vkontakteTokenEntityItems.add(vkontakteTokenEntity.toAttributeMap());
                            tableKeyMap.put(vkontakteTokenEntityTableName, vkontakteTokenEntityItems);
 
                            List<Map<String, AttributeValue>> level1AccountEntityItems = new ArrayList<>();
                            level1AccountEntityItems.add(level1AccountEntity.toAttributeMap());
                            tableKeyMap.put(level1AccountEntityTableName, level1AccountEntityItems);
                            
                            List<Map<String, AttributeValue>> dnaUserProfileEntityItems = new ArrayList<>();
                            dnaUserProfileEntityItems.add(dnaUserProfileEntity.toAttributeMap());
                            tableKeyMap.put(dnaUserProfileEntityTableName, dnaUserProfileEntityItems);
                        }
                        
                        // A history row is written with the new profile in the same batch, so the
                        // profile and its first history entry go together.
                        String dnaUserProfileHistoryEntityTableName = Dynamo.getFinalTableName(DnaUserProfileHistoryEntity.class);
                        
                        // Built from whatever profile the network branch produced.
                        DnaUserProfileHistoryEntity dnaUserProfileHistoryEntity = new DnaUserProfileHistoryEntity(dnaUserProfileEntity);                        
                        List<Map<String, AttributeValue>> dnaUserProfileHistoryEntityItems = new ArrayList<>();
                        dnaUserProfileHistoryEntityItems.add(dnaUserProfileHistoryEntity.toAttributeMap());
                        tableKeyMap.put(dnaUserProfileHistoryEntityTableName, dnaUserProfileHistoryEntityItems);
                        
                        logger.info("createNewAccountOnNewDevice : make batchWrite request");
                        // All profile, token, link and history rows go in one batch write. The
                        // friend rows were already saved above, and the counter and bucket updates
                        // come only after this call returns.
                        DynamoCommon.batchWrite(tableKeyMap, token);
                        
                        //update counter in separate table
                        CounterEntity.nextGlobalCounter("created-dna-accounts", token);
                        
                        //add dna account to bucket table
                        DnaAccountIDBucketEntity.addToBucket(dnaUserProfileEntity.getAccountId(), token);
                                        
                        // Null for the old profile and old friend list, because a new account has
                        // no previous state to compare against. Only the new profile and its DNA
                        // friends are passed.
                        logger.info("createNewAccountOnNewDevice : build event queue");
                        EventQueueBuilder.buildAndSaveEventQueue(null, null, dnaUserProfileEntity, dnaFriendsEntities, token);  
                        
                        return dnaUserProfileEntity;
                    }
                }, BigBird.awsExecutionContext());
            }
        }, BigBird.awsExecutionContext());
    }
            
    /**
     * Case 2 action. It links an existing DNA account to the caller's token without touching
     * friends, scores or network profiles. The access token row is rewritten, the token's account
     * id is added to the profile's level1 ids, and a Level1Account row is written, all in one
     * batch.
     */
    public static Future<DnaUserProfileEntity> attachExistingDnaAccountToNewDevice(
            final AccountContainer containerBasedOnUserState, 
            final String socialNetworkAccessToken, 
            final String numberOfSecondsUntilTokenExpire, 
            final String refreshDateAsString, 
            final Token token) {
        logger.info("attachExistingDnaAccountToNewDevice : start");
        
        return Futures.future(new Callable<DnaUserProfileEntity>() {
            @Override
            public DnaUserProfileEntity call() throws Exception {
                
                // One item per table, for at most three tables: the network token, the DNA profile
                // and the Level1Account.
                Map<String, List<Map<String, AttributeValue>>> tableKeyMap = new HashMap<>();
                
                // Same expiry rule as elsewhere: a count of seconds from now, or null for null or
                // "0".
                LocalDateTime timeWhenTokenWillBeExpired = 
                                numberOfSecondsUntilTokenExpire != null && !numberOfSecondsUntilTokenExpire.equals("0") ? 
                                        LocalDateTime.now().plusSeconds(Integer.parseInt(numberOfSecondsUntilTokenExpire)) : null;   
                
                LocalDateTime refreshDateTime = null;
                
                if(refreshDateAsString != null && !refreshDateAsString.isEmpty()) {
                    try {
                        refreshDateTime = LocalDateTime.parse(refreshDateAsString);
                    } catch(Exception ex) {
                        logger.error("attachExistingDnaAccountToNewDevice: Error when parse refresh date : " + refreshDateAsString, ex);
                    }                    
                }
                                        
                UserState userState = containerBasedOnUserState.userState;
                DnaUserProfileEntity oldDnaUserProfileEntity = containerBasedOnUserState.dnaUserProfileEntity;
                
                // Only Facebook and Vkontakte get a token row. Any other network name leaves the
                // token out of the batch.
                if(SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Facebook) {
                    logger.info("attachExistingDnaAccountToNewDevice : lets update access token for Facebook account");
                    
                    // The stored token entity found by the user-state lookup is needed here,
                    // because its account id keys the new token row. The old token value is
                    // replaced.
                    FacebookTokenEntity facebookTokenEntity = containerBasedOnUserState.facebookTokenEntity;
                    FacebookTokenEntity updatedFacebookTokenEntity = new FacebookTokenEntity(
                                                                            facebookTokenEntity.getAccountId(), 
                                                                            socialNetworkAccessToken, 
                                                                            timeWhenTokenWillBeExpired, 
                                                                            refreshDateTime, 
                                                                            LocalDateTime.now());
                    
                    String tableName = Dynamo.getFinalTableName(FacebookTokenEntity.class);
                    Map<String, AttributeValue> item = updatedFacebookTokenEntity.toAttributeMap();
                    // Lists.newArrayList wraps the single item in the list shape that the batch
                    // map expects.
                    tableKeyMap.put(tableName, Lists.newArrayList(item));                    
                } else if(SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Vkontakte) {
                    logger.info("attachExistingDnaAccountToNewDevice : lets update access token for Vkontakte account");
                    
                    VkontakteTokenEntity vkontakteTokenEntity = containerBasedOnUserState.vkontakteTokenEntity;
                    VkontakteTokenEntity updatedVkontakteTokenEntity = new VkontakteTokenEntity(
                                                                            vkontakteTokenEntity.getAccountId(), 
                                                                            socialNetworkAccessToken, 
                                                                            timeWhenTokenWillBeExpired, 
                                                                            refreshDateTime, 
                                                                            LocalDateTime.now());
                    
                    String tableName = Dynamo.getFinalTableName(VkontakteTokenEntity.class);
                    Map<String, AttributeValue> item = updatedVkontakteTokenEntity.toAttributeMap();
                    tableKeyMap.put(tableName, Lists.newArrayList(item));                     
                }
                
                logger.info("attachExistingDnaAccountToNewDevice : link new Level1AccountEntity with DnaUserProfileEntity");
                // A set, so if the token's account id is already listed it is not added twice. For
                // example, {"L1"} plus "L2" gives {"L1","L2"}, and {"L1"} plus "L1" stays {"L1"}.
                Set<String> level1Ids = new HashSet<>();
                level1Ids.addAll(oldDnaUserProfileEntity.getLevel1ids());
                level1Ids.add(token.getAccountId());
                
                // The profile is rebuilt field by field from the stored one. Only the level1 ids
                // change, and the scores and attach times are carried over as they were.
                DnaUserProfileEntity newDnaUserProfile = new DnaUserProfileEntity(
                                                            oldDnaUserProfileEntity.getAccountId(), 
                                                            oldDnaUserProfileEntity.getName(), 
                                                            oldDnaUserProfileEntity.getGender(), 
                                                            oldDnaUserProfileEntity.getLocale(), 
                                                            oldDnaUserProfileEntity.getEmail(), 
                                                            oldDnaUserProfileEntity.getPictureUrl(), 
                                                            oldDnaUserProfileEntity.getScores(),
                                                            oldDnaUserProfileEntity.getFbAccountId(), 
                                                            oldDnaUserProfileEntity.getTimeWhenFbWasAttached(), 
                                                            oldDnaUserProfileEntity.isFbActive(), 
                                                            oldDnaUserProfileEntity.getVkAccountId(), 
                                                            oldDnaUserProfileEntity.getTimeWhenVkWasAttached(), 
                                                            oldDnaUserProfileEntity.isVkActive(), 
                                                            oldDnaUserProfileEntity.getTimeWhenAccountWasCreated(), 
                                                            level1Ids);
                
                String tableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);
                Map<String, AttributeValue> item = newDnaUserProfile.toAttributeMap();
                tableKeyMap.put(tableName, Lists.newArrayList(item));
                
                logger.info("attachExistingDnaAccountToNewDevice : create new Level1AccountEntity");
                // Maps the caller's token account id to the existing DNA id. This is the same
                // shape of link that createNewAccountOnNewDevice writes.
                Level1AccountEntity newLevel1AccountEntity = new Level1AccountEntity(token.getAccountId(), newDnaUserProfile.getAccountId());
                
                tableName = Dynamo.getFinalTableName(Level1AccountEntity.class);
                item = newLevel1AccountEntity.toAttributeMap();
                tableKeyMap.put(tableName, Lists.newArrayList(item));                
                
                logger.info("attachExistingDnaAccountToNewDevice : make batchWrite to save new Level1AccountEntity and updated TokenEntity");
                // The three rows go in one request. Unlike the create and attach actions, no
                // history row and no event queue are written here.
                DynamoCommon.batchWrite(tableKeyMap, token);
                
                // Returns the rebuilt profile in memory. Nothing is fetched again after the write.
                return newDnaUserProfile;
            }
        }, BigBird.awsExecutionContext());
    }
    
    /**
     * Refreshes the stored access token for the login's network and returns the user-state
     * container carrying the new token entity, retagged so the merge can tell it apart. Case 4
     * uses its DNA profile as the final result, and the merge uses it only to order the token
     * write before the remap.
     */
    public static Future<AccountContainer> justUpdateAccessTokenAndReturnDnaAccount(
            final AccountContainer containerBasedOnUserState, 
            final String socialNetworkAccessToken, 
            final String numberOfSecondsUntilTokenExpire, 
            final String refreshDateAsString, 
            final Token token) {
        logger.info("justUpdateAccessTokenAndReturnDnaAccount : start");
        
        return Futures.future(new Callable<AccountContainer>() {
            @Override
            public AccountContainer call() throws Exception {
                      
                // The with methods return new containers, so the caller's container is never
                // changed. Only result is reassigned.
                AccountContainer result = containerBasedOnUserState;
                
                UserState userState = containerBasedOnUserState.userState;
                                 
                // The expiry is worked out from the moment the Callable runs, not from when the
                // call was scheduled.
                LocalDateTime timeWhenTokenWillBeExpired = 
                                numberOfSecondsUntilTokenExpire != null && !numberOfSecondsUntilTokenExpire.equals("0") ? 
                                        LocalDateTime.now().plusSeconds(Integer.parseInt(numberOfSecondsUntilTokenExpire)) : null;                                             
                
                LocalDateTime refreshDateTime = null;
                
                if(refreshDateAsString != null && !refreshDateAsString.isEmpty()) {
                    try {
                        refreshDateTime = LocalDateTime.parse(refreshDateAsString);
                    } catch(Exception ex) {
                        logger.error("attachNewSocialAccountToExistingDnaAccount: Error when parse refresh date : " + refreshDateAsString, ex);
                    }                    
                }         
                
                // Exactly one network branch runs. For any other name the container keeps its old
                // token entities and is still retagged.
                if(SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Facebook) {
                    logger.info("justUpdateAccessTokenAndReturnDnaAccount : update FacebookTokenEntity");                    
                    // Keyed by the social account id from the UserState. The returned entity
                    // replaces the container's Facebook token.
                    FacebookTokenEntity newFacebookTokenEntity = 
                            FacebookTokenEntity.updateToken(userState.getMe().getId(), socialNetworkAccessToken, timeWhenTokenWillBeExpired, refreshDateTime, token);
                    result = result.withFacebookTokenEntity(newFacebookTokenEntity);
                } else if(SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Vkontakte) {
                    logger.info("justUpdateAccessTokenAndReturnDnaAccount : update VkontakteTokenEntity");
                    VkontakteTokenEntity newVkontakteTokenEntity = 
                            VkontakteTokenEntity.updateToken(userState.getMe().getId(), socialNetworkAccessToken, timeWhenTokenWillBeExpired, refreshDateTime, token);
                    // Only the Vkontakte token is replaced, and the container keeps any Facebook
                    // token it already had.
                    result = result.withVkontakteTokenEntity(newVkontakteTokenEntity);
                }      
                
                logger.info("justUpdateAccessTokenAndReturnDnaAccount : return  AccountContainer with new token in it");
                // The new tag keeps the merge loop from mistaking this container for the full
                // user-state container.
                return result.withSource(USER_STATE_SOURCE_BUT_WITH_UPDATED_TOKEN);
            }
        }, BigBird.awsExecutionContext());
    }
    
    /**
     * Case 3 action. It adds the login's network to the DNA account already linked to the token.
     * It saves the new friend rows, writes that network's profile, meta info, influence and token,
     * rewrites the Level1Account link, and recomputes the DNA score from both networks'
     * influences. The result is the updated profile, saved with a history row and followed by an
     * event queue built from the old and new state.
     */
    public static Future<DnaUserProfileEntity> attachNewSocialAccountToExistingDnaAccount(
            final AccountContainer containerBasedOnUserState, 
            final AccountContainer containerBasedOnLevel1Account, 
            final String socialNetworkAccessToken, 
            final String numberOfSecondsUntilTokenExpire, 
            final String refreshDateAsString, 
            final Token token) {
        logger.info("attachNewSocialAccountToExistingDnaAccount : start");
        
        final UserState userState = containerBasedOnUserState.userState;                
        // Every new row is keyed to the Level1 side's DNA id, not to one derived from the social
        // account, so the new network lands on the existing account.
        final String dnaAccountId = containerBasedOnLevel1Account.dnaUserProfileEntity.getAccountId();
         
        // Friends are split against the existing DNA id, so the new DNA friend rows below are
        // owned by it.
        Future<List<Object>> friendsListFuture = FriendsUtil.devideFriends(userState, dnaAccountId, token);
        
        return friendsListFuture.flatMap(new Mapper<List<Object>, Future<DnaUserProfileEntity>>() {
            @Override
            public Future<DnaUserProfileEntity> apply(final List<Object> mixedFriendList) {                
                
                return Futures.future(new Callable<DnaUserProfileEntity>() {
                    @Override
                    public DnaUserProfileEntity call() throws Exception {

                        // Same expiry rule: "3600" gives now plus 3600 seconds, and null or "0"
                        // leaves the expiry empty.
                        LocalDateTime timeWhenTokenWillBeExpired = 
                                        numberOfSecondsUntilTokenExpire != null && !numberOfSecondsUntilTokenExpire.equals("0") ? 
                                                LocalDateTime.now().plusSeconds(Integer.parseInt(numberOfSecondsUntilTokenExpire)) : null;                   
                        
                        LocalDateTime refreshDateTime = null;
                        
                        if(refreshDateAsString != null && !refreshDateAsString.isEmpty()) {
                            try {
                                refreshDateTime = LocalDateTime.parse(refreshDateAsString);
                            } catch(Exception ex) {
                                logger.error("attachNewSocialAccountToExistingDnaAccount: Error when parse refresh date : " + refreshDateAsString, ex);
                            }                    
                        }                                 
                        
                        // One batch map for all rows that are not friends. The friend rows are
                        // written just below, through their own calls.
                        Map<String, List<Map<String, AttributeValue>>> tableKeyMap = new HashMap<>();
                        
                        List<SocialFriendsEntity> socialFriendsEntities = new ArrayList<>();
                        List<DnaFriendsEntity> dnaFriendsEntities = new ArrayList<>();
                        
                        // Same split as when creating an account: social friends are stored as
                        // given, while DNA friend profiles become DnaFriendsEntity rows owned by
                        // the existing DNA id.
                        for(Object eachFriend : mixedFriendList) {
                            if(eachFriend instanceof SocialFriendsEntity) {
                                socialFriendsEntities.add((SocialFriendsEntity) eachFriend);
                            } else if(eachFriend instanceof DnaUserProfileEntity) {
                                DnaUserProfileEntity friendProfile = (DnaUserProfileEntity) eachFriend;
                                DnaFriendsEntity dnaFriendsEntity = 
                                        new DnaFriendsEntity(dnaAccountId, friendProfile.getAccountId(), friendProfile.getScores(), friendProfile.getName(),
                                                               friendProfile.getGender(), friendProfile.getLocale(),friendProfile.getEmail(), friendProfile.getPictureUrl(), friendProfile.getTimeWhenAccountWasCreated());
                                dnaFriendsEntities.add(dnaFriendsEntity);
                            }
                        }
                        
                        // These saves come before the batch write, so friend rows exist even if
                        // the batch later fails.
                        if(!socialFriendsEntities.isEmpty()) {
                            logger.info("attachNewSocialAccountToExistingDnaAccount : first save SocialFriendsEntity's");
                            SocialFriendsEntity.saveList(socialFriendsEntities, token);
                        }
                        
                        if(!dnaFriendsEntities.isEmpty()) {
                            logger.info("attachNewSocialAccountToExistingDnaAccount : next save DnaFriendsEntity's");
                            DnaFriendsEntity.saveList(dnaFriendsEntities, token);
                        }
                        
                        // The old profile and old friend list are held back for the event queue,
                        // which compares them with the new profile and the newly created friends.
                        DnaUserProfileEntity oldDnaUserProfileEntity = containerBasedOnLevel1Account.dnaUserProfileEntity;
                        List<DnaFriendsEntity> oldDnaFriendList = containerBasedOnLevel1Account.dnaFriendsEntityList;
                        
                        // Both influences feed the new score: the one just computed for the
                        // login's network and the stored one of the other network taken from the
                        // Level1 container.
                        FacebookInfluenceEntity facebookInfluenceEntity = null;
                        VkontakteInfluenceEntity vkontakteInfluenceEntity = null;
                        
                        // Raw list holding one influence of each network, in Vkontakte then
                        // Facebook order, in both branches.
                        List listInfluences = new ArrayList<>();
                        DnaUserProfileEntity finalDnaUserProfileEntity = null;                        
                        
                        if(SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Facebook) {
                            logger.info("attachNewSocialAccountToExistingDnaAccount : create all entities based on Facebook profile");
                            String fbAccountId = userState.getMe().getId();
                            
                            FacebookFormulaArgumentsEntity facebookFormulaArgumentsEntity = FacebookFormulaArgumentsEntity.fetch(token);                            
                            FacebookProfileMetaInfo facebookProfileMetaInfo = util.Mapper.mapToFacebookProfileMetaInfo(userState);                            
                            facebookInfluenceEntity = NetworksScoreCalculator.calculateFbInfluence(facebookProfileMetaInfo, facebookFormulaArgumentsEntity);
                            FacebookUserProfileEntity facebookUserProfileEntity = util.Mapper.mapToFacebookUserProfileEntity(userState, dnaAccountId);
                            FacebookTokenEntity facebookTokenEntity =  
                                    new FacebookTokenEntity(fbAccountId, socialNetworkAccessToken, timeWhenTokenWillBeExpired, refreshDateTime, LocalDateTime.now());
                            
                            String level1accountId = token.getAccountId();
                            Level1AccountEntity level1AccountEntity = new Level1AccountEntity(level1accountId, dnaAccountId);
                            
                            // The Vkontakte influence comes from the Level1 side. It is null when
                            // the DNA account has no Vkontakte data, and the list then holds that
                            // null.
                            vkontakteInfluenceEntity = containerBasedOnLevel1Account.vkontakteInfluenceEntity;
                            listInfluences.add(vkontakteInfluenceEntity);
                            listInfluences.add(facebookInfluenceEntity);
                            
                            // The score is recomputed over both networks and, as elsewhere,
                            // truncated by longValue.
                            Double scores = DnaScoreCalculator.calculateDnaScores(listInfluences);                           
                            
                            // Copies identity fields, Vkontakte fields, creation time and level1
                            // ids from the old profile. It sets the new score, the Facebook
                            // account id, the attach time (now) and marks Facebook active.
                            finalDnaUserProfileEntity = new DnaUserProfileEntity(
                                                                oldDnaUserProfileEntity.getAccountId(),
                                                                oldDnaUserProfileEntity.getName(),
                                                                oldDnaUserProfileEntity.getGender(),
                                                                oldDnaUserProfileEntity.getLocale(),
                                                                oldDnaUserProfileEntity.getEmail(),
                                                                oldDnaUserProfileEntity.getPictureUrl(),
                                                                scores.longValue(),
                                                                fbAccountId,
                                                                LocalDateTime.now(),
                                                                Boolean.TRUE,
                                                                oldDnaUserProfileEntity.getVkAccountId(),
                                                                oldDnaUserProfileEntity.getTimeWhenVkWasAttached(),
                                                                oldDnaUserProfileEntity.isVkActive(),
                                                                oldDnaUserProfileEntity.getTimeWhenAccountWasCreated(),
                                                                oldDnaUserProfileEntity.getLevel1ids());    
                            
                            //prepare items for batchWrite request
                            String facebookProfileMetaInfoTableName = Dynamo.getFinalTableName(FacebookProfileMetaInfo.class);
                            // Same six tables as when creating an account, with the DNA profile
                            // item replaced by the updated profile.
                            String facebookInfluenceEntityTableName = Dynamo.getFinalTableName(FacebookInfluenceEntity.class);
                            String facebookUserProfileEntityTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);
                            String facebookTokenEntityTableName = Dynamo.getFinalTableName(FacebookTokenEntity.class);
                            String level1AccountEntityTableName = Dynamo.getFinalTableName(Level1AccountEntity.class);
                            String dnaUserProfileEntityTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);
                            
                            List<Map<String, AttributeValue>> facebookProfileMetaInfoItems = new ArrayList<>();
                            facebookProfileMetaInfoItems.add(facebookProfileMetaInfo.toAttributeMap());
                            tableKeyMap.put(facebookProfileMetaInfoTableName, facebookProfileMetaInfoItems);
                            
                            List<Map<String, AttributeValue>> facebookInfluenceEntityItems = new ArrayList<>();
                            facebookInfluenceEntityItems.add(facebookInfluenceEntity.toAttributeMap());
                            tableKeyMap.put(facebookInfluenceEntityTableName, facebookInfluenceEntityItems);
                            
                            List<Map<String, AttributeValue>> facebookUserProfileEntityItems = new ArrayList<>();
                            facebookUserProfileEntityItems.add(facebookUserProfileEntity.toAttributeMap());
                            tableKeyMap.put(facebookUserProfileEntityTableName, facebookUserProfileEntityItems);
                            
                            List<Map<String, AttributeValue>> facebookTokenEntityItems = new ArrayList<>();
                            facebookTokenEntityItems.add(facebookTokenEntity.toAttributeMap());
                            tableKeyMap.put(facebookTokenEntityTableName, facebookTokenEntityItems);
                            
                            List<Map<String, AttributeValue>> level1AccountEntityItems = new ArrayList<>();
                            level1AccountEntityItems.add(level1AccountEntity.toAttributeMap());
                            tableKeyMap.put(level1AccountEntityTableName, level1AccountEntityItems);
                            
                            List<Map<String, AttributeValue>> dnaUserProfileEntityItems = new ArrayList<>();
                            // Writing the profile under its existing account id replaces the
                            // stored profile item in the same batch as the new network rows.
                            dnaUserProfileEntityItems.add(finalDnaUserProfileEntity.toAttributeMap());
                            tableKeyMap.put(dnaUserProfileEntityTableName, dnaUserProfileEntityItems);
                            
                        } else if(SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Vkontakte) {
                            // Mirror of the Facebook branch: it computes the Vkontakte influence
                            // and reuses the stored Facebook influence from the Level1 side.
                            logger.info("attachNewSocialAccountToExistingDnaAccount : create all entities based on Vkontakte profile");
                            String vkAccountId = userState.getMe().getId();
                                                        
                            VkontakteFormulaArgumentsEntity vkotakteFormulaArgumentsEntity = VkontakteFormulaArgumentsEntity.fetch(token);
                            VkontakteProfileMetaInfo vkontakteProfileMetaInfo = util.Mapper.mapToVkontakteProfileMetaInfo(userState);
                            vkontakteInfluenceEntity = NetworksScoreCalculator.calculateVkInfluence(vkontakteProfileMetaInfo, vkotakteFormulaArgumentsEntity);
                            VkontakteUserProfileEntity vkontakteUserProfileEntity = util.Mapper.mapToVkontakteUserProfileEntity(userState, dnaAccountId);
                            VkontakteTokenEntity vkontakteTokenEntity = 
                                    new VkontakteTokenEntity(vkAccountId, socialNetworkAccessToken, timeWhenTokenWillBeExpired, refreshDateTime, LocalDateTime.now());
                            
                            String level1accountId = token.getAccountId();
                            Level1AccountEntity level1AccountEntity = new Level1AccountEntity(level1accountId, dnaAccountId);
                            
                            // Null when the DNA account has no Facebook data. It is added to the
                            // influence list unchecked, just as in the other branch.
                            facebookInfluenceEntity = containerBasedOnLevel1Account.facebookInfluenceEntity;
                            listInfluences.add(vkontakteInfluenceEntity);
                            listInfluences.add(facebookInfluenceEntity);
                            
                            Double scores = DnaScoreCalculator.calculateDnaScores(listInfluences);                           
                            
                            // Keeps the Facebook fields as stored and sets the Vkontakte account
                            // id, the attach time (now) and the active flag. Level1 ids stay as
                            // they were.
                            finalDnaUserProfileEntity = new DnaUserProfileEntity(
                                                                oldDnaUserProfileEntity.getAccountId(),
                                                                oldDnaUserProfileEntity.getName(),
                                                                oldDnaUserProfileEntity.getGender(),
                                                                oldDnaUserProfileEntity.getLocale(),
                                                                oldDnaUserProfileEntity.getEmail(),
                                                                oldDnaUserProfileEntity.getPictureUrl(),
                                                                scores.longValue(),
                                                                oldDnaUserProfileEntity.getFbAccountId(),
                                                                oldDnaUserProfileEntity.getTimeWhenFbWasAttached(),
                                                                oldDnaUserProfileEntity.isFbActive(),
                                                                vkAccountId,
                                                                LocalDateTime.now(),
                                                                Boolean.TRUE,
                                                                oldDnaUserProfileEntity.getTimeWhenAccountWasCreated(),
                                                                oldDnaUserProfileEntity.getLevel1ids());                              
                            
                            //prepare items for batchWrite request
                            String vkontakteProfileMetaInfoTableName = Dynamo.getFinalTableName(VkontakteProfileMetaInfo.class);
                            String vkontakteInfluenceEntityTableName = Dynamo.getFinalTableName(VkontakteInfluenceEntity.class);
                            String vkontakteUserProfileEntityTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);
                            String vkontakteTokenEntityTableName = Dynamo.getFinalTableName(VkontakteTokenEntity.class);
                            String level1AccountEntityTableName = Dynamo.getFinalTableName(Level1AccountEntity.class);
                            String dnaUserProfileEntityTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);
                            
                            List<Map<String, AttributeValue>> vkontakteProfileMetaInfoItems = new ArrayList<>();
                            vkontakteProfileMetaInfoItems.add(vkontakteProfileMetaInfo.toAttributeMap());
                            tableKeyMap.put(vkontakteProfileMetaInfoTableName, vkontakteProfileMetaInfoItems);
                            
                            List<Map<String, AttributeValue>> vkontakteInfluenceEntityItems = new ArrayList<>();
                            vkontakteInfluenceEntityItems.add(vkontakteInfluenceEntity.toAttributeMap());
                            tableKeyMap.put(vkontakteInfluenceEntityTableName, vkontakteInfluenceEntityItems);
                            
                            List<Map<String, AttributeValue>> vkontakteUserProfileEntityItems = new ArrayList<>();
                            vkontakteUserProfileEntityItems.add(vkontakteUserProfileEntity.toAttributeMap());
                            tableKeyMap.put(vkontakteUserProfileEntityTableName, vkontakteUserProfileEntityItems);
                            
                            List<Map<String, AttributeValue>> vkontakteTokenEntityItems = new ArrayList<>();
                            vkontakteTokenEntityItems.add(vkontakteTokenEntity.toAttributeMap());
                            tableKeyMap.put(vkontakteTokenEntityTableName, vkontakteTokenEntityItems);
 
                            List<Map<String, AttributeValue>> level1AccountEntityItems = new ArrayList<>();
                            level1AccountEntityItems.add(level1AccountEntity.toAttributeMap());
                            tableKeyMap.put(level1AccountEntityTableName, level1AccountEntityItems);
                            
                            List<Map<String, AttributeValue>> dnaUserProfileEntityItems = new ArrayList<>();
                            dnaUserProfileEntityItems.add(finalDnaUserProfileEntity.toAttributeMap());
                            tableKeyMap.put(dnaUserProfileEntityTableName, dnaUserProfileEntityItems);
                        }     
                        
                        logger.info("attachNewSocialAccountToExistingDnaAccount : make batchWrite request");                        
                        // A history row for the updated profile joins the same batch, so the
                        // profile change and its history are written together.
                        String dnaUserProfileHistoryEntityTableName = Dynamo.getFinalTableName(DnaUserProfileHistoryEntity.class);
                        
                        DnaUserProfileHistoryEntity dnaUserProfileHistoryEntity = new DnaUserProfileHistoryEntity(finalDnaUserProfileEntity);                        
                        List<Map<String, AttributeValue>> dnaUserProfileHistoryEntityItems = new ArrayList<>();
                        dnaUserProfileHistoryEntityItems.add(dnaUserProfileHistoryEntity.toAttributeMap());
                        tableKeyMap.put(dnaUserProfileHistoryEntityTableName, dnaUserProfileHistoryEntityItems);
                        
                        // One batch for profile, network rows, Level1Account link and history. The
                        // event queue is built only after it returns.
                        DynamoCommon.batchWrite(tableKeyMap, token);
                        
                        logger.info("attachNewSocialAccountToExistingDnaAccount : build events queue");
                        // Unlike the create action, the old profile and old DNA friend list are
                        // passed, giving the queue builder a before and after of the account.
                        EventQueueBuilder.buildAndSaveEventQueue(oldDnaUserProfileEntity, oldDnaFriendList, finalDnaUserProfileEntity, dnaFriendsEntities, token);  
                        
                        // Returns the profile built in memory. It is not read back from storage.
                        return finalDnaUserProfileEntity;
                    }
                }, BigBird.awsExecutionContext());
            }
        }, BigBird.awsExecutionContext());
    }
            
    /**
     * Builds the user-state side's container in two chained stages. First it asks the social
     * network for a UserState and batch-loads the four stored rows for that network keyed by the
     * social account id. Then, if the stored network profile names a DNA id, it loads that DNA
     * profile and its DNA friends. Missing rows simply leave container fields null, and the
     * decision step reads those nulls as "not registered".
     */
    public static Future<AccountContainer> fillContainerUsingUserStateWithDnaFriendsOnly(
            final String socialNetworkAccessToken, 
            final SocialNetworks socialNetwork, 
            final Token token) {
        logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : fill container based on UserState");
        
        // Network call made with the access token. Its failure fails every later stage and
        // addNetwork itself.
        Future<UserState> userStateFuture = SocialGrabber.constructUserStateFromSocialNetworkWithAccessToken(socialNetworkAccessToken, socialNetwork, token);
        
        Future<AccountContainer> accountContainerWithoutDnaProfileFuture = userStateFuture
                .flatMap(new Mapper<UserState, Future<AccountContainer>>() {
                    @Override
                    public Future<AccountContainer> apply(final UserState userState) {
                        
                        return Futures.future(new Callable<AccountContainer>() {
                            @Override
                            public AccountContainer call() throws Exception {
                                
                                logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : userState was constructed : accountId : " + userState.getMe().getId() 
                                                + " social network : " + userState.getSocialNetworkName());
                                logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : construct batch request to DynamoDB based on user state");
                                
                                // Every result of this method carries USER_STATE_SOURCE, which the
                                // decision step relies on.
                                AccountContainer accountContainer = AccountContainer.cleanAccountContainer(USER_STATE_SOURCE);
                                accountContainer = accountContainer.withUserState(userState);
                                
                                String accountId = userState.getMe().getId();
                                
                                // Table name to list of keys for a single batchGet. Only the
                                // login's network's four tables are requested.
                                Map<String, List<Map<String, AttributeValue>>> tableKeys = new HashMap<>();  
                                
                                String facebookInfluenceEntityTableName = Dynamo.getFinalTableName(FacebookInfluenceEntity.class);
                                String facebookProfileMetaInfoTableName = Dynamo.getFinalTableName(FacebookProfileMetaInfo.class);
                                String facebookTokenEntityTableName = Dynamo.getFinalTableName(FacebookTokenEntity.class);
                                String facebookUserProfileEntityTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);
                                
                                String vkontakteInfluenceEntityTableName = Dynamo.getFinalTableName(VkontakteInfluenceEntity.class);
                                String vkontakteProfileMetaInfoTableName = Dynamo.getFinalTableName(VkontakteProfileMetaInfo.class);
                                String vkontakteTokenEntityTableName = Dynamo.getFinalTableName(VkontakteTokenEntity.class);
                                String vkontakteUserProfileEntityTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);
                                
                                // One key map is shared by all four table entries, because each of
                                // these tables is keyed by "ID" with the social account id.
                                if(SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Facebook) {
                                    List<Map<String, AttributeValue>> keyList = new ArrayList<>();
                                    Map<String, AttributeValue> key = new HashMap<>();
                                    keyList.add(key);
                                    
                                    tableKeys.put(facebookInfluenceEntityTableName, keyList);
                                    
                                    // Safe to fill in after the first put, because the map stores
                                    // a reference to the same keyList and key objects. All four
                                    // entries see the "ID" value.
                                    key.put("ID", new AttributeValue().withS(accountId));
                                    
                                    tableKeys.put(facebookProfileMetaInfoTableName, keyList);
                                    tableKeys.put(facebookTokenEntityTableName, keyList);
                                    tableKeys.put(facebookUserProfileEntityTableName, keyList);
                                } else if(SocialNetworks.valueOf(userState.getSocialNetworkName()) == SocialNetworks.Vkontakte) {
                                    List<Map<String, AttributeValue>> keyList = new ArrayList<>();
                                    Map<String, AttributeValue> key = new HashMap<>();
                                    keyList.add(key);
                                    
                                    tableKeys.put(vkontakteInfluenceEntityTableName, keyList);
                                    
                                    key.put("ID", new AttributeValue().withS(accountId));
                                    
                                    tableKeys.put(vkontakteProfileMetaInfoTableName, keyList);
                                    tableKeys.put(vkontakteTokenEntityTableName, keyList);
                                    tableKeys.put(vkontakteUserProfileEntityTableName, keyList);
                                }
                                
                                logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : make batchRequest");
                                // The request is built only from the login's network branch. A
                                // network name matching neither branch sends an empty request.
                                Map<String, List<Map<String, AttributeValue>>> response =  DynamoCommon.batchGet(tableKeys, token);
                                
                                // Logs how many tables came back, which may be fewer than
                                // requested when rows are missing.
                                logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : there are " + 
                                                    response.keySet().size() + " tables in response");
                                                                
                                // Lists for the network that was not requested come back null from
                                // the response map. The null and empty checks below cover that, as
                                // well as rows that are absent.
                                List<Map<String, AttributeValue>> facebookInfluenceEntityList = response.get(facebookInfluenceEntityTableName);
                                List<Map<String, AttributeValue>> facebookProfileMetaInfoList = response.get(facebookProfileMetaInfoTableName);
                                List<Map<String, AttributeValue>> facebookTokenEntityList = response.get(facebookTokenEntityTableName);
                                List<Map<String, AttributeValue>> facebookUserProfileEntityList = response.get(facebookUserProfileEntityTableName);
                                
                                List<Map<String, AttributeValue>> vkontakteInfluenceEntityList = response.get(vkontakteInfluenceEntityTableName);
                                List<Map<String, AttributeValue>> vkontakteProfileMetaInfoList = response.get(vkontakteProfileMetaInfoTableName);
                                List<Map<String, AttributeValue>> vkontakteTokenEntityList = response.get(vkontakteTokenEntityTableName);
                                List<Map<String, AttributeValue>> vkontakteUserProfileEntityList = response.get(vkontakteUserProfileEntityTableName);
                                
                                if(facebookInfluenceEntityList != null && !facebookInfluenceEntityList.isEmpty()) {
                                    logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : there is FacebookInfluenceEntity in response : put it into AccountContainer");
                                    // Each table was asked for exactly one key, so only the first
                                    // item is read.
                                    Map<String, AttributeValue> item = facebookInfluenceEntityList.get(0);
                                    accountContainer = accountContainer.withFacebookInfluenceEntity(FacebookInfluenceEntity.fromAttributeMap(item));
                                }
                                
                                if(facebookProfileMetaInfoList != null && !facebookProfileMetaInfoList.isEmpty()) {
                                    logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : there is FacebookProfileMetaInfo in response : put it into AccountContainer");
                                    Map<String, AttributeValue> item = facebookProfileMetaInfoList.get(0);
                                    accountContainer = accountContainer.withFacebookProfileMetaInfo(FacebookProfileMetaInfo.fromAttributeMap(item));
                                }
                                
                                if(facebookTokenEntityList != null && !facebookTokenEntityList.isEmpty()) {
                                    logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : there is FacebookTokenEntity in response : put it into AccountContainer");
                                    Map<String, AttributeValue> item = facebookTokenEntityList.get(0);
                                    accountContainer = accountContainer.withFacebookTokenEntity(FacebookTokenEntity.fromAttributeMap(item));
                                }
                                
                                if(facebookUserProfileEntityList != null && !facebookUserProfileEntityList.isEmpty()) {
                                    logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : there is FacebookUserProfileEntity in response : put it into AccountContainer");
                                    Map<String, AttributeValue> item = facebookUserProfileEntityList.get(0);
                                    accountContainer = accountContainer.withFacebookUserProfileEntity(FacebookUserProfileEntity.fromAttributeMap(item));
                                }
                                
                                if(vkontakteInfluenceEntityList != null && !vkontakteInfluenceEntityList.isEmpty()) {
                                    logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : there is VkontakteInfluenceEntity in response : put it into AccountContainer");
                                    Map<String, AttributeValue> item = vkontakteInfluenceEntityList.get(0);
                                    accountContainer = accountContainer.withVkontakteInfluenceEntity(VkontakteInfluenceEntity.fromAttributeMap(item));
                                }
                                
                                if(vkontakteProfileMetaInfoList != null && !vkontakteProfileMetaInfoList.isEmpty()) {
                                    logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : there is VkontakteProfileMetaInfo in response : put it into AccountContainer");
                                    Map<String, AttributeValue> item = vkontakteProfileMetaInfoList.get(0);
                                    accountContainer = accountContainer.withVkontakteProfileMetaInfo(VkontakteProfileMetaInfo.fromAttributeMap(item));
                                }
                                
                                if(vkontakteTokenEntityList != null && !vkontakteTokenEntityList.isEmpty()) {
                                    logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : there is VkontakteTokenEntity in response : put it into AccountContainer");
                                    Map<String, AttributeValue> item = vkontakteTokenEntityList.get(0);
                                    accountContainer = accountContainer.withVkontakteTokenEntity(VkontakteTokenEntity.fromAttributeMap(item));
                                }
                                
                                if(vkontakteUserProfileEntityList != null && !vkontakteUserProfileEntityList.isEmpty()) {
                                    logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : there is VkontakteUserProfileEntity in response : put it into AccountContainer");
                                    Map<String, AttributeValue> item = vkontakteUserProfileEntityList.get(0);
                                    accountContainer = accountContainer.withVkontakteUserProfileEntity(VkontakteUserProfileEntity.fromAttributeMap(item));
                                }                        
                                
                                return accountContainer;
                            }
                        }, BigBird.awsExecutionContext());                        
                    }
                }, BigBird.awsExecutionContext());
        
        // Second stage. It follows the network profile's DNA id to the DNA profile and friends, so
        // the decision step can compare DNA account ids.
        Future<AccountContainer> accountContainerWithDnaProfileFuture = accountContainerWithoutDnaProfileFuture
                .flatMap(new Mapper<AccountContainer, Future<AccountContainer>>() {
                    @Override
                    public Future<AccountContainer> apply(final AccountContainer accountContainer) {
                        
                        return Futures.future(new Callable<AccountContainer>() {
                            @Override
                            public AccountContainer call() throws Exception {
                                
                                // Stays null when the network profile row is missing. The
                                // container then goes back without a DNA profile, which the
                                // decision reads as an unregistered social account.
                                String dnaId = null;
                                AccountContainer resultAccountContainer = accountContainer;
                                
                                // Reads the DNA id only from the profile of the login's own
                                // network. Rows of the other network are never requested for this
                                // side.
                                if(SocialNetworks.valueOf(accountContainer.userState.getSocialNetworkName()) == SocialNetworks.Facebook) {
                                    if(accountContainer.facebookUserProfileEntity != null) {
                                        dnaId = accountContainer.facebookUserProfileEntity.getDnaId();
                                        logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : found dnaAccountId : " + dnaId + " lets fetch them");
                                    } 
                                } else if(SocialNetworks.valueOf(accountContainer.userState.getSocialNetworkName()) == SocialNetworks.Vkontakte) {
                                    if(accountContainer.vkontakteUserProfileEntity != null) {
                                        dnaId = accountContainer.vkontakteUserProfileEntity.getDnaId();
                                        logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : found dnaAccountId : " + dnaId + " lets fetch them");
                                    }
                                }
                                
                                // Returns the first-stage container as is, with no DNA profile and
                                // no friends.
                                if(dnaId == null) {
                                    logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : there is no DnaUserProfileEntity in the system");
                                    return accountContainer;
                                }
                                
                                // The profile can still be missing even though the network profile
                                // names it. That case is handled below by leaving the DNA field
                                // null.
                                DnaUserProfileEntity dnaUserProfileEntity = DnaUserProfileEntity.fetchById(dnaId, token);
                                
                                if(dnaUserProfileEntity != null) {
                                    logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : DnaUserProfileEntity was fetched");
                                    resultAccountContainer = resultAccountContainer.withDnaUserProfileEntity(dnaUserProfileEntity);
                                    
                                    logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : fetch DNA friends and put them into account container");
                                    // Friends are loaded only when the profile exists, sorted by
                                    // friend id. Their list is copied into the container as an
                                    // immutable list.
                                    List<DnaFriendsEntity> dnaFriends = DnaFriendsEntity.findAllFriendsSortedByFriendId(dnaId, token);
                                    logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : there are : " + dnaFriends.size() + " DNA friends");
                                    resultAccountContainer = resultAccountContainer.withDnaFriendsEntity(dnaFriends);
                                    return resultAccountContainer; 
                                } else {
                                    // Falls through to return the container without a DNA profile.
                                    // For the decision this looks the same as an unregistered
                                    // social account.
                                    logger.info("fillContainerUsingUserStateWithDnaFriendsOnly : DnaUserProfileEntity is null");
                                }
                                
                                return resultAccountContainer;
                            }
                        }, BigBird.awsExecutionContext());
                    }
                }, BigBird.awsExecutionContext());
        return accountContainerWithDnaProfileFuture;
    }
    
    /**
     * Builds the Level1 side's container from the caller's token. It fetches the Level1Account,
     * then the DNA profile it points to, then batch-loads the four rows of every network that
     * profile has an account on, and finally the DNA friends. With no Level1Account, the container
     * comes back empty apart from its tag, which the decision step treats as a new device.
     */
    public static Future<AccountContainer> fillContainerUsingLevel1AccountWithDnaFriendsOnly(final Token token) {
        logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : fill container based on level1account");
        
        Future<Level1AccountEntity> fetchLevel1AccountFuture = Futures.future(new Callable<Level1AccountEntity>() {
            @Override
            public Level1AccountEntity call() throws Exception {
                logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : fetch Level1AccountEntity");
                // The lookup uses only the token. A null result is handled in the next stage, not
                // here.
                Level1AccountEntity level1AccountEntity = Level1AccountEntity.fetchByToken(token);
                return level1AccountEntity;
            }
        }, BigBird.awsExecutionContext());
            
        Future<AccountContainer> accountContainerFuture = fetchLevel1AccountFuture
                .flatMap(new Mapper<Level1AccountEntity, Future<AccountContainer>>() {
                    @Override
                    public Future<AccountContainer> apply(final Level1AccountEntity fetchedLevel1Account) {
                        
                        return Futures.future(new Callable<AccountContainer>() {
                            @Override
                            public AccountContainer call() throws Exception {
                                // The LEVEL1_ACCOUNT_SOURCE tag is set before the null check, so
                                // even the empty result can be found by the decision step.
                                AccountContainer accountContainer = AccountContainer.cleanAccountContainer(LEVEL1_ACCOUNT_SOURCE);
                                
                                // An empty container means level1AccountEntity is null, which
                                // steers the decision to case 1 or case 2.
                                if(fetchedLevel1Account == null) {
                                    logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : there is no Level1AccountEntity : it's new device");
                                    return accountContainer;
                                }
                                
                                accountContainer = accountContainer.withLevel1AccountEntity(fetchedLevel1Account);
                                
                                logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : found Level1AccountEntity for this device : construct batch request to DynamoDB");

                                Map<String, List<Map<String, AttributeValue>>> tableKeys = new HashMap<>();                                
                                
                                String facebookInfluenceEntityTableName = Dynamo.getFinalTableName(FacebookInfluenceEntity.class);
                                String facebookProfileMetaInfoTableName = Dynamo.getFinalTableName(FacebookProfileMetaInfo.class);
                                String facebookTokenEntityTableName = Dynamo.getFinalTableName(FacebookTokenEntity.class);
                                String facebookUserProfileEntityTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);
                                
                                String vkontakteInfluenceEntityTableName = Dynamo.getFinalTableName(VkontakteInfluenceEntity.class);
                                String vkontakteProfileMetaInfoTableName = Dynamo.getFinalTableName(VkontakteProfileMetaInfo.class);
                                String vkontakteTokenEntityTableName = Dynamo.getFinalTableName(VkontakteTokenEntity.class);
                                String vkontakteUserProfileEntityTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);    
                                
                                logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : fetch DnaUserAccount first");
                                
                                // The DNA profile is read before the batch, because its Facebook
                                // and Vkontakte account ids decide which tables to request.
                                DnaUserProfileEntity dnaUserProfileEntity = DnaUserProfileEntity.fetchById(fetchedLevel1Account.getDnaAccountId(), token);
                                
                                // The profile is dereferenced right away, so a Level1Account whose
                                // DNA profile cannot be found fails this future and addNetwork
                                // with it.
                                if(dnaUserProfileEntity.getFbAccountId() != null && !dnaUserProfileEntity.getFbAccountId().isEmpty()) {
                                    logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : there is FacebookAccount attached to this Level1AccountEntity : add all Facebook's info info request");
                                    
                                    String accountId = dnaUserProfileEntity.getFbAccountId();
                                    List<Map<String, AttributeValue>> keyList = new ArrayList<>();
                                    // Same shared-key pattern as in the user-state lookup: all
                                    // four Facebook tables use one key map, which is filled after
                                    // the first put.
                                    Map<String, AttributeValue> key = new HashMap<>();
                                    keyList.add(key);
                                    
                                    tableKeys.put(facebookInfluenceEntityTableName, keyList);
                                    
                                    key.put("ID", new AttributeValue().withS(accountId));
                                    
                                    tableKeys.put(facebookProfileMetaInfoTableName, keyList);
                                    tableKeys.put(facebookTokenEntityTableName, keyList);
                                    tableKeys.put(facebookUserProfileEntityTableName, keyList);
                                }
                                
                                // Not an else: a DNA account with both networks gets both sets of
                                // four tables in one request.
                                if(dnaUserProfileEntity.getVkAccountId() != null && !dnaUserProfileEntity.getVkAccountId().isEmpty()) {
                                    logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : there is VkontakteAccount attached to this Level1AccountEntity : add all Vkontakte's info info request");
                                    
                                    String accountId = dnaUserProfileEntity.getVkAccountId();
                                    List<Map<String, AttributeValue>> keyList = new ArrayList<>();
                                    Map<String, AttributeValue> key = new HashMap<>();
                                    keyList.add(key);
                                    
                                    tableKeys.put(vkontakteInfluenceEntityTableName, keyList);
                                    
                                    key.put("ID", new AttributeValue().withS(accountId));
                                    
                                    tableKeys.put(vkontakteProfileMetaInfoTableName, keyList);
                                    tableKeys.put(vkontakteTokenEntityTableName, keyList);
                                    tableKeys.put(vkontakteUserProfileEntityTableName, keyList);
                                }
                                
                                logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : make batchRequest");
                                // Requests every table collected above. The null checks below skip
                                // networks the profile has no account on.
                                Map<String, List<Map<String, AttributeValue>>> response =  DynamoCommon.batchGet(tableKeys, token);
                                
                                logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : there are " + response.keySet().size() + " tables in response");
                                                                
                                List<Map<String, AttributeValue>> facebookInfluenceEntityList = response.get(facebookInfluenceEntityTableName);
                                List<Map<String, AttributeValue>> facebookProfileMetaInfoList = response.get(facebookProfileMetaInfoTableName);
                                List<Map<String, AttributeValue>> facebookTokenEntityList = response.get(facebookTokenEntityTableName);
                                List<Map<String, AttributeValue>> facebookUserProfileEntityList = response.get(facebookUserProfileEntityTableName);
                                
                                List<Map<String, AttributeValue>> vkontakteInfluenceEntityList = response.get(vkontakteInfluenceEntityTableName);
                                List<Map<String, AttributeValue>> vkontakteProfileMetaInfoList = response.get(vkontakteProfileMetaInfoTableName);
                                List<Map<String, AttributeValue>> vkontakteTokenEntityList = response.get(vkontakteTokenEntityTableName);
                                List<Map<String, AttributeValue>> vkontakteUserProfileEntityList = response.get(vkontakteUserProfileEntityTableName);                                                              
                                
                                // Each table was asked for one key, so only the first item is
                                // used, the same as on the user-state side.
                                if(facebookInfluenceEntityList != null && !facebookInfluenceEntityList.isEmpty()) {
                                    logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : there is FacebookInfluenceEntity in response : put it into AccountContainer");
                                    Map<String, AttributeValue> item = facebookInfluenceEntityList.get(0);
                                    accountContainer = accountContainer.withFacebookInfluenceEntity(FacebookInfluenceEntity.fromAttributeMap(item));
                                }
                                
                                if(facebookProfileMetaInfoList != null && !facebookProfileMetaInfoList.isEmpty()) {
                                    logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : there is FacebookProfileMetaInfo in response : put it into AccountContainer");
                                    Map<String, AttributeValue> item = facebookProfileMetaInfoList.get(0);
                                    accountContainer = accountContainer.withFacebookProfileMetaInfo(FacebookProfileMetaInfo.fromAttributeMap(item));
                                }
                                
                                if(facebookTokenEntityList != null && !facebookTokenEntityList.isEmpty()) {
                                    logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : there is FacebookTokenEntity in response : put it into AccountContainer");
                                    Map<String, AttributeValue> item = facebookTokenEntityList.get(0);
                                    accountContainer = accountContainer.withFacebookTokenEntity(FacebookTokenEntity.fromAttributeMap(item));
                                }
                                
                                if(facebookUserProfileEntityList != null && !facebookUserProfileEntityList.isEmpty()) {
                                    logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : there is FacebookUserProfileEntity in response : put it into AccountContainer");
                                    Map<String, AttributeValue> item = facebookUserProfileEntityList.get(0);
                                    accountContainer = accountContainer.withFacebookUserProfileEntity(FacebookUserProfileEntity.fromAttributeMap(item));
                                }
                                
                                if(vkontakteInfluenceEntityList != null && !vkontakteInfluenceEntityList.isEmpty()) {
                                    logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : there is VkontakteInfluenceEntity in response : put it into AccountContainer");
                                    Map<String, AttributeValue> item = vkontakteInfluenceEntityList.get(0);
                                    accountContainer = accountContainer.withVkontakteInfluenceEntity(VkontakteInfluenceEntity.fromAttributeMap(item));
                                }
                                
                                if(vkontakteProfileMetaInfoList != null && !vkontakteProfileMetaInfoList.isEmpty()) {
                                    logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : there is VkontakteProfileMetaInfo in response : put it into AccountContainer");
                                    Map<String, AttributeValue> item = vkontakteProfileMetaInfoList.get(0);
                                    accountContainer = accountContainer.withVkontakteProfileMetaInfo(VkontakteProfileMetaInfo.fromAttributeMap(item));
                                }
                                
                                if(vkontakteTokenEntityList != null && !vkontakteTokenEntityList.isEmpty()) {
                                    logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : there is VkontakteTokenEntity in response : put it into AccountContainer");
                                    Map<String, AttributeValue> item = vkontakteTokenEntityList.get(0);
                                    accountContainer = accountContainer.withVkontakteTokenEntity(VkontakteTokenEntity.fromAttributeMap(item));
                                }
                                
                                if(vkontakteUserProfileEntityList != null && !vkontakteUserProfileEntityList.isEmpty()) {
                                    logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : there is VkontakteUserProfileEntity in response : put it into AccountContainer");
                                    Map<String, AttributeValue> item = vkontakteUserProfileEntityList.get(0);
                                    accountContainer = accountContainer.withVkontakteUserProfileEntity(VkontakteUserProfileEntity.fromAttributeMap(item));
                                }
                                
                                // The DNA profile is set after the network rows. The decision step
                                // reads it to compare account ids with the user-state side.
                                accountContainer = accountContainer.withDnaUserProfileEntity(dnaUserProfileEntity);
                                
                                logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : fetch DNA friends and put them into account container");
                                // Friends are keyed by the Level1Account's DNA id. The attach
                                // action later passes them to the event queue as the old friend
                                // list.
                                List<DnaFriendsEntity> dnaFriends = DnaFriendsEntity.findAllFriendsSortedByFriendId(fetchedLevel1Account.getDnaAccountId(), token);
                                logger.info("fillContainerUsingLevel1AccountWithDnaFriendsOnly : there are : " + dnaFriends.size() + " DNA friends");
                                accountContainer = accountContainer.withDnaFriendsEntity(dnaFriends);
                                
                                return accountContainer;
                            }
                        }, BigBird.awsExecutionContext());
                    }
                }, BigBird.awsExecutionContext());
        
        return accountContainerFuture;
    }
    

    /**
     * Immutable bundle of everything loaded for one side of a registration, tagged with its
     * source. Each with method returns a new container with one field replaced and all others
     * carried over, so containers can be passed between futures without shared changes. The
     * enclosing service reads the private fields directly, which Java allows for nested classes.
     */
    public static class AccountContainer {
    
        /**
         * Tag naming where the container came from. The decision and merge steps pick containers
         * by comparing it against the service's source constants.
         */
        private final String source;
        /**
         * Present only on containers built from a social access token. The Level1 side leaves it
         * null.
         */
        private final UserState userState;
        private final Level1AccountEntity level1AccountEntity;
        /**
         * Stored as Guava immutable lists, so neither the holder nor anyone reading the getters
         * can change the lists after construction.
         */
        private final ImmutableList<SocialFriendsEntity> socialFriendsEntityList;
        private final ImmutableList<DnaFriendsEntity> dnaFriendsEntityList;
        /**
         * A null value here is how a side signals that it has no DNA account, and the decision
         * step branches on exactly that.
         */
        private final DnaUserProfileEntity dnaUserProfileEntity;
        private final FacebookTokenEntity facebookTokenEntity;
        private final FacebookUserProfileEntity facebookUserProfileEntity;
        private final FacebookProfileMetaInfo facebookProfileMetaInfo;
        private final FacebookInfluenceEntity facebookInfluenceEntity;
        private final VkontakteTokenEntity vkontakteTokenEntity;
        private final VkontakteUserProfileEntity vkontakteUserProfileEntity;
        private final VkontakteProfileMetaInfo vkontakteProfileMetaInfo;
        private final VkontakteInfluenceEntity vkontakteInfluenceEntity;
        
        /**
         * Private, so containers are created only through cleanAccountContainer and the with
         * methods. Fields with no value are null rather than empty objects.
         */
        private AccountContainer(        
                String source,
                UserState userState,
                Level1AccountEntity level1AccountEntity, 
                List<SocialFriendsEntity> socialFriendsEntityList, 
                List<DnaFriendsEntity> dnaFriendsEntityList,
                DnaUserProfileEntity dnaUserProfileEntity,
                FacebookTokenEntity facebookTokenEntity,
                FacebookUserProfileEntity facebookUserProfileEntity,
                FacebookProfileMetaInfo facebookProfileMetaInfo, 
                FacebookInfluenceEntity facebookInfluenceEntity,
                VkontakteTokenEntity vkontakteTokenEntity,
                VkontakteUserProfileEntity vkontakteUserProfileEntity,
                VkontakteProfileMetaInfo vkontakteProfileMetaInfo, 
                VkontakteInfluenceEntity vkontakteInfluenceEntity) {
            this.source = source;
            this.userState = userState;
            this.level1AccountEntity = level1AccountEntity;
            
            // A null list stays null instead of becoming an empty list, so callers must keep
            // telling "not loaded" apart from "no friends". ImmutableList.copyOf rejects null
            // elements by throwing NullPointerException.
            if(socialFriendsEntityList != null) {
                this.socialFriendsEntityList = ImmutableList.copyOf(socialFriendsEntityList);    
            } else {
                this.socialFriendsEntityList = null;
            }
            
            // Copying means later changes to the list passed in do not reach the container.
            if(dnaFriendsEntityList != null) {
                this.dnaFriendsEntityList = ImmutableList.copyOf(dnaFriendsEntityList);
            } else {
                this.dnaFriendsEntityList = null;
            }      
            
            this.dnaUserProfileEntity = dnaUserProfileEntity;
            this.facebookTokenEntity = facebookTokenEntity;
            this.facebookUserProfileEntity = facebookUserProfileEntity;
            this.facebookProfileMetaInfo = facebookProfileMetaInfo;
            this.facebookInfluenceEntity = facebookInfluenceEntity;
            this.vkontakteTokenEntity = vkontakteTokenEntity;
            this.vkontakteUserProfileEntity = vkontakteUserProfileEntity;
            this.vkontakteProfileMetaInfo = vkontakteProfileMetaInfo;
            this.vkontakteInfluenceEntity = vkontakteInfluenceEntity;
        }
        
        /**
         * Starting point for each lookup: only the source is set. The fill methods then add fields
         * one at a time with the with methods.
         */
        public static AccountContainer cleanAccountContainer(String source) {
            return new AccountContainer(
                    source,
                    null, null, 
                    null, null, 
                    null, null, 
                    null, null, 
                    null, null, 
                    null, null, 
                    null);
        }
        
        /**
         * Copies every field and changes only the tag. justUpdateAccessTokenAndReturnDnaAccount
         * uses this to mark its result.
         */
        public AccountContainer withSource(String source) {
            return new AccountContainer(
                    source,
                    this.userState, this.level1AccountEntity, 
                    this.socialFriendsEntityList, this.dnaFriendsEntityList, 
                    this.dnaUserProfileEntity, this.facebookTokenEntity, 
                    this.facebookUserProfileEntity, this.facebookProfileMetaInfo, 
                    this.facebookInfluenceEntity, this.vkontakteTokenEntity,
                    this.vkontakteUserProfileEntity, this.vkontakteProfileMetaInfo, 
                    this.vkontakteInfluenceEntity);
        }
                
        /**
         * Each with method passes all other fields through unchanged, so the order of with calls
         * does not matter unless the same field is set twice, in which case the last call wins.
         */
        public AccountContainer withUserState(UserState userState) {
            return new AccountContainer(
                    this.source,
                    userState, this.level1AccountEntity, 
                    this.socialFriendsEntityList, this.dnaFriendsEntityList, 
                    this.dnaUserProfileEntity, this.facebookTokenEntity, 
                    this.facebookUserProfileEntity, this.facebookProfileMetaInfo, 
                    this.facebookInfluenceEntity, this.vkontakteTokenEntity,
                    this.vkontakteUserProfileEntity, this.vkontakteProfileMetaInfo, 
                    this.vkontakteInfluenceEntity);
        }
        
        public AccountContainer withLevel1AccountEntity(Level1AccountEntity level1AccountEntity) {
            return new AccountContainer(
                    this.source,
                    this.userState, level1AccountEntity, 
                    this.socialFriendsEntityList, this.dnaFriendsEntityList, 
                    this.dnaUserProfileEntity, this.facebookTokenEntity, 
                    this.facebookUserProfileEntity, this.facebookProfileMetaInfo, 
                    this.facebookInfluenceEntity, this.vkontakteTokenEntity,
                    this.vkontakteUserProfileEntity, this.vkontakteProfileMetaInfo, 
                    this.vkontakteInfluenceEntity);
        }
        
        /**
         * The list goes through the constructor, so it is copied into an immutable list, or stays
         * null.
         */
        public AccountContainer withSocialFriendsEntity(List<SocialFriendsEntity> socialFriendsEntity) {
            return new AccountContainer(
                    this.source,
                    this.userState, this.level1AccountEntity, 
                    socialFriendsEntity, this.dnaFriendsEntityList, 
                    this.dnaUserProfileEntity, this.facebookTokenEntity, 
                    this.facebookUserProfileEntity, this.facebookProfileMetaInfo, 
                    this.facebookInfluenceEntity, this.vkontakteTokenEntity,
                    this.vkontakteUserProfileEntity, this.vkontakteProfileMetaInfo, 
                    this.vkontakteInfluenceEntity);
        }
        
        /**
         * Same copy rule as the social friends list: the stored list is an immutable copy of the
         * one passed in.
         */
        public AccountContainer withDnaFriendsEntity(List<DnaFriendsEntity> dnaFriendsEntity) {
            return new AccountContainer(
                    this.source,
                    this.userState, this.level1AccountEntity, 
                    this.socialFriendsEntityList, dnaFriendsEntity, 
                    this.dnaUserProfileEntity, this.facebookTokenEntity, 
                    this.facebookUserProfileEntity, this.facebookProfileMetaInfo, 
                    this.facebookInfluenceEntity, this.vkontakteTokenEntity,
                    this.vkontakteUserProfileEntity, this.vkontakteProfileMetaInfo, 
                    this.vkontakteInfluenceEntity);
        }
        
        
        /**
         * Passing null clears the DNA profile in the copy, which the decision step would then read
         * as no DNA account.
         */
        public AccountContainer withDnaUserProfileEntity(DnaUserProfileEntity dnaUserProfileEntity) {
            return new AccountContainer(
                    this.source,
                    this.userState, this.level1AccountEntity, 
                    this.socialFriendsEntityList, this.dnaFriendsEntityList, 
                    dnaUserProfileEntity, this.facebookTokenEntity, 
                    this.facebookUserProfileEntity, this.facebookProfileMetaInfo, 
                    this.facebookInfluenceEntity, this.vkontakteTokenEntity,
                    this.vkontakteUserProfileEntity, this.vkontakteProfileMetaInfo, 
                    this.vkontakteInfluenceEntity);
        }
        
        /**
         * Used both when loading stored rows and after a token refresh, where the new entity
         * replaces the loaded one in the copy.
         */
        public AccountContainer withFacebookTokenEntity(FacebookTokenEntity facebookTokenEntity) {
            return new AccountContainer(
                    this.source,
                    this.userState, this.level1AccountEntity, 
                    this.socialFriendsEntityList, this.dnaFriendsEntityList, 
                    this.dnaUserProfileEntity, facebookTokenEntity, 
                    this.facebookUserProfileEntity, this.facebookProfileMetaInfo, 
                    this.facebookInfluenceEntity, this.vkontakteTokenEntity,
                    this.vkontakteUserProfileEntity, this.vkontakteProfileMetaInfo, 
                    this.vkontakteInfluenceEntity);
        }
        
        public AccountContainer withFacebookUserProfileEntity(FacebookUserProfileEntity facebookUserProfileEntity) {
            return new AccountContainer(
                    this.source,
                    this.userState, this.level1AccountEntity, 
                    this.socialFriendsEntityList, this.dnaFriendsEntityList, 
                    this.dnaUserProfileEntity, this.facebookTokenEntity, 
                    facebookUserProfileEntity, this.facebookProfileMetaInfo, 
                    this.facebookInfluenceEntity, this.vkontakteTokenEntity,
                    this.vkontakteUserProfileEntity, this.vkontakteProfileMetaInfo, 
                    this.vkontakteInfluenceEntity);
        }
        
        public AccountContainer withFacebookProfileMetaInfo(FacebookProfileMetaInfo facebookProfileMetaInfo) {
            return new AccountContainer(
                    this.source,
                    this.userState, this.level1AccountEntity, 
                    this.socialFriendsEntityList, this.dnaFriendsEntityList, 
                    this.dnaUserProfileEntity, this.facebookTokenEntity, 
                    this.facebookUserProfileEntity, facebookProfileMetaInfo, 
                    this.facebookInfluenceEntity, this.vkontakteTokenEntity,
                    this.vkontakteUserProfileEntity, this.vkontakteProfileMetaInfo, 
                    this.vkontakteInfluenceEntity);
        }
        
        public AccountContainer withFacebookInfluenceEntity(FacebookInfluenceEntity facebookInfluenceEntity) {
            return new AccountContainer(
                    this.source,
                    this.userState, this.level1AccountEntity, 
                    this.socialFriendsEntityList, this.dnaFriendsEntityList, 
                    this.dnaUserProfileEntity, this.facebookTokenEntity, 
                    this.facebookUserProfileEntity, this.facebookProfileMetaInfo, 
                    facebookInfluenceEntity, this.vkontakteTokenEntity,
                    this.vkontakteUserProfileEntity, this.vkontakteProfileMetaInfo, 
                    this.vkontakteInfluenceEntity);
        }
        
        public AccountContainer withVkontakteTokenEntity(VkontakteTokenEntity vkontakteTokenEntity) {
            return new AccountContainer(
                    this.source,
                    this.userState, this.level1AccountEntity, 
                    this.socialFriendsEntityList, this.dnaFriendsEntityList, 
                    this.dnaUserProfileEntity, this.facebookTokenEntity, 
                    this.facebookUserProfileEntity, this.facebookProfileMetaInfo, 
                    this.facebookInfluenceEntity, vkontakteTokenEntity,
                    this.vkontakteUserProfileEntity, this.vkontakteProfileMetaInfo, 
                    this.vkontakteInfluenceEntity);
        }
                
        public AccountContainer withVkontakteUserProfileEntity(VkontakteUserProfileEntity vkontakteUserProfileEntity) {
            return new AccountContainer(
                    this.source,
                    this.userState, this.level1AccountEntity, 
                    this.socialFriendsEntityList, this.dnaFriendsEntityList, 
                    this.dnaUserProfileEntity, this.facebookTokenEntity, 
                    this.facebookUserProfileEntity, this.facebookProfileMetaInfo, 
                    this.facebookInfluenceEntity, this.vkontakteTokenEntity,
                    vkontakteUserProfileEntity, this.vkontakteProfileMetaInfo, 
                    this.vkontakteInfluenceEntity);
        }
               
        /**
         * The parameter spelling differs from the field name, but it still fills the Vkontakte
         * meta info slot in the copy.
         */
        public AccountContainer withVkontakteProfileMetaInfo(VkontakteProfileMetaInfo vkontaktekProfileMetaInfo) {
            return new AccountContainer(
                    this.source,
                    this.userState, this.level1AccountEntity, 
                    this.socialFriendsEntityList, this.dnaFriendsEntityList, 
                    this.dnaUserProfileEntity, this.facebookTokenEntity, 
                    this.facebookUserProfileEntity, this.facebookProfileMetaInfo, 
                    this.facebookInfluenceEntity, this.vkontakteTokenEntity,
                    this.vkontakteUserProfileEntity, vkontaktekProfileMetaInfo, 
                    this.vkontakteInfluenceEntity);
        }
                                
        public AccountContainer withVkontakteInfluenceEntity(VkontakteInfluenceEntity vkontakteInfluenceEntity) {
            return new AccountContainer(
                    this.source,
                    this.userState, this.level1AccountEntity, 
                    this.socialFriendsEntityList, this.dnaFriendsEntityList, 
                    this.dnaUserProfileEntity, this.facebookTokenEntity, 
                    this.facebookUserProfileEntity, this.facebookProfileMetaInfo, 
                    this.facebookInfluenceEntity, this.vkontakteTokenEntity,
                    this.vkontakteUserProfileEntity, this.vkontakteProfileMetaInfo, 
                    vkontakteInfluenceEntity);
        }
        
        /**
         * The getters return stored references. The lists come back as the immutable copies, so
         * changing them throws UnsupportedOperationException.
         */
        public String getSource() {
            return source;
        }

        public UserState getUserState() {
            return userState;
        }

        public Level1AccountEntity getLevel1AccountEntity() {
            return level1AccountEntity;
        }

        public List<SocialFriendsEntity> getSocialFriendsEntityList() {
            return socialFriendsEntityList;
        }

        /**
         * Null when friends were never loaded, for example when a lookup found no DNA profile.
         */
        public List<DnaFriendsEntity> getDnaFriendsEntityList() {
            return dnaFriendsEntityList;
        }

        public DnaUserProfileEntity getDnaUserProfileEntity() {
            return dnaUserProfileEntity;
        }

        public FacebookTokenEntity getFacebookTokenEntity() {
            return facebookTokenEntity;
        }

        public FacebookUserProfileEntity getFacebookUserProfileEntity() {
            return facebookUserProfileEntity;
        }

        public FacebookProfileMetaInfo getFacebookProfileMetaInfo() {
            return facebookProfileMetaInfo;
        }

        public FacebookInfluenceEntity getFacebookInfluenceEntity() {
            return facebookInfluenceEntity;
        }

        public VkontakteTokenEntity getVkontakteTokenEntity() {
            return vkontakteTokenEntity;
        }

        public VkontakteUserProfileEntity getVkontakteUserProfileEntity() {
            return vkontakteUserProfileEntity;
        }

        public VkontakteProfileMetaInfo getVkontakteProfileMetaInfo() {
            return vkontakteProfileMetaInfo;
        }

        public VkontakteInfluenceEntity getVkontakteInfluenceEntity() {
            return vkontakteInfluenceEntity;
        }           
    } 
}
