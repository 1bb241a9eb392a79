/*
 * Holds one system user's id, login and display names, a favourite location id and a flag for the
 * virtual card swipe right, with no setters once built. Equality and hashing rely on id alone, so
 * two users with the same id match even if their names differ.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

public class Systemuser implements Serializable {

    private static final long serialVersionUID = 6663336298487838165L;

    private int id;

    private String loginName;

    private String displayName;

    private int favoriteLocationId;

    private boolean hasVirtualCardSwipeRight;

    /**
     * Leaves id and favoriteLocationId at 0, both names null and the flag false.
     */
    public Systemuser() {
    }

    public Systemuser(int id, String loginName, String displayName, int favoriteLocationId, boolean hasVirtualCardSwipeRight) {
        super();
        this.id = id;
        this.loginName = loginName;
        this.displayName = displayName;
        this.favoriteLocationId = favoriteLocationId;
        this.hasVirtualCardSwipeRight = hasVirtualCardSwipeRight;
    }

    public int getId() {
        return id;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getFavoriteLocationId() {
        return favoriteLocationId;
    }

    /**
     * This getter has the same name as its field rather than an is prefix.
     */
    public boolean hasVirtualCardSwipeRight() {
        return hasVirtualCardSwipeRight;
    }

    @Override
    public String toString() {
        return "Systemuser [id=" + id + ", loginName=" + loginName + ", displayName=" + displayName + ", favoriteLocationId=" + favoriteLocationId + ", hasVirtualCardSwipeRight=" + hasVirtualCardSwipeRight + "]";
    }

    /**
     * Computes 31 + id, so id 10 gives 41, in line with equals comparing only id.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Systemuser other = (Systemuser) obj;
        if (id != other.id)
            return false;
        return true;
    }

}
