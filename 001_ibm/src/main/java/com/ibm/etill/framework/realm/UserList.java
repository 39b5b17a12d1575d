package com.ibm.etill.framework.realm;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The user names a realm returns for a filter, with the number of users that matched (which
 * may be more than the names returned).
 */
public class UserList
{
    private Vector users;
    private int matchCount;

    /**
     * The vector is kept, not copied, and every accessor reads it directly.
     */
    public UserList(Vector users, int matchCount)
    {
        this.users = users;
        this.matchCount = matchCount;
    }

    public Enumeration elements()
    {
        return users.elements();
    }

    public int size()
    {
        return users.size();
    }

    public Object elementAt(int index)
    {
        return users.elementAt(index);
    }

    /**
     * This can exceed size() when the realm returned fewer names than matched.
     */
    public int getMatchCount()
    {
        return matchCount;
    }
}
