package com.ibm.etill.setcassette.transaction;

import com.ibm.etill.ETill;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.setcassette.SETCassette;
import com.ibm.etill.setcassette.config.AcquirerProfile;
import com.ibm.etill.setcassette.config.ConstAcquirerProfile;
import com.ibm.etill.setcassette.facade.SETFacade;
import com.ibm.etill.supervisor.TimeableTransaction;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

/**
 * DatabasePruneWorkItem implements the SETWorkItem interface for the purpose of
 * periodically pruning the SET database of a facade.
 */
public final class DatabasePruneWorkItem implements SETWorkItem
{
  /**
   * One hour; this is both the gap between prune runs and the lower bound on the prune age.
   */
  private static long pruneFrequencyConstant = 60 * 60 * 1000; // milliseconds
  private static long pruneTime;

  private int FRC;
  
  private boolean deleted;
  private String paymentSystemName;

  private SETFacade setFacade;

   /**
     * Sets prune time for all DatabasePruneWorkItems.  The prune time is the max of:
     * (prune time for each acquirer profile) and (prune frequency constant)
    */
  private static void setPruneTime()
  {
   long maxPruneTime, calculatedPruneTime;
   ConstAcquirerProfile currentProfile;

   Enumeration configRecords = AcquirerProfile.getConfigRecords();

   maxPruneTime            = 0;

   while (configRecords.hasMoreElements())
     {
       currentProfile                = (ConstAcquirerProfile)configRecords.nextElement();
        // The prune age in milliseconds is the worst-case retry span of the profile: readTimeout ×
        // (immediate retries + 1) × (delayed retries + 1) seconds, plus delayedRetryInterval
        // minutes × delayed retries. For example, timeout 30, 2 immediate, 3 delayed and a
        // 5-minute interval gives 1000 × (30·3·4 + 60·5·3) = 1,260,000 ms.
        calculatedPruneTime = 1000 * (((currentProfile.getReadTimeout()) *
                                                 (currentProfile.getMaxImmediateRetries() + 1) *
                                                 (currentProfile.getMaxDelayedRetries() + 1)) +
                                                 (60 * (currentProfile.getDelayedRetryInterval() *
                                                 (currentProfile.getMaxDelayedRetries()))));

        maxPruneTime = Math.max(calculatedPruneTime, maxPruneTime);

  }

    // Without any profiles maxPruneTime stays 0 and the hour constant is used.
    pruneTime = Math.max(pruneFrequencyConstant, maxPruneTime);

    if (Trace.tracing()) Trace.trace("Pruning interval: " + Long.toString(pruneTime));

  }


  /**
   * DatabasePruneWorkItem constructor.
   */
    public DatabasePruneWorkItem(SETFacade setFacade)
    {
  deleted = false;
  paymentSystemName = "SET";
  this.setFacade = setFacade;
    }

  /**
    * This method will queue up the prune item associated with this facade onto the timer thread list.
    */
  private void queuePruneItem()
  {
    if (Trace.tracing()) Trace.trace("Creating a DatabasePruneWorkItem for SETFacade " + setFacade.toString());

    // The next run is always one hour away, whatever pruneTime is; pruneTime only sets how old
    // data must be before it is pruned.
    long fireTime = System.currentTimeMillis() + pruneFrequencyConstant;

    Date fireDate = new Date(fireTime);
    if (Trace.tracing()) Trace.trace("DatabasePruneWorkItem->The next transition for SETFacade " + setFacade.toString() + " will occur on " + fireDate.toString());

    ETill.tillTimerThread().addItemToList(new TimeableTransaction(this, fireTime));
  }

  /**
    * This method will create a prune item associated with the facade passed in as an argument.
    */
  public static DatabasePruneWorkItem createPruneItem(SETFacade localSETFacade)
  {
  DatabasePruneWorkItem pruneItem;

  // First set the current system prune time
  setPruneTime();

  // Then create and queue the prune item
  pruneItem = new DatabasePruneWorkItem(localSETFacade);

  pruneItem.queuePruneItem();

  // Finally return the prune item just created
  return pruneItem;
  }

  /**
  * Prunes the SET database of the facade and queues the next prune item.
  */
  public void doYourWork()
    {
  // A deleted item neither prunes nor re-queues, which ends the periodic chain.
  if (this.isDeleted()) return;

  NumberFormat localNF;
  Calendar today;
  long le;
  String toQueueFormat, queueYear, queueMonth, queueDay, queueHours;
  String queueMinutes, queueSeconds, localPruneTime;

  // Get the time at which to perform the prune, in GMT.

  if (Trace.tracing()) Trace.trace("DatabasePruneWorkItem->doYourWork for SETFacade " + this.setFacade.toString() + " has started");

        System.currentTimeMillis();
        today = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

      // Step back by the DST offset, the prune interval and one extra second
      le = -(today.get(Calendar.DST_OFFSET) + (int)pruneTime + 1000);

      // Along with the time
      today.add(Calendar.MILLISECOND, (int)le);

      // And the resulting time string
  localNF = NumberFormat.getInstance();
  // Two-digit padding gives fixed-width fields such as 2024-03-07 09:05:02 style output.
  localNF.setMinimumIntegerDigits(2);

  queueYear   = String.valueOf(today.get(Calendar.YEAR));
      // Calendar.MONTH counts from 0, so one is added.
      queueMonth  = localNF.format(today.get(Calendar.MONTH)  + 1);
      queueDay    = localNF.format(today.get(Calendar.DATE));

      queueHours   = localNF.format(today.get(Calendar.HOUR_OF_DAY));
      queueMinutes = localNF.format(today.get(Calendar.MINUTE));
      queueSeconds = localNF.format(today.get(Calendar.SECOND));

      toQueueFormat = queueYear + "-" + queueMonth + "-" + queueDay + " " + queueHours + ":" + queueMinutes + ":" + queueSeconds;
      if (Trace.tracing()) Trace.trace("DatabasePruneWorkItem->The GMT pruning time for SETFacade " + this.setFacade.toString() + " is " + toQueueFormat);
  localPruneTime = toQueueFormat;

      // Prune the SET database
  synchronized (SETFacade.SDKLock)
       {
    // pruneSETDatabase is called under the SDK lock, shared with other users of the same lock.
    FRC = setFacade.pruneSETDatabase(localPruneTime);
  }

  // A non-zero return is only logged; the next prune is queued regardless.
  if (FRC != 0)
    {
      Vector vec = new Vector();
        vec.addElement(Integer.toString(FRC));
        vec.addElement(setFacade.toString());
        ErrorLog.log(SETCassette.getCassetteResourceID(), "0352", vec);
      }

  // Queue up the next prune item
  this.queuePruneItem();

  if (Trace.tracing()) Trace.trace("DatabasePruneWorkItem->doYourWork for SETFacade " + this.setFacade.toString() + " has completed");

    }

  /**
  * Abstract method implementation: see SETWorkItem
  */
  public void delete()
    {
  deleted = true;
    }

  /**
  * Abstract method implementation: see SETWorkItem
  */
  public boolean isDeleted()
    {
  return deleted;
    }

  /**
  * Abstract method implementation: see SETWorkItem
  */
  public String getPaymentSystemName()
    {
  return paymentSystemName;
    }

}
