/*
 * Chooses a migrator by component name, compared without regard to case, and runs it with the two
 * keys. Framework runs EncryptedBinaryDataMigrator, and each of the four cassette names builds its
 * own CassetteOrderEncryptedDataMigrator subclass. Any exception from building or running a
 * migrator is printed and replaced by an ETillAbortOperation.
 */
package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.payapi.ETillAbortOperation;

 public class PaymentsEncryptedDataMigrator {

  static public final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 1996,2008";

  // names of the migratable components
  static private final String FRAMEWORK_COMPONENT_NAME = "Framework";
  static private final String OFFLINE_CARD_COMPONENT_NAME = "OfflineCardCassette";
  static private final String BANK_SERV_ACH_COMPONENT_NAME = "BankServACHCassette";
  static private final String VISANET_COMPONENT_NAME = "VisaNetCassette";
  static private final String PAYMENTECH_COMPONENT_NAME = "Paymentech";

  /**
   * equalsIgnoreCase returns false for a null argument, so a null componentName passes every test
   * without an exception and nothing is run.
   */
  public void execute( String componentName, int[] decryptionKey, int[] encryptionKey )
      throws ETillAbortOperation {
    try {
      if ( FRAMEWORK_COMPONENT_NAME.equalsIgnoreCase( componentName ) ) 
      {
        EncryptedBinaryDataMigrator migrateBinaryData
          = new EncryptedBinaryDataMigrator( decryptionKey, encryptionKey );
        migrateBinaryData.execute();
      }
      else 
      {
        CassetteOrderEncryptedDataMigrator migrator = null;
    
        if ( OFFLINE_CARD_COMPONENT_NAME.equalsIgnoreCase( componentName ) ) {
          migrator = new OfflineCardOrderEncryptedDataMigrator( decryptionKey,
              encryptionKey );
        }
        else if ( BANK_SERV_ACH_COMPONENT_NAME.equalsIgnoreCase( componentName ) ) {
          migrator = new BankServACHOrderEncryptedDataMigrator( decryptionKey,
              encryptionKey );
        }
        else if ( VISANET_COMPONENT_NAME.equalsIgnoreCase( componentName ) ) {
          migrator = new VisaNetOrderEncryptedDataMigrator( decryptionKey, encryptionKey );
        }
        else if ( PAYMENTECH_COMPONENT_NAME.equalsIgnoreCase( componentName ) ) 
        {
            migrator = new PaymentechOrderEncryptedDataMigrator( decryptionKey,
                encryptionKey );
        }

        // migrator stays null for a name that matches none of the four cassettes, and the method
        // then returns normally without reporting it.
        if ( migrator != null ) {
          migrator.execute();
        }
      }
    }
    catch ( Exception e ) {
      // All exceptions resulted from the attempt to update encrypted data will
      // be caught here
      e.printStackTrace();
      // The caller gets a new ETillAbortOperation built with no arguments; only the printed stack
      // trace shows the original exception.
      throw new ETillAbortOperation();
    }
  }
}
