/*
 * What the code needs from a comment: its author's id and its like count.
 */
package entities.interfaces;

public interface Comment {

    String getFromId();

    Integer getLikes();
}
