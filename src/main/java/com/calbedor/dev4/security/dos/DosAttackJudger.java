/*
 * Decides whether a request may pass, first by a client IP exclusion list and a path filter, then
 * by how often each client IP has requested, using per-IP counters kept in a shared Hashtable. The
 * constructor starts a background thread that every 10 seconds removes counters idle longer than
 * the expiry time, and stop() ends that loop. shouldPass applies the IP and path rules.
 * shouldDenyBySuspect creates or updates the counter for an IP and asks it whether the rate
 * exceeds the limit.
 */
package com.calbedor.dev4.security.dos;

import com.calbedor.dev4.util.IPUtil;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class DosAttackJudger
{

  public static final String MODE_INCLUDE = "include";
  public static final String MODE_EXCLUDE = "exclude";
  
  private static final Logger logger = Logger.getLogger(DosAttackJudger.class);
  
  /**
   * Keyed by client IP string. Request threads read and write it while the background thread
   * removes from it, and Hashtable synchronizes each single call.
   */
  private Map requestMap;
  private Thread processThread;
  /**
   * Volatile so the background thread sees the write made by stop().
   */
  private volatile boolean threadDone;
  /**
   * Idle limit in milliseconds. Zero or less means unset, and the first expiry check replaces it
   * with that entry's retention time, which then applies to every entry.
   */
  private long expiryTimeAsLong;
  
  
  /**
   * The started thread keeps running until stop() is called.
   */
  public DosAttackJudger()
  {
    super();
    if (requestMap == null)
    {
      requestMap = new Hashtable();
    }
    if (processThread == null)
    {
      processThread = new Thread(new BackGroundProcessor());
      processThread.start();
    }
  }
  
  public void setExpiryTime(long expiryTime)
  {
    expiryTimeAsLong = expiryTime;
  }
  
  
  /**
   * An excluded IP passes whatever the path. In "exclude" mode only paths in pathSet pass. In any
   * other mode, including null, paths in pathSet are blocked and all others pass. So a null
   * pathSet blocks everything in exclude mode and passes everything otherwise.
   */
  public boolean shouldPass(Set pathSet, Set excludeIpSet, String filterMode, String currentPath, String clientIp)
  {
    boolean shouldExclude = shouldExcludeIp(excludeIpSet, clientIp);
    if (shouldExclude == true)
    {
      logger.info(new StringBuffer("clientIp[").append(clientIp).append("] should be exclude, so pass").toString());
      return true;
    }
    
    if (MODE_EXCLUDE.equals(filterMode))
    {
      if (pathSet != null && pathSet.contains(currentPath))
      {
        logger.info(new StringBuffer("CurrentPath[").append(currentPath).append("] should pass.").toString());
        return true;
      }
      else
      {
        return false;
      }
    }
    else
    {
      if (pathSet != null && pathSet.contains(currentPath))
      {
        logger.info(new StringBuffer("CurrentPath[").append(currentPath).append("] should NOT pass.").toString());
        return false;
      }
      else
      {
        return true;
      }
    }
  }

  
  private boolean shouldExcludeIp(Set excludeIpSet, String clientIp)
  {
    // A null set means no IP is excluded.
    if (excludeIpSet != null && IPUtil.containIpAddr(excludeIpSet, clientIp))
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  
  public int getMapSize()
  {
    if (requestMap == null)
    {
      return 0;
    }
    else
    {
      return requestMap.size();
    }
  }
  
  /**
   * The first request from an IP only records it and always passes. Later ones increment the count
   * and test the rate. timeUnit and maxClickPerTimeUnit are stored only when the entry is created,
   * so later calls' values are ignored. Once flagged, an IP stays denied until the background
   * thread drops its entry after enough idle time.
   */
  public synchronized boolean shouldDenyBySuspect(int timeUnit, int maxClickPerTimeUnit, String clientIp)
  {
    logger.debug("---------------------------------");
    RequestInfo requestInfo = (RequestInfo) requestMap.get(clientIp);
    logger.debug(requestInfo);
    if (requestInfo != null)
    {      
      requestInfo.refresh();
      logger.debug(new StringBuffer("RequestInfo.refresh(). RequestInfo: ").append(requestInfo).toString());
      if (requestInfo.isTooMuch())
      {
        logger.warn(new StringBuffer("Too much request, this reuqest will be deny. RequestInfo: ").append(requestInfo).toString());
        return true;
      }
      else
      {
        return false;
      }
    }
    else
    {
      // put new clientIp into map, if called too lot, will be deny.
      final long maxTimeToSaveForEachIp = timeUnit * 1 * 1000;
      // The retention time is one time unit in milliseconds, e.g. timeUnit 60 gives 60000.
      requestInfo = new RequestInfo(timeUnit, maxClickPerTimeUnit, maxTimeToSaveForEachIp, clientIp);
      requestMap.put(clientIp, requestInfo);

      logger.debug(new StringBuffer("Create a new RequestInfo: ").append(requestInfo).toString());
      return false;
    }
  }
  
  /**
   * Returns null for an IP that is not tracked.
   */
  public String getRequestInfo(String clientIp)
  {
    RequestInfo requestInfo = (RequestInfo) requestMap.get(clientIp);
    if (requestInfo == null)
    {
      return null;
    }
    else
    {
      return requestInfo.toString();
    }
  }
  class RequestInfo
  {
    long firstTime;
    long lastTime;
    int count;
    String client;
    int timeUnitOfThisRequest;
    int maxClickPerTimeUnitOfThisRequest;
    long maxTimeToSaveForEachIpOfThisRequest;
    /**
     * Sticky: once set it is never cleared on this object.
     */
    boolean isTooMuch = false;
    
    
    public RequestInfo(int timeUnit, int maxClickPerTimeUnit, long maxTimeToSaveForEachIp, String clientIp)
    {
      super();
      client = clientIp;
      firstTime = System.currentTimeMillis();
      lastTime = System.currentTimeMillis();
      count = 1;
      timeUnitOfThisRequest = timeUnit;
      maxClickPerTimeUnitOfThisRequest = maxClickPerTimeUnit;
      maxTimeToSaveForEachIpOfThisRequest = maxTimeToSaveForEachIp;
    }

    public void reset()
    {
      firstTime = System.currentTimeMillis();
      lastTime = System.currentTimeMillis();
      count = 1;
    }
    
    public void refresh()
    {
      lastTime = System.currentTimeMillis();
      count = count + 1;
    }
    
    public boolean isTooMuch()
    {
      if (isTooMuch == true)
      {
        return true;
      }
      // check for two times request or more.
      logger.debug("DosHelper.RequestInfo.isTooMuch()");
      // Measured from the first to the latest request, not to the current time.
      long passedTimeMillis = lastTime - firstTime;
      logger.debug(new StringBuffer("passedTimeMillis: ").append(passedTimeMillis).toString());
      // number of whole time units elapsed, at least one
      long timeUnitCounts = passedTimeMillis / (timeUnitOfThisRequest * 1000);
      logger.debug(new StringBuffer("timeUnitCounts: ").append(timeUnitCounts).toString());
      if (timeUnitCounts == 0)
      {
        timeUnitCounts = 1;
      }
      // Example: timeUnit 2, limit 3, four requests within 1500 ms. 1500 / 2000 = 0, which is
      // raised to 1, so times = 4 > 3 and the IP is flagged. Spread over 9000 ms instead, 4 / 4 =
      // 1 passes.
      final int times = (int)(count / timeUnitCounts);
      logger.debug(new StringBuffer("Current : ").append(times).append(" per ")
          .append(timeUnitOfThisRequest).append(" seconds, max times allow: ")
          .append(maxClickPerTimeUnitOfThisRequest).toString()); 
      if (times > maxClickPerTimeUnitOfThisRequest)
      {
        isTooMuch = true;
      }
      logger.debug(new StringBuffer("is Too Much: ").append(isTooMuch).toString());
      return isTooMuch;
    }
    
    /**
     * Expiry is based on idle time since the latest request, not on the age of the entry.
     */
    private boolean shouldExpired()
    {
      long currentTime = System.currentTimeMillis();
      long delta = currentTime - lastTime;
      if (expiryTimeAsLong <= 0L)
      {
        logger.debug(new StringBuffer("get expiryTimeAsLong[").append(expiryTimeAsLong)
            .append("] is not configured, so use maxTimeToSaveForEachIpOfThisRequest[").append(maxTimeToSaveForEachIpOfThisRequest)
            .append("] instead!").toString());
        // This assigns the outer judger's field, so the first entry checked fixes the expiry for
        // all later checks.
        expiryTimeAsLong = maxTimeToSaveForEachIpOfThisRequest;
      }
      if (logger.isDebugEnabled())
      {
        logger.debug("DosHelper.RequestInfo.shouldExpired()");
        logger.debug(new StringBuffer("currenTime: ").append(currentTime)
            .append(", firstTime: ").append(firstTime)
            .append(", expiryTimeAsLong: ").append(expiryTimeAsLong)
            .append(", delta: ").append(delta)
            .append("; shouldExpired: ").append((delta > expiryTimeAsLong)).toString());
      }
      // idle longer than the expiry time, should be expired.
      if (delta > expiryTimeAsLong)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    
    public String toString()
    {
      // Shows the count and the span between the first and latest request.
      return new StringBuffer(super.toString()).append("[").append(client).append(", ")
          .append(count).append(" times, ")
          .append("TTL(").append(lastTime).append(" - ").append(firstTime).append("): ")
          .append((lastTime - firstTime)).append(" milli seconds,").toString();
    }
  }

  private void processExpiresRequest()
  {
    if (requestMap == null)
    {
      return;
    }
    {
      // Iterates over a snapshot array so that removing entries does not disturb the Hashtable's
      // own iteration. Entries added after the snapshot are checked on the next pass.
      final Map.Entry[] entries = (Map.Entry[]) requestMap.entrySet().toArray(new Map.Entry[0]);
      if (logger.isDebugEnabled())
      {
        logger.debug(new StringBuffer("process and find expiry one to remove by requestMap[").append(requestMap)
            .append("], requestMap.size()[").append(requestMap.size()).append("]").toString());
      }
      for (int i = 0; i < entries.length; i++)
      {
        Map.Entry entry = entries[i];
        String clientIp = (String) entry.getKey();
        RequestInfo requestInfo = (RequestInfo) entry.getValue();
        if (requestInfo != null && requestInfo.shouldExpired() == true)
        {
          logger.debug(new StringBuffer("RequestInfo[").append(requestInfo)
              .append("] is too old, about to remove it by back ground thread").toString());
          requestMap.remove(clientIp);
        }
        
      }
    }
    
  }
  
  
  class BackGroundProcessor implements Runnable
  {
    public void run()
    {
      // The flag is checked once per pass, so after stop() the thread may run up to one more sleep
      // before exiting.
      while (threadDone != true)
      {
        try
        {
          processExpiresRequest();
        }
        catch (final Throwable e)
        {
          // Catching Throwable keeps the cleanup loop alive after any failure in a pass.
          logger.error(e.getMessage(), e);
        }
        try
        {
          // sleep 10 sec
          Thread.sleep(10000);
        }
        catch (InterruptedException e)
        {
          // An interrupt is only logged. The loop continues, so interrupting does not stop the
          // thread.
          logger.warn("interrrupted when sleep in BackGroundProcessor.", e);
        }
      }
    }
    
  }
  
  public void stop()
  {
    // Only ends the cleanup thread. Tracked entries stay in the map.
    this.threadDone = true;
  }

}
