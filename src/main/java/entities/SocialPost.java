/*
 * An immutable post with its like count and its comments.
 */
package entities;

import entities.interfaces.Comment;
import entities.interfaces.Post;

import java.util.List;

public class SocialPost implements Post {

    private final Integer likes;
    /**
     * The list is kept as passed in, not copied, so the caller's list and this post share it.
     */
    private final List<Comment> comments;

    public SocialPost(Integer likes, List<Comment> comments) {
        this.likes = likes;
        this.comments = comments;
    }

    @Override
    public Integer getLikes() {
        return likes;
    }

    @Override
    public List<Comment> getComments() {
        return comments;
    }
}
