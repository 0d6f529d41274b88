/*
 * Maps the configured ping level number to a level. An exact match is used first, so 5 gives
 * SendAndReceive and -1 gives NoPing.
 */
package com.ge.med.rispacs;

public enum JMSPingLevel
{
  NoPing(0),  SendOnly(1),  SendAndReceive(2);
  
  private int configValue;
  
  public int getConfigValue()
  {
    return this.configValue;
  }
  
  private JMSPingLevel(int configValue)
  {
    this.configValue = configValue;
  }
  
  public static JMSPingLevel fromConfigValue(int value)
  {
    for (JMSPingLevel level : values()) {
      if (value == level.getConfigValue()) {
        return level;
      }
    }
    if (value > SendAndReceive.getConfigValue()) {
      return SendAndReceive;
    }
    return NoPing;
  }
}
