/*
 * Checks a JMS server every few minutes by sending a message to the "pingthread" topic and, at the
 * highest level, waiting for it to come back, then runs stop and start shell scripts when the
 * check fails. run calls ping every interval seconds. ping records the outcome in connected and
 * received, and checkPingResult reads both through needReconnect. Timeout, level and interval are
 * read once from system properties in the constructor. notifyThreadIsAlive is called to report
 * liveness to the base class before and after each slow step.
 */
package com.ge.med.rispacs;

import com.ge.med.dragon.rispacs.jms.connector.JMSHelper;
import com.ge.med.dragon.rispacs.jms.connector.JMSMessageReceiver;
import com.ge.med.dragon.rispacs.management.AbstractAliveNotifyRunnable;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.log4j.Logger;

class JMSPingRunnable
  extends AbstractAliveNotifyRunnable
{
  private static final Logger LOGGER = Logger.getLogger(JMSPingRunnable.class);
  private static final long COMMAND_INTERVAL = 5000L;
  private static final String JMSSTART_COMMAND = "sh /usr/local/GE/razorback/RISServer/jmsstart.sh";
  private static final String JMSSTOP_COMMAND = "sh /usr/local/GE/razorback/RISServer/jmsstop.sh";
  private static final String PING_TOPIC_NAME = "pingthread";
  private static final String PING_TIMEOUT_PROPERTY = "com.ge.med.rispacs.pingTimeout";
  private static final String PING_LEVEL_PROPERTY = "com.ge.med.rispacs.pingLevel";
  private static final String PING_INTEVAL_PROPERTY = "com.ge.med.rispacs.pingInteval";
  private static final long DEFAULT_PING_TIMEOUT = 120L;
  private static final long DEFAULT_PING_LEVEL = 0L;
  private static final long DEFAULT_PING_INTERVAL = 180L;
  private static final int TIMES = 2;
  private static final int INCREASEMENT = 10;
  /**
   * connected is written by ping and received by the topic listener; both feed needReconnect.
   */
  private AtomicBoolean connected = new AtomicBoolean();
  private AtomicBoolean received = new AtomicBoolean();
  /**
   * Guards received together with the wait/notify handshake between the listener and
   * waitMessageReceived.
   */
  private final Object reveiverMonitor = new Object();
  private long timeout;
  private JMSPingLevel level;
  private long interval;
  
  public JMSPingRunnable()
  {
    // Missing or unparsable values fall back to the defaults: timeout 120 s, level 0 (NoPing),
    // interval 180 s.
    this.timeout = getSystemPropertyLong("com.ge.med.rispacs.pingTimeout", 120L);
    int configLevel = (int)getSystemPropertyLong("com.ge.med.rispacs.pingLevel", 0L);
    this.level = JMSPingLevel.fromConfigValue(configLevel);
    this.interval = getSystemPropertyLong("com.ge.med.rispacs.pingInteval", 180L);
    LOGGER.info("start JMSPingThread,com.ge.med.rispacs.pingInteval = " + this.interval);
    LOGGER.info("com.ge.med.rispacs.pingTimeout = " + this.timeout);
    LOGGER.info("com.ge.med.rispacs.pingLevel = " + this.level);
  }
  
  protected void checkPingResult()
  {
    notifyThreadIsAlive();
    if (needReconnect())
    {
      LOGGER.error("Failed to Connect! Connect:" + this.connected.get() + " Recevied:" + this.received.get());
      try
      {
        // The stop script is only launched, not awaited; the 5 s sleep is the only gap before the
        // start script is launched.
        execSystemCommand("sh /usr/local/GE/razorback/RISServer/jmsstop.sh");
        notifyThreadIsAlive();
        
        Thread.sleep(5000L);
        
        execSystemCommand("sh /usr/local/GE/razorback/RISServer/jmsstart.sh");
        notifyThreadIsAlive();
      }
      catch (Exception e)
      {
        LOGGER.error(e.getMessage(), e);
      }
    }
    else
    {
      LOGGER.info("JMS Server is ok!");
    }
  }
  
  protected JMSMessageReceiver createMessageRecever()
  {
    return new JMSMessageReceiver(JMSHelper.getConnectionManager())
    {
      protected void onJMSException(Throwable exception)
      {
        // Closes the connection before rethrowing, which turns the JMS failure into an unchecked
        // exception.
        closeConnection();
        throw new IllegalStateException(exception);
      }
    };
  }
  
  protected Process execSystemCommand(String command)
    throws IOException
  {
    return Runtime.getRuntime().exec(command);
  }
  
  public long getMaxPeriod()
  {
    // Two full cycles of send or wait budget, restart pause and sleep interval. With the defaults
    // this is 2 × ((120+10+180)×1000+5000) = 630000 ms.
    return 2L * ((this.timeout + 10L + this.interval) * 1000L + 5000L);
  }
  
  private long getSystemPropertyLong(String name, long defaultValue)
  {
    try
    {
      String valueStr = System.getProperty(name, String.valueOf(defaultValue));
      // For example, the value "abc" throws NumberFormatException, and the default is returned.
      return Long.parseLong(valueStr);
    }
    catch (NumberFormatException e) {}
    return defaultValue;
  }
  
  public boolean needReconnect()
  {
    if (this.level == JMSPingLevel.SendOnly)
    {
      LOGGER.debug("Connected status: " + this.connected.get());
      return !this.connected.get();
    }
    if (this.level == JMSPingLevel.SendAndReceive)
    {
      LOGGER.debug("Connected status:  " + this.connected.get() + "     Received status: " + this.received.get());
      return (!this.connected.get()) || (!this.received.get());
    }
    // NoPing never asks for a reconnect.
    return false;
  }
  
  public void ping()
  {
    notifyThreadIsAlive();
    JMSMessageReceiver receiver = null;
    try
    {
      if (this.level != JMSPingLevel.NoPing)
      {
        // Reset first so that any exception below leaves it false; it becomes true only after the
        // send, and in SendAndReceive the wait, return. A wait that times out still sets it true,
        // so the missing reply is caught through received instead.
        this.connected.set(false);
        
        LOGGER.debug("start Ping Jms server");
        if (this.level == JMSPingLevel.SendAndReceive) {
          receiver = setupMessageReceiver();
        }
        sendPingMessage();
        if (this.level == JMSPingLevel.SendAndReceive) {
          waitMessageReceived();
        }
        this.connected.set(true);
        
        LOGGER.debug("Connected");
      }
    }
    catch (Exception exception)
    {
      LOGGER.error(exception.getMessage(), exception);
      
      this.connected.set(false);
    }
    finally
    {
      // The receiver is closed before checkPingResult runs, whatever the outcome.
      if (receiver != null) {
        receiver.close();
      }
    }
    checkPingResult();
  }
  
  public void run()
  {
    for (;;)
    {
      ping();
      try
      {
        Thread.sleep(this.interval * 1000L);
      }
      catch (InterruptedException e)
      {
        LOGGER.debug(e.getMessage(), e);
        // An interrupt during the sleep ends the loop and the thread.
        return;
      }
    }
  }
  
  /**
   * Sends on a separate thread so a blocking send cannot hang the ping loop; with SendOnly the send
   * is awaited for at most timeout+10 s and a failure is thrown, otherwise it shows up as a missing
   * reply.
   */
  protected void sendPingMessage()
  {
    // Shared with the sender thread and set only when the send returns without an exception.
    final AtomicBoolean sent = new AtomicBoolean();
    Thread thread = new Thread()
    {
      public void run()
      {
        try
        {
          JMSPingRunnable.LOGGER.debug("Sending message to ping topic");
          JMSHelper.directSendMessage("pingthread", "pingthread");
          sent.set(true);
        }
        catch (Exception exception)
        {
          JMSPingRunnable.LOGGER.error(exception.getMessage(), exception);
        }
      }
    };
    thread.start();
    if (this.level == JMSPingLevel.SendOnly)
    {
      try
      {
        thread.join((this.timeout + 10L) * 1000L);
      }
      catch (InterruptedException e)
      {
        // Restores the interrupt flag. If the send has not finished by then, the throw below still
        // reports the failure.
        Thread.currentThread().interrupt();
      }
      if (!sent.get()) {
        throw new IllegalStateException("Ping message was not sent");
      }
    }
    notifyThreadIsAlive();
  }
  
  private JMSMessageReceiver setupMessageReceiver()
  {
    // Cleared before registering, so only a message that arrives on this round's receiver counts.
    this.received.set(false);
    JMSMessageReceiver receiver = createMessageRecever();
    receiver.registerListener("pingthread", new MessageListener()
    {
      public void onMessage(Message arg0)
      {
        JMSPingRunnable.LOGGER.debug("Received ping message");
        synchronized (JMSPingRunnable.this.reveiverMonitor)
        {
          JMSPingRunnable.this.received.set(true);
          JMSPingRunnable.this.reveiverMonitor.notify();
        }
      }
    });
    return receiver;
  }
  
  private void waitMessageReceived()
    throws InterruptedException
  {
    synchronized (this.reveiverMonitor)
    {
      // Checking received under the monitor covers a reply that arrived before the wait, whose
      // notify would otherwise be lost. The single timed wait of timeout+10 s (130 s by default)
      // ends on notify or timeout, and needReconnect later reads the result from received.
      if (!this.received.get())
      {
        this.reveiverMonitor.wait((this.timeout + 10L) * 1000L);
        LOGGER.debug("Wait ping message end");
      }
    }
  }
}
