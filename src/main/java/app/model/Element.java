package app.model;

import app.util.Entity;

/**
 * An Entity for one item of a list the server sends (for example a linked account).
 */
public interface Element extends Entity {
}//interface Element
