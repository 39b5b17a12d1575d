/*
 * Authenticates and lists users for a payment servlet from a JDBC table named USERTABLE with
 * USERREF, USERNAME and PASSWORD columns. init reads the connection settings, tries to create and
 * seed the table, then runs a COUNT query to prove the database is reachable. Every query opens
 * its own connection through getConnection and closes it in a finally block. Requests carry either
 * a "userref/password" string or BASIC credentials; getAuthenticatedUser sends them to one of two
 * isAuthenticated overloads. Successful lookups are cached for 60 seconds in two tables,
 * userCache1 keyed by user name and userCache2 keyed by userref.
 */
import com.ibm.etill.framework.realm.PaymentServletRealm;
import com.ibm.etill.framework.realm.RealmException;
import com.ibm.etill.framework.realm.UserList;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * SampleRealm is a sample class which implements the PaymentServletRealm class
 * using a JDBC datasource to provide user information for the sample servlet.
 */
public class SampleRealm extends PaymentServletRealm
{
    private static final String COPYRIGHT =
      " Licensed Materials - Property of IBM " +
      "(c) Copyright IBM Corporation 1997, 2001.  All Rights " +
      "Reserved.  " +
      " US Government Users Restricted Rights - Use, duplication or  " +
      "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    /**
     * getUserNames keeps at most this many names but still counts every matching row.
     */
    private static final int     MAX_RETURNABLE_USERS = 50;
    private static final boolean CASESENSITIVE        = true;

    /**
     * Set by init from the realm properties; all four must be present or init fails.
     */
    private String jdbcURL	 = 	null;
    private String dbDriverName	 = 	null;
    private String dbUserid	 = 	null;
    private String dbPassword	 = 	null;
    private String dbOwner 	 = 	null;

    /**
     * Each cache hit pushes expiry this many seconds forward, so an entry that is in steady use
     * never goes stale.
     */
    private static final int USERCACHE_RECORD_LIFE_SECONDS = 60;

    /**
     * One cached credential match. The password is kept so a later request only hits the cache
     * when it gives the same password.
     */
    private class UserCacheRecord
    {
        String userref;
        String username;
        String password;
        Date   staleTime;

        UserCacheRecord(String userref, String username, String password)
        {
            this.userref  = userref;
            this.username = username;
            this.password = password;

            refreshStaleTime();
        }

        void refreshStaleTime()
        {
            staleTime = new Date(System.currentTimeMillis()+(1000*USERCACHE_RECORD_LIFE_SECONDS));
        }

        /**
         * True while the expiry time is still in the future; an entry reached after expiry is
         * removed by its caller and the lookup falls through to the database.
         */
        boolean isCurrent()
        {
            return staleTime.after(new Date());
        }
    }

    /**
     * Both tables are created in init, so no lookup may run before init has succeeded.
     */
    private Hashtable userCache1 = null; // managed by isAuthenticated
    private Hashtable userCache2 = null; // managed by isAuthenticated and getUserName

    /**
     * The order matters: properties are checked first, caches created next, table creation
     * attempted, then connectivity tested. A failure of createTable is taken to mean the table
     * already exists and is ignored, but the COUNT query afterwards throws RealmException if the
     * database cannot be reached.
     */
    public void init(Properties realmProperties) throws RealmException
    {
        jdbcURL      = realmProperties.getProperty( "SampleRealmJDBCURL"  	);
        dbDriverName = realmProperties.getProperty( "SampleRealmDBDriver" 	);
        dbUserid     = realmProperties.getProperty( "SampleRealmDBUserid" 	);
        dbPassword   = realmProperties.getProperty( "SampleRealmDBPassword"	);

	// schema qualifier used to construct SQL commands
          dbOwner =   dbUserid;

        if(jdbcURL == null || dbDriverName == null || dbUserid == null || dbPassword == null )
        {
            if(isTracing())
            trace("Not all required SampleRealm parameters were specified in PaymentServlet.properties");
            throw new RealmException();
        }

        userCache1 = new Hashtable();
        userCache2 = new Hashtable();

        try
        {
            //
            // create the table
            //
            createTable();
        }
        catch(Exception e)
        {
            //
            // table should already exist
            //
            if(isTracing()) trace("USERTABLE already exists!");
        }

        //
        // Establish a connection to the database now, just to make sure
        //

        if(isTracing()) trace("checking connection to database...");

        // An empty filter makes the count unfiltered, so this is just a full COUNT(*) run as a
        // connectivity probe; its result is discarded.
        getMatchingUsersCount("");

        if(isTracing()) trace("connection established!");
    }

    public UserList getUserNames(String userFilter) throws RealmException
    {
        String statement = "SELECT USERNAME FROM "+dbOwner+".USERTABLE";

        // A filter of only spaces counts as no filter and lists every user.
        boolean filtered = userFilter.trim().length() != 0;
        if(filtered)
          statement += " WHERE UPPER(USERNAME) LIKE ?";

        if(isTracing())
          trace("getting list of users matching '"+userFilter+"'...");

        Vector users = new Vector();
        int    count = 0;

        //
        // Create the connection to the database
        //
        Connection conn = null;

        try
        {
            conn = getConnection();

            PreparedStatement stmt = conn.prepareStatement(statement);
            if(filtered)
                stmt.setString(1, getSQLFilter(userFilter));

            ResultSet rs = stmt.executeQuery();
            // All rows are read so that count is the full match total. For example, 73 matching
            // rows give 50 names and a count of 73.
            while(rs.next())
            {
                if(count < MAX_RETURNABLE_USERS)
                {
                    String tmpUsername = rs.getString(1);
                    users.addElement(tmpUsername.trim());
                }
                count++;
            }
        }
        catch(Exception e)
        {
            if(isTracing())
            {
                StringWriter sw = new StringWriter();
                e.printStackTrace( new PrintWriter(sw) );

                trace(sw.toString());
            }
            throw new RealmException();
        }
        finally
        {
            if ( conn != null )
            {
                try { conn.close(); } catch (SQLException sqle) {}
            }
        }

        if(isTracing())
          trace("returning "+users.size()+" users!");

        // UserList receives the capped names together with the uncapped total, so a caller can
        // tell the list was cut short.
        return new UserList(users, count);
    }

    /**
     * A non-null filter is first checked in memory as a case-insensitive substring of the user
     * name; with no match the method returns false without a query. For example, user "fred" and
     * filter "RE" match because "FRED" contains "RE". A null filter always goes to the database,
     * where the trimmed name must equal USERNAME exactly.
     */
    public boolean isUserInRealm(String user, String userFilter) throws RealmException
    {
        if(isTracing())
          trace("checking for user  '"+user+"against filter "+userFilter+"'...");

        boolean match = true;
        boolean found = false;

        if(userFilter != null)
        {
            String upperFilter = userFilter.toUpperCase();
            String upperUser   = user.toUpperCase();

            if(upperUser.indexOf(upperFilter) == -1)
                match = false;
        }

        if(match)
        {
            String statement = "SELECT USERNAME FROM "+dbOwner+".USERTABLE" +
                            " WHERE USERNAME = ?";

            //
            // Create the connection to the database
            //
            Connection conn = null;

            try
            {
                conn = getConnection();

                PreparedStatement stmt = conn.prepareStatement(statement);
                stmt.setString(1, user.trim());

                ResultSet rs = stmt.executeQuery();

                if(rs.next())
                    found = true;
            }
            catch(Exception e)
            {
                if(isTracing())
                {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace( new PrintWriter(sw) );

                    trace(sw.toString());
                }
                throw new RealmException();
            }
            finally
            {
                if ( conn != null )
                {
                    try { conn.close(); } catch (SQLException sqle) {}
                }
            }
        }

        if(isTracing())
          trace("user "+user+(found ? "" : " not")+" found!");

        return found;
    }

    /**
     * Returns the user name when the credentials check out, otherwise null. With a pmauthobject
     * such as "2/fred" the name comes from getUserName and the check from isAuthenticated(String).
     * Because getUserName has just filled userCache2 on success, that check is normally a cache
     * hit.
     */
    public String getAuthenticatedUser(HttpServletRequest request) throws RealmException
    {
        boolean isUserAuthenticated = false;
	String userName;

        String authInfo = getPMAuthenticationString(request);
        if (authInfo != null)
        {
          if (isTracing()) trace("pmauthobject supplied");

                // authInfo looks like "refnum/password"
        //
                // getUserName returns the username which corresponds to that
        //  refnum (which is encoded in authInfo)
        //
                // NOTE: (there is a seperate method for when the
        //  credentials are a username/password pair...use
        //   isAuthenticated(String userName, String password))
                userName = getUserName(authInfo);
                isUserAuthenticated = isAuthenticated(authInfo);
        }
        else
        {
          if (isTracing()) trace("Getting userName from BASIC authorization header ...");

         //
                // If pmauthobject was NOT supplied, then we have a user name and
                // password from the HTTP request (BASIC authentication).
        //  Index 1 selects the user name, index 0 the password.
        //
                userName = getFromHTTPAuthorizationString(request, 1);
                String password = getFromHTTPAuthorizationString(request, 0);

                isUserAuthenticated = isAuthenticated(userName, password);
      }

      // When authentication fails the name may still be set, or null, and is used only in the
      // trace message.
      if (isUserAuthenticated)
      {
           if (isTracing()) trace("user '" + userName + " authenticated OK!");
           return userName;
      }
      else
      {
        if (isTracing()) trace("user '" + userName + " not authenticated!");
        return null;
      }


    }

    /**
     * The JDBC URL appears in the name so realms that point at different databases can be told
     * apart.
     */
    public String getRealmName()
    {
        return "SampleRealm ["+jdbcURL+"]";
    }

    /**
     * Loads the driver class by name on each call and opens a new connection; callers own it and
     * close it in their finally blocks. Any failure is turned into RealmException.
     */
    private Connection getConnection() throws RealmException
    {
        try
        {
        //
        // Create the connection to the database
        //
            Class.forName ( dbDriverName   ).newInstance ( );
            Connection conn = DriverManager.getConnection ( jdbcURL, dbUserid, dbPassword );

            return conn;
        }
        catch (Exception e)
        {
            if(isTracing())
            {
                StringWriter sw = new StringWriter();
                e.printStackTrace( new PrintWriter(sw) );
                trace(e.toString());
            }
            throw new RealmException();
        }
    }

    /**
     * Returns the value of the last row, which for COUNT(*) is the only row. A connection failure
     * leaves getConnection as RealmException and passes through, since only SQLException is caught
     * here.
     */
    private int getMatchingUsersCount(String userFilter) throws RealmException
    {
        String statement = "SELECT COUNT(*) FROM "+dbOwner+".USERTABLE";

        boolean filtered = userFilter.trim().length() != 0;
        if(filtered)
        statement += " WHERE USERNAME LIKE ?";

        int size = 0;

        //
        // Create the connection to the database
        //
        Connection conn = null;

        try
        {
            conn = getConnection();

            PreparedStatement stmt = conn.prepareStatement(statement);
            if(filtered)
                stmt.setString(1, getSQLFilter(userFilter));

            ResultSet rs = stmt.executeQuery();
            while(rs.next())
                size = rs.getInt(1);
            if(isTracing())
                trace("there are "+size+" users in "+dbOwner+".USERTABLE matching '"+userFilter+"'");
        }
        catch (SQLException se)
        {
            if(isTracing())
            {
                StringWriter sw = new StringWriter();
                se.printStackTrace( new PrintWriter(sw) );
                trace(se.toString());
            }
            throw new RealmException();
        }
        finally
        {
            if ( conn != null )
            {
                try { conn.close(); } catch (SQLException sqle) {}
            }
        }

        return size;
    }

    /**
     * Creates an unqualified USERTABLE and seeds three users. The statements run in order and the
     * first failure throws out, so if the CREATE fails because the table exists the inserts are
     * skipped and the existing rows stay as they are.
     */
    private void createTable() throws Exception
    {
        String[] statements ={"CREATE TABLE USERTABLE ("+
                              "USERREF VARCHAR(100) NOT NULL, "+
                              "USERNAME VARCHAR(100) NOT NULL, "+
                              "PASSWORD VARCHAR(100) NOT NULL)",
                              "INSERT INTO USERTABLE VALUES ('1', 'admin', 'admin')",
                              "INSERT INTO USERTABLE VALUES ('2', 'fred', 'fred')",
                              "INSERT INTO USERTABLE VALUES ('3', 'bob', 'bob')" };

        if(isTracing())
            trace("Creating USERTABLE table...");

        //
        // Create the connection to the database
        //
        Connection conn = getConnection();

        for (int i = 0; i < statements.length ; i++) {
          Statement stmt = conn.createStatement();

          stmt.executeUpdate(statements[i]);
        }

        if ( conn != null )
        {
            try { conn.close(); } catch (SQLException sqle) {}
        }

        if(isTracing())
                trace("USERTABLE table created!");
    }

    /**
     * Builds a LIKE pattern that matches anywhere in the name. Any '%' in the input is removed,
     * then the rest is wrapped in '%' and upper-cased; for example "ad%m" becomes "%ADM%".
     */
    private String getSQLFilter(String filter)
    {
        StringBuffer sqlFilter = new StringBuffer("%");

        for(int i=0; i< filter.length(); ++i)
        {
            if(filter.charAt(i) != '%')
                sqlFilter.append(filter.charAt(i));
        }

        sqlFilter.append("%");

        return sqlFilter.toString().toUpperCase();
    }

    // Authenticates a user name/password pair (BASIC authentication in getAuthenticatedUser)
    private boolean isAuthenticated(String userName, String password) throws RealmException
    {
        // A cached record is used only if the password matches exactly and the record has not
        // expired; a password mismatch leaves the record in place and goes to the database.
        UserCacheRecord record = (UserCacheRecord) userCache1.get(userName);

        if(record != null && record.password.equals(password))
        {
            if(record.isCurrent())
            {
                record.refreshStaleTime();
                return true;
            }
            else
            {
                if(isTracing()) trace("Username '"+userName+"' is stale in user cache, removing it.");
                userCache1.remove(userName);
            }
        }

        boolean isUserAuthenticated=false;
        //
        // Create the connection to the database
        //
        Connection conn = null;

        try
        {
            conn = getConnection();

            PreparedStatement stmt = conn.prepareStatement("SELECT USERREF FROM "+dbOwner+".USERTABLE " +
                                             "WHERE USERNAME=? " +
                                             "AND PASSWORD=?");
            stmt.setString(1, userName);
            stmt.setString(2, password);

            ResultSet rs = stmt.executeQuery();

            // The user is authenticated when at least one row matches both name and password; only
            // the first row's USERREF is cached.
            isUserAuthenticated = rs.next();

            if(isUserAuthenticated)
            {
                String userref = rs.getString("USERREF");

                if (isTracing()) trace("adding username '"+userName+"' entry to cache");

                // put replaces any older record for the same name, so a changed password takes
                // effect in the cache after a successful database check.
                userCache1.put(userName, new UserCacheRecord(userref, userName, password));
            }
        }
        catch(Exception e)
        {
            if(isTracing())
                trace(e.toString());
            throw new RealmException();
        }
        finally
        {
            if ( conn != null )
            {
                try { conn.close(); } catch (SQLException sqle) {}
            }
        }

        return isUserAuthenticated;
    }

    // Authenticates a "userref/password" pmauthobject string
    private boolean isAuthenticated(String authString) throws RealmException
    {
        // Either part is null when the string has no '/'; a null userref has no cache entry, so
        // the lookup goes to the query with that null bound.
        String userref   = parseRefNum(authString);
        String password  = parsePassword(authString);

        UserCacheRecord record = (UserCacheRecord) userCache2.get(userref);

        // Same cache rule as the name and password overload, but keyed by userref in userCache2,
        // which getUserName shares.
        if(record != null && record.password.equals(password))
        {
            if(record.isCurrent())
            {
                record.refreshStaleTime();
                return true;
            }
            else
            {
                if(isTracing()) trace("Userref '"+userref+"' is stale in user cache, removing it.");
                userCache2.remove(userref);
            }
        }

        boolean isUserAuthenticated=false;
        //
        // Create the connection to the database
        //
        Connection conn = null;

        try
        {
            conn = getConnection();

            PreparedStatement stmt = conn.prepareStatement("SELECT USERNAME FROM "+dbOwner+".USERTABLE " +
                                             "WHERE USERREF=? " +
                                             "AND PASSWORD=?");
            stmt.setString(1, userref);
            stmt.setString(2, password);

            ResultSet rs = stmt.executeQuery();

            isUserAuthenticated = rs.next();

            if(isUserAuthenticated)
            {
                String userName = rs.getString("USERNAME");

                if (isTracing()) trace("adding userref '"+userref+"' entry to cache");

                // The USERNAME from the row is stored so that getUserName can later answer from
                // this record without a query.
                userCache2.put(userref, new UserCacheRecord(userref, userName, password));
            }
        }
        catch(Exception e)
        {
            if(isTracing())
                trace(e.toString());
            throw new RealmException();
        }
        finally
        {
            if ( conn != null )
            {
                try { conn.close(); } catch (SQLException sqle) {}
            }
        }

        return isUserAuthenticated;
    }

    // called when we're working with the refnum/password pair
    private String getUserName(String authString) throws RealmException
    {
        // Returns the name for a valid refnum and password, null when the pair has no '/' or no
        // row matches, and RealmException when the database fails.
        if (isTracing()) trace("getting user name from pmauthobject...");

      String userref   = parseRefNum(authString);
      String password  = parsePassword(authString);

      if(userref != null && password != null)
      {
            String userName=null;

            // A fresh hit returns the cached name and extends its life; a stale one is removed so
            // the query below can refresh it.
            UserCacheRecord record = (UserCacheRecord) userCache2.get(userref);

            if(record != null && record.password.equals(password))
            {
                if(record.isCurrent())
                {
                    record.refreshStaleTime();
                    return record.username;
                }
                else
                {
                    if(isTracing()) trace("Userref '"+userref+"' is stale in user cache, removing it.");
                    userCache2.remove(userref);
                }
            }

          Connection conn = null;

          try
          {
              //
              // Create the connection to the database
              //
                conn = getConnection();

              PreparedStatement stmt = conn.prepareStatement("SELECT USERNAME FROM "+dbOwner+".USERTABLE " +
                                                 "WHERE USERREF=? " +
                                                "AND PASSWORD=?");
              stmt.setString(1, userref);
              stmt.setString(2, password);

              ResultSet rs = stmt.executeQuery();
              if(rs.next())
              {
                    if (isTracing()) trace("adding userref '"+userref+"' entry to cache");

                  userName = rs.getString("USERNAME");

                    userCache2.put(userref, new UserCacheRecord(userref, userName, password));
              }
          }
          catch(Exception e)
          {
                if(isTracing())
                    trace(e.toString());
              throw new RealmException();
          }
          finally
          {
              if ( conn != null )
              {
                  try { conn.close(); } catch (SQLException sqle) {}
              }
          }

          // Still null here when no row matched, and nothing is cached in that case.
          return userName;
      }
      else
      {
          if (isTracing()) trace("Unrecognized pmauthobject");
          return null;
      }
    }

    // Helpers for splitting a "refnum/password" string.

    private String parseRefNum(String authString)
    {
      // Splits at the first '/'. For "2/a/b" the refnum is "2"; for "/x" it is the empty string.
      int pos = authString.indexOf('/');
      if (pos == -1 )
      {
        return null;
      }

      return authString.substring(0, pos);  // returns from string(0) to pos-1
    }

    private String parsePassword(String authString)
    {
      // Uses the same first '/' as parseRefNum, so the two always split a string at one point;
      // "2/a/b" gives the password "a/b".
      int pos = authString.indexOf('/');
      if (pos == -1 )
      {
        return null;
      }

      // NOTE: all characters after the '/' are considered part of the password!
      return authString.substring(pos +1);  // returns from string(pos+1) to end
    }
}
