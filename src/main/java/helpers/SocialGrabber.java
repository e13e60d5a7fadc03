/*
 * Fetches a person's profile, friends, subscribers and posts from Facebook or VKontakte on a
 * background execution context, and maps the JSON reply into a SocialUserState.
 * constructUserStateFromSocialNetworkWithAccessToken picks the reader by network. Each reader
 * makes one HTTP GET through ask, then walks the JSON with path(), so absent fields give empty
 * lists, zero counts or null strings instead of exceptions. The HTTP client, the JSON mapper and
 * the settings block are static and shared by all calls, and the execution context has to be set
 * through initialize before a future is built.
 */
package helpers;

import akka.dispatch.Futures;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import constants.SocialNetworks;

import entities.SocialComment;
import entities.SocialPost;
import entities.SocialUserProfile;
import entities.SocialUserState;
import entities.interfaces.Comment;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;
import entities.interfaces.UserState;

import executors.BigBird;

import identity.Token;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

/**
 * Reads a person's user state from the API of a social network (its URL from the settings) with their access token.
 */
public class SocialGrabber {

    private static final Logger logger = LoggerFactory.getLogger(SocialGrabber.class);

    /**
     * Read once when the class loads. Each network's base URL sits under a key equal to its enum
     * constant's name, for example social-networks.Facebook, and getString throws if that key is
     * absent.
     */
    private static final Config apiUrls = ConfigFactory.load().getConfig("social-networks");

    private static final HttpClient httpClient = HttpClient.newHttpClient();

    private static final ObjectMapper objectMapper = new ObjectMapper();

    private static final String FACEBOOK_PROFILE_FIELDS = "id,name,gender,locale,email,picture{url}";

    /**
     * volatile, so a context set through initialize on one thread is seen by threads that later
     * build futures.
     */
    private static volatile ExecutionContext executionContext;

    /**
     * Each future captures the context current when it is built, so a later call here affects only
     * futures built afterwards.
     */
    public static void initialize(ExecutionContext socialNetworkExecutionContext) {
        executionContext = socialNetworkExecutionContext;
    }

    public static Future<UserState> constructUserStateFromSocialNetworkWithAccessToken(final String accessToken, final SocialNetworks network, final Token token) {
        logger.info("constructUserStateFromSocialNetworkWithAccessToken : network : " + network.name() + " : accountId : " + token.getAccountId());
        if (executionContext == null) {
            // loading BigBird hands this class its execution context
            BigBird.socialNetworkExecutionContext();
        }
        // The network switch runs inside the future, so an unsupported network, a refused token or
        // an I/O error fails the returned future rather than throwing to the caller.
        return Futures.future(new Callable<UserState>() {
            @Override
            public UserState call() throws Exception {
                if (network == SocialNetworks.Facebook) {
                    return readFacebookUserState(accessToken);
                } else if (network == SocialNetworks.Vkontakte) {
                    return readVkontakteUserState(accessToken);
                } else {
                    throw new IllegalArgumentException("There is no such network : " + network.name());
                }
            }
        }, executionContext);
    }

    // one Graph API request : the profile with its friends, subscribers and posts
    private static UserState readFacebookUserState(String accessToken) throws IOException, InterruptedException {
        // The nested field lists fetch friends and subscribers with the same profile fields as the
        // user. likes.summary(true) makes the reply carry likes.summary.total_count, which the
        // post loop reads.
        final String fields = FACEBOOK_PROFILE_FIELDS + ",friends{" + FACEBOOK_PROFILE_FIELDS + "},subscribers{" + FACEBOOK_PROFILE_FIELDS + "}"
                              + ",posts{likes.summary(true),comments{from,like_count}}";
        // The whole field list is URL-encoded, so its braces, commas and parentheses travel as the
        // value of one fields parameter.
        final JsonNode me = ask(SocialNetworks.Facebook, "/me?fields=" + URLEncoder.encode(fields, StandardCharsets.UTF_8), accessToken);
        final List<Post> posts = new ArrayList<>();
        // path() never returns null. A missing posts or data key gives a node with no elements, so
        // the loop yields no posts, and a missing count reads as 0 through asInt.
        for (JsonNode eachPost : me.path("posts").path("data")) {
            final List<Comment> comments = new ArrayList<>();
            for (JsonNode eachComment : eachPost.path("comments").path("data")) {
                comments.add(new SocialComment(eachComment.path("from").path("id").asText(), eachComment.path("like_count").asInt()));
            }
            posts.add(new SocialPost(eachPost.path("likes").path("summary").path("total_count").asInt(), comments));
        }
        return new SocialUserState(SocialNetworks.Facebook.name(),
                                   facebookProfile(me),
                                   profiles(me.path("friends").path("data"), SocialGrabber::facebookProfile),
                                   profiles(me.path("subscribers").path("data"), SocialGrabber::facebookProfile),
                                   posts);
    }

    // one request to the application's stored procedure on the VK API : the user with friends, followers and wall
    private static UserState readVkontakteUserState(String accessToken) throws IOException, InterruptedException {
        // The whole VK result sits under response. If that key is missing, every later path is
        // empty, so the state comes out with empty lists and a profile of empty or null fields.
        final JsonNode state = ask(SocialNetworks.Vkontakte, "/method/execute.getUserState?v=5.131", accessToken).path("response");
        final List<Post> posts = new ArrayList<>();
        for (JsonNode eachPost : state.path("wall").path("items")) {
            final List<Comment> comments = new ArrayList<>();
            for (JsonNode eachComment : eachPost.path("comments").path("items")) {
                // The author is from_id rendered as text, for example the number 12345 becomes
                // "12345"; a missing from_id gives an empty string.
                comments.add(new SocialComment(eachComment.path("from_id").asText(), eachComment.path("likes").path("count").asInt()));
            }
            posts.add(new SocialPost(eachPost.path("likes").path("count").asInt(), comments));
        }
        return new SocialUserState(SocialNetworks.Vkontakte.name(),
                                   vkontakteProfile(state.path("user")),
                                   profiles(state.path("friends").path("items"), SocialGrabber::vkontakteProfile),
                                   profiles(state.path("followers").path("items"), SocialGrabber::vkontakteProfile),
                                   posts);
    }

    /**
     * pathAndQuery must already contain a '?', because the token is appended with '&'; for example
     * /me?fields=x becomes base + /me?fields=x&access_token= followed by the encoded token.
     */
    private static JsonNode ask(SocialNetworks network, String pathAndQuery, String accessToken) throws IOException, InterruptedException {
        final URI uri = URI.create(apiUrls.getString(network.name()) + pathAndQuery + "&access_token=" + URLEncoder.encode(accessToken, StandardCharsets.UTF_8));
        // This send blocks the thread that runs the future until the reply has arrived.
        final HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(uri).GET().build(), HttpResponse.BodyHandlers.ofString());
        // The body is parsed before the status is checked, so a non-JSON error page surfaces as a
        // Jackson parse exception, which is an IOException, rather than as the
        // IllegalStateException below.
        final JsonNode body = objectMapper.readTree(response.body());
        // A reply with status 200 that still has an error key fails too, since either condition
        // throws.
        if (response.statusCode() != 200 || body.has("error")) {
            throw new IllegalStateException(network.name() + " refused the access token : status " + response.statusCode() + " : " + body.path("error"));
        }
        return body;
    }

    /**
     * Maps each element of the array with the network's own mapper. A missing node gives an empty
     * list.
     */
    private static List<UserProfile> profiles(JsonNode nodes, Function<JsonNode, UserProfile> toProfile) {
        final List<UserProfile> profiles = new ArrayList<>();
        for (JsonNode eachNode : nodes) {
            profiles.add(toProfile.apply(eachNode));
        }
        return profiles;
    }

    private static UserProfile facebookProfile(JsonNode node) {
        // id uses asText(), so a missing id becomes an empty string, while the other fields use
        // asText(null) and stay null when absent. The picture URL is nested under
        // picture.data.url.
        return new SocialUserProfile(node.path("id").asText(), node.path("name").asText(null), node.path("gender").asText(null),
                                     node.path("locale").asText(null), node.path("email").asText(null),
                                     node.path("picture").path("data").path("url").asText(null), SocialNetworks.Facebook.name());
    }

    private static UserProfile vkontakteProfile(JsonNode node) {
        // The code maps sex 1 to female and 2 to male. Any other value, including a missing field
        // read as 0, leaves gender null.
        final int sex = node.path("sex").asInt();
        final String gender = sex == 1 ? "female" : sex == 2 ? "male" : null;
        // Joins first and last name and trims, so a missing last name gives "Anna" rather than
        // "Anna ", and both missing give an empty string.
        final String name = (node.path("first_name").asText("") + " " + node.path("last_name").asText("")).trim();
        // The locale is always null for VKontakte profiles here, and the picture comes from
        // photo_100.
        return new SocialUserProfile(node.path("id").asText(), name, gender, null, node.path("email").asText(null),
                                     node.path("photo_100").asText(null), SocialNetworks.Vkontakte.name());
    }
}
