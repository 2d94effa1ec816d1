package com.calbedor.dev4.util;

import java.util.Set;

public class IPUtil
{

  /**
   * Answers whether ipSet holds clientIp, compared as the string it is.
   */
  public static boolean containIpAddr(Set ipSet, String clientIp)
  {
    return ipSet.contains(clientIp);
  }

}
