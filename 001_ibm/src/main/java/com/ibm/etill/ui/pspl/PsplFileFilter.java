/*
 * Filters directory listings for PSPL files in one of three modes fixed at construction, matching
 * file names against the filter string. Pspl uses COMPONENT mode to find the locale files of one
 * component and REPORTS mode to find report files.
 */
package com.ibm.etill.ui.pspl;

import java.io.File;
import java.io.FilenameFilter;

class PsplFileFilter implements FilenameFilter {

    private static String Copyright() {return " Licensed Materials - Property of Northwind (c) Copyright Northwind Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Northwind Corp.";}

    public final static int COMPONENT = 0;
    public final static int LOCALE = 1;
    public final static int REPORTS = 2;

    private int type = COMPONENT;

    private String filter;

    public PsplFileFilter( int type, String filter ) {
        this.filter = filter;
        this.type = type;
    }
    public boolean accept( File dir, String name ) {
        // With filter "admin", both "admin.de.PSPL" and "admin.PSPL" pass, since the name only
        // needs the "admin." prefix and the ".PSPL" suffix.
        if ( type == COMPONENT )
        {
            return(
                    // starts with the component and ends with .PSPL
                    name.startsWith(filter+".")
                    && name.endsWith(".PSPL")
                    );
        }
        else if ( type == LOCALE )
        {
            // With filter "de", a name such as "admin.de.PSPL" passes because only its ending is
            // checked.
            return(
                    // ends with .PSPL
                    name.endsWith( filter + ".PSPL" )
                    );
        } else if ( type == REPORTS ) {
            // The prefix has no trailing dot, so "reports.PSPL" and "reportsTax.PSPL" both pass
            // with filter "reports".
            return( name.startsWith( filter )
                    && name.endsWith( ".PSPL" ) );
        }// end if
        // Any other type value rejects every name.
        return false;
    }// end accept
}// end PsplFileFilter
