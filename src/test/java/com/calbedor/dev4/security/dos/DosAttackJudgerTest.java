package com.calbedor.dev4.security.dos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

public class DosAttackJudgerTest
{

  // The cleanup thread runs once at start, then every 10 s: waits allow it a few rounds.
  private static final long DEADLINE_MILLIS = 30000L;

  /**
   * Holds every judger made by newJudger; one built with new directly would be missed by
   * stopJudgers, and its cleanup thread would keep running.
   */
  private final List judgers = new ArrayList();
  private final Set pathSet = new HashSet(Arrays.asList(new String[] {"/admin"}));
  private final Set excludeIpSet = new HashSet(Arrays.asList(new String[] {"127.0.0.9"}));

  private DosAttackJudger newJudger()
  {
    DosAttackJudger judger = new DosAttackJudger();
    judgers.add(judger);
    return judger;
  }

  @After
  public void stopJudgers()
  {
    for (Iterator it = judgers.iterator(); it.hasNext();)
    {
      ((DosAttackJudger) it.next()).stop();
    }
  }

  @Test
  public void excludeModePassesOnlyListedPathsOtherModesBlockThem()
  {
    DosAttackJudger judger = newJudger();
    assertTrue(judger.shouldPass(pathSet, excludeIpSet, DosAttackJudger.MODE_EXCLUDE, "/admin", "127.0.0.2"));
    assertFalse(judger.shouldPass(pathSet, excludeIpSet, DosAttackJudger.MODE_EXCLUDE, "/index", "127.0.0.2"));
    // Include mode, a null mode and an unknown mode all behave alike: the listed path fails and
    // any other path passes, the reverse of exclude mode.
    String[] modes = {DosAttackJudger.MODE_INCLUDE, null, "other"};
    for (int i = 0; i < modes.length; i++)
    {
      assertFalse(judger.shouldPass(pathSet, excludeIpSet, modes[i], "/admin", "127.0.0.2"));
      assertTrue(judger.shouldPass(pathSet, excludeIpSet, modes[i], "/index", "127.0.0.2"));
    }
  }

  @Test
  public void nullPathSetFailsAllInExcludeModeAndPassesAllOtherwise()
  {
    DosAttackJudger judger = newJudger();
    // With no path set, exclude mode passes nothing and include mode passes everything.
    assertFalse(judger.shouldPass(null, excludeIpSet, DosAttackJudger.MODE_EXCLUDE, "/admin", "127.0.0.2"));
    assertTrue(judger.shouldPass(null, excludeIpSet, DosAttackJudger.MODE_INCLUDE, "/admin", "127.0.0.2"));
  }

  @Test
  public void excludedIpPassesBeforePathRulesAndNullSetExcludesNobody()
  {
    DosAttackJudger judger = newJudger();
    assertTrue(judger.shouldPass(pathSet, excludeIpSet, DosAttackJudger.MODE_INCLUDE, "/admin", "127.0.0.9"));
    assertTrue(judger.shouldPass(pathSet, excludeIpSet, DosAttackJudger.MODE_EXCLUDE, "/index", "127.0.0.9"));
    assertFalse(judger.shouldPass(pathSet, null, DosAttackJudger.MODE_INCLUDE, "/admin", "127.0.0.9"));
  }

  @Test
  public void requestPastMaxIsDeniedAndStaysDeniedFirstNeverOtherIpCountedApart()
  {
    DosAttackJudger judger = newJudger();
    for (int i = 1; i <= 3; i++)
    {
      assertFalse("request " + i, judger.shouldDenyBySuspect(3600, 3, "127.0.0.2"));
    }
    assertTrue(judger.shouldDenyBySuspect(3600, 3, "127.0.0.2"));
    assertTrue(judger.shouldDenyBySuspect(3600, 3, "127.0.0.2"));
    assertFalse(judger.shouldDenyBySuspect(3600, 3, "127.0.0.3"));
    // the first request is never denied, even where no request is allowed
    assertFalse(judger.shouldDenyBySuspect(3600, 0, "127.0.0.4"));
    assertTrue(judger.shouldDenyBySuspect(3600, 0, "127.0.0.4"));
  }

  @Test
  public void concurrentRequestsFromOneIpAreAllCounted() throws InterruptedException
  {
    final DosAttackJudger judger = newJudger();
    Thread[] clients = new Thread[4];
    for (int i = 0; i < clients.length; i++)
    {
      clients[i] = new Thread(new Runnable()
      {
        public void run()
        {
          for (int j = 0; j < 2000; j++)
          {
            // A maximum of Integer.MAX_VALUE means no call is ever denied, so only the counting is
            // tested: 4 threads × 2000 calls = 8000, which the info text must show if no increment
            // is lost.
            judger.shouldDenyBySuspect(3600, Integer.MAX_VALUE, "127.0.0.2");
          }
        }
      });
      clients[i].start();
    }
    for (int i = 0; i < clients.length; i++)
    {
      clients[i].join();
    }
    assertTrue(judger.getRequestInfo("127.0.0.2").indexOf("[127.0.0.2, 8000 times,") >= 0);
  }

  @Test
  public void requestInfoNamesTrackedIpAndCountMapSizeCountsIps()
  {
    DosAttackJudger judger = newJudger();
    assertNull(judger.getRequestInfo("127.0.0.2"));
    judger.shouldDenyBySuspect(3600, 5, "127.0.0.2");
    judger.shouldDenyBySuspect(3600, 5, "127.0.0.2");
    judger.shouldDenyBySuspect(3600, 5, "127.0.0.3");
    assertTrue(judger.getRequestInfo("127.0.0.2").indexOf("[127.0.0.2, 2 times,") >= 0);
    assertEquals(2, judger.getMapSize());
  }

  @Test
  public void idleEntriesAreDroppedByExpiryTimeOrElseByOneTimeUnit() throws InterruptedException
  {
    DosAttackJudger configured = newJudger();
    configured.setExpiryTime(1L);
    configured.shouldDenyBySuspect(3600, 0, "127.0.0.2");
    assertTrue(configured.shouldDenyBySuspect(3600, 0, "127.0.0.2"));
    DosAttackJudger unconfigured = newJudger();
    // No expiry is set here, so this entry with a 1 s unit is expected to go after about one unit.
    unconfigured.shouldDenyBySuspect(1, 5, "127.0.0.3");

    long deadline = System.currentTimeMillis() + DEADLINE_MILLIS;
    // Polls every 100 ms until both entries are gone or the deadline passes, then asserts, so slow
    // cleanup fails the test instead of hanging it.
    while ((configured.getRequestInfo("127.0.0.2") != null || unconfigured.getRequestInfo("127.0.0.3") != null)
        && System.currentTimeMillis() < deadline)
    {
      Thread.sleep(100L);
    }
    assertNull(configured.getRequestInfo("127.0.0.2"));
    assertEquals(0, configured.getMapSize());
    assertNull(unconfigured.getRequestInfo("127.0.0.3"));
    // Once its entry is removed, the IP starts afresh: its first request is again not denied, even
    // at a maximum of 0.
    assertFalse(configured.shouldDenyBySuspect(3600, 0, "127.0.0.2"));
  }

  @Test
  public void stopEndsCleanupThread() throws InterruptedException
  {
    // The difference between the live threads before and after construction must be exactly one
    // thread, which is taken to be the cleanup thread.
    Set before = new HashSet(Thread.getAllStackTraces().keySet());
    DosAttackJudger judger = newJudger();
    Set started = new HashSet(Thread.getAllStackTraces().keySet());
    started.removeAll(before);
    assertEquals(1, started.size());
    Thread cleanup = (Thread) started.iterator().next();

    judger.stop();
    // The join is bounded, so a thread that ignores stop fails the assertion instead of blocking
    // the test.
    cleanup.join(DEADLINE_MILLIS);
    assertFalse(cleanup.isAlive());
  }

}
