/*
 * Lazily creates one monitored JMS ping thread and registers it with ThreadMonitor. The thread
 * acts as its own runnable factory, so each create call returns a new JMSPingRunnable.
 */
package com.ge.med.rispacs;

import com.ge.med.dragon.rispacs.management.AliveNofityMonitoredThread;
import com.ge.med.dragon.rispacs.management.IAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.IMonitoredThread;
import com.ge.med.dragon.rispacs.management.IRunnableFactory;
import com.ge.med.dragon.rispacs.management.ThreadMonitor;

public final class JMSPingThread
  extends AliveNofityMonitoredThread<IAliveNotifyRunnable>
  implements IRunnableFactory<IAliveNotifyRunnable>
{
  static final String JMS_PING_MONITOR_NAME = "JMS Ping Monitor";
  private static IMonitoredThread monitor;
  
  JMSPingThread()
  {
    // this cannot be passed in the super call, so a null factory is given and the factory is set
    // right afterwards.
    super("JMS Ping Monitor", (IRunnableFactory<IAliveNotifyRunnable>) null);
    setRunnableFactory(this);
  }
  
  public static synchronized IMonitoredThread getInstance()
  {
    if (monitor == null)
    {
      monitor = new JMSPingThread();
      ThreadMonitor.getInstance().addThread(monitor);
    }
    return monitor;
  }
  
  public IAliveNotifyRunnable create(IMonitoredThread monitoredThread)
  {
    return new JMSPingRunnable();
  }
}
