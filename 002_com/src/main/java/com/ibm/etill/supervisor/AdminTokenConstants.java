package com.ibm.etill.supervisor;

//
// Token event constants.
//

public interface AdminTokenConstants {

    // Reset token
    static final int RESET_TOKEN  = 1300;

}
