/*
 * What the code needs from a post: its like count and its comments.
 */
package entities.interfaces;

import java.util.List;

public interface Post {

    Integer getLikes();

    List<Comment> getComments();
}
