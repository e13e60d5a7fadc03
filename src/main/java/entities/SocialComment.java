/*
 * An immutable comment as read from a social network: who wrote it and how many likes it got.
 */
package entities;

import entities.interfaces.Comment;

public class SocialComment implements Comment {

    private final String fromId;
    /**
     * SocialGrabber fills in 0 when the reply carries no like count.
     */
    private final Integer likes;

    public SocialComment(String fromId, Integer likes) {
        this.fromId = fromId;
        this.likes = likes;
    }

    @Override
    public String getFromId() {
        return fromId;
    }

    @Override
    public Integer getLikes() {
        return likes;
    }
}
