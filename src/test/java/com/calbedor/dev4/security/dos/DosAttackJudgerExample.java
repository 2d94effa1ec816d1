package com.calbedor.dev4.security.dos;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.BasicConfigurator;

/**
 * The calling web application's part: asks the judger about a few requests, then stops it.
 */
public class DosAttackJudgerExample
{

  public static void main(String[] args)
  {
    BasicConfigurator.configure();
    DosAttackJudger judger = new DosAttackJudger();

    Set pathSet = new HashSet();
    pathSet.add("/admin");
    Set excludeIpSet = new HashSet();
    excludeIpSet.add("127.0.0.9");
    String[] modes = {DosAttackJudger.MODE_INCLUDE, DosAttackJudger.MODE_EXCLUDE};
    String[] paths = {"/admin", "/index"};
    for (int i = 0; i < modes.length; i++)
    {
      for (int j = 0; j < paths.length; j++)
      {
        System.out.println(new StringBuffer("shouldPass ").append(modes[i]).append(" ").append(paths[j]).append(" from 127.0.0.2: ")
            .append(judger.shouldPass(pathSet, excludeIpSet, modes[i], paths[j], "127.0.0.2")).toString());
      }
    }
    System.out.println("shouldPass include /admin from excluded 127.0.0.9: "
        + judger.shouldPass(pathSet, excludeIpSet, DosAttackJudger.MODE_INCLUDE, "/admin", "127.0.0.9"));

    // At most 5 requests a 60 s unit: the 6th from one IP is denied, another IP still passes.
    int request = 0;
    boolean denied = false;
    while (!denied)
    {
      request++;
      denied = judger.shouldDenyBySuspect(60, 5, "127.0.0.3");
      System.out.println("request " + request + " from 127.0.0.3 denied: " + denied);
    }
    System.out.println("request from 127.0.0.4 denied: " + judger.shouldDenyBySuspect(60, 5, "127.0.0.4"));
    System.out.println("getRequestInfo(127.0.0.3): " + judger.getRequestInfo("127.0.0.3"));
    System.out.println("getMapSize(): " + judger.getMapSize());

    // The cleanup thread notices stop within its 10 s sleep; the program ends then.
    judger.stop();
  }

}
