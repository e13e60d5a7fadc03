/*
 * Resolves a caller's Token to stored social-network token records and rewrites their access
 * token, as chains of Akka futures run on BigBird's AWS context. The chain goes from Token to
 * Level1AccountEntity, then through its DNA account id to a DnaUserProfileEntity, then through the
 * Facebook or Vkontakte account id on that profile to the token entity. Each missing link throws
 * EntityNotFoundException inside a callable, which fails the returned future instead of throwing
 * to the caller, and flatMap then skips the later steps.
 */
package services;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;

import constants.SocialNetworks;

import db.model.DnaUserProfileEntity;
import db.model.Level1AccountEntity;
import db.model.fb.FacebookTokenEntity;
import db.model.vk.VkontakteTokenEntity;

import exceptions.EntityNotFoundException;

import executors.BigBird;

import identity.Token;

import java.util.concurrent.Callable;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.Future;

public class Level2AccountService {

    private static final Logger logger = LoggerFactory.getLogger(Level2AccountService.class);

    /**
     * Returns a FacebookTokenEntity or VkontakteTokenEntity typed as Object, so callers must cast
     * according to the network they passed in.
     */
    public static Future<Object> findSocialTokenEntityByTokenAndSocialNetworkOrThrowEntityNotFound(final SocialNetworks network,
                                                                                              final Token token) {
        final Future<Level1AccountEntity> level1AccountEntityFuture = findLevel1AccountByTokenOrThrowEntityNotFound(token);
        // flatMap runs the lookup only after the level-1 account is found; a failed level-1 future
        // passes its exception straight through.
        final Future<Object> level2AccountEntityFuture = level1AccountEntityFuture.flatMap(new Mapper<Level1AccountEntity, Future<Object>>() {
            @Override
            public Future<Object> apply(final Level1AccountEntity level1AccountEntity) {
                return Futures.future(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        logger.info("findLevel2AccountByTokenAndSocialNetworkOrThrowEntityNotFound : social network : " + network.name());

                        // The DNA profile is found through the level-1 account's DNA account id,
                        // not the token's account id, which is only used in error messages.
                        final DnaUserProfileEntity dnaUserProfileEntity = DnaUserProfileEntity.fetchById(level1AccountEntity.getDnaAccountId(), token);
                        if (dnaUserProfileEntity == null) {
                            throw new EntityNotFoundException("DnaUserProfileEntity does not exist", token.getAccountId());
                        }

                        // A profile without an account id for the requested network is reported as
                        // a missing token entity before any fetch is tried.
                        if (network == SocialNetworks.Facebook) {
                            if (dnaUserProfileEntity.getFbAccountId() == null) {
                                throw new EntityNotFoundException("FacebookTokenEntity does not exist", token.getAccountId());
                            }
                            final FacebookTokenEntity tokenEntity = FacebookTokenEntity.fetchById(dnaUserProfileEntity.getFbAccountId(), token);
                            if (tokenEntity == null) {
                                throw new EntityNotFoundException("FacebookTokenEntity does not exist", token.getAccountId());
                            }
                            return tokenEntity;
                        } else if (network == SocialNetworks.Vkontakte) {
                            if (dnaUserProfileEntity.getVkAccountId() == null) {
                                throw new EntityNotFoundException("VkontakteTokenEntity does not exist", token.getAccountId());
                            }
                            final VkontakteTokenEntity tokenEntity = VkontakteTokenEntity.fetchById(dnaUserProfileEntity.getVkAccountId(), token);
                            if (tokenEntity == null) {
                                throw new EntityNotFoundException("VkontakteTokenEntity does not exist", token.getAccountId());
                            }
                            return tokenEntity;
                        } else {
                            // Reached for any enum value besides Facebook and Vkontakte; the
                            // exception also fails the future.
                            throw new IllegalArgumentException("There is no such network : " + network.name());
                        }
                    }
                }, BigBird.awsExecutionContext());
            }
        }, BigBird.awsExecutionContext());
        return level2AccountEntityFuture;
    }

    /**
     * Fetches the level-1 account by token on the AWS context and turns a null result into a
     * failed future carrying EntityNotFoundException.
     */
    public static Future<Level1AccountEntity> findLevel1AccountByTokenOrThrowEntityNotFound(final Token token) {
        final Future<Level1AccountEntity> level1AccountEntityFuture = Futures.future(new Callable<Level1AccountEntity>() {
            @Override
            public Level1AccountEntity call() throws Exception {
                logger.info("findLevel1AccountByTokenOrThrowEntityNotFound : start");

                final Level1AccountEntity level1AccountEntity = Level1AccountEntity.fetchByToken(token);
                if (level1AccountEntity == null) {
                    throw new EntityNotFoundException("Level1AccountEntity does not exist", token.getAccountId());
                }
                return level1AccountEntity;
            }
        }, BigBird.awsExecutionContext());
        return level1AccountEntityFuture;
    }

    /**
     * Finds the token entity through
     * findSocialTokenEntityByTokenAndSocialNetworkOrThrowEntityNotFound, then writes the new
     * access token, expiry and refresh time under that entity's account id. The Void future
     * completes when the write returns, or fails with any lookup or parse error.
     */
    public static Future<Void> updateAccessTokenForSocialNetworkOrThrowEntityNotFound(final String socialAccessToken, final String numberOfSecondsUntilTokenExpire,
                                                                                      final String refreshDateAsString, final SocialNetworks socialNetwork, final Token token) {
        final Future<Object> socialTokenEntityFuture = Level2AccountService.findSocialTokenEntityByTokenAndSocialNetworkOrThrowEntityNotFound(socialNetwork, token);
        final Future<Void> result = socialTokenEntityFuture.flatMap(new Mapper<Object, Future<Void>>() {
            @Override
            public Future<Void> apply(final Object socialTokenEntity) {
                return Futures.future(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        logger.info("updateAccessTokenForSocialNetworkOrThrowEntityNotFound : network : " + socialNetwork.name());

                        // Expiry is now plus the given seconds, so "3600" gives one hour from now,
                        // while null or "0" stores no expiry. Any other non-numeric text,
                        // including an empty string, makes parseInt throw and fails the future.
                        final LocalDateTime timeWhenTokenWillBeExpired = numberOfSecondsUntilTokenExpire != null && !numberOfSecondsUntilTokenExpire.equals("0") ?
                                                     LocalDateTime.now().plusSeconds(Integer.parseInt(numberOfSecondsUntilTokenExpire)) :
                                                                         null;

                        LocalDateTime refreshDateTime = null;
                        if (refreshDateAsString != null && !refreshDateAsString.isEmpty()) {
                            try {
                                // Expects ISO-8601 local date-time text as accepted by Joda
                                // LocalDateTime.parse.
                                refreshDateTime = LocalDateTime.parse(refreshDateAsString);

                            } catch (Exception ex) {
                                logger.error("updateAccessTokenForSocialNetworkOrThrowEntityNotFound : Error when parse refresh date : " +
                                                    refreshDateAsString, ex);
                            }
                        }

                        if (socialNetwork == SocialNetworks.Facebook) {
                            // The cast relies on the entity having been found for the same
                            // socialNetwork, so this branch and the entity type always agree.
                            final FacebookTokenEntity facebookTokenEntity = (FacebookTokenEntity) socialTokenEntity;
                            FacebookTokenEntity.updateToken(facebookTokenEntity.getAccountId(), socialAccessToken, timeWhenTokenWillBeExpired, refreshDateTime, token);
                        } else if (socialNetwork == SocialNetworks.Vkontakte) {
                            final VkontakteTokenEntity vkontakteTokenEntity = (VkontakteTokenEntity) socialTokenEntity;
                            VkontakteTokenEntity.updateToken(vkontakteTokenEntity.getAccountId(), socialAccessToken, timeWhenTokenWillBeExpired, refreshDateTime, token);

                        } else {
                            throw new IllegalArgumentException("There is no such network : " + socialNetwork.name());
                        }
                        // A Void callable has to return null.
                        return null;
                    }
                }, BigBird.awsExecutionContext());
            }
        }, BigBird.awsExecutionContext());
        return result;
    }
}
