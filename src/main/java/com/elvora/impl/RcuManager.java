package com.elvora.impl;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.elvora.uas.ICfgSupportedRcuType;
import com.elvora.uas.IRcu;
import com.elvora.uas.IRcuAttributes;
import com.elvora.uas.IRcuConnectionEventCallback;
import com.elvora.uas.IRcuManager;
import com.elvora.uas.IUasLogControl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * allRcus holds every address seen and connectedRcus holds the same RcuImpl objects for the
 * connected subset. Changes run on the worker thread under rcuLock, and app callbacks are invoked
 * outside rcuLock.
 */
public class RcuManager implements IRcuManager, RcuEventSink
{
   private static final String     TAG               = "RcuMgr";
   private Context                 context           = null;

   // Internal list of all Rcus
   Object                          rcuLock           = new Object();
   private List<RcuImpl> allRcus           = new ArrayList<RcuImpl>();
   private List<IRcu>              connectedRcus     = new ArrayList<IRcu>();

   // Internal list of callbacks, copied on write: the worker thread notifies from a snapshot while
   // apps add and remove callbacks
   private Object                       callbackLock = new Object();
   private List<IRcuConnectionEventCallback> callbacks    = new CopyOnWriteArrayList<IRcuConnectionEventCallback>();

   // Background worker thread
   private Object               threadLock   = new Object();
   private HandlerThread        workerThread = null;
   private Handler              workerHandler = null;

   public RcuManager(Context _cxt)
   {
      context = _cxt;
      if (context == null)
         throw new IllegalArgumentException("cxt = null");

      // ensure worker thread is ready
      synchronized (threadLock)
      {
         if (workerThread == null)
         {
            workerThread = new HandlerThread("RcuMgr");
            workerThread.start();

            workerHandler = new Handler(workerThread.getLooper());
         }
      }
   }

   // Helper to find Rcu in the list of connected devices
   private RcuImpl findConnectedRcu(String address)
   {
      // The address must be non-null. Only RcuImpl entries can match.
      synchronized (rcuLock)
      {
         for (IRcu r : connectedRcus)
            if (r instanceof RcuImpl && address.equals(r.getAddress()))
               return (RcuImpl) r;
         return null;
      }
   }

   // Helper do find Rcu by address
   private RcuImpl findRcu(String address)
   {
      synchronized (rcuLock)
      {
         for (RcuImpl r : allRcus)
            if (address.equals(r.getAddress()))
               return r;
         return null;
      }
   }

   // expose ourselves as event sink
   public RcuEventSink asSessionCallbacks()
   {
      return this;
   }

   // Rcu Manager: Obtain Diagnostics

   public String getDiagnostics()
   {
      StringBuilder buff = new StringBuilder("RcuMgr Diagnostics\n");

      // Counts:

      synchronized (rcuLock)
      {
         buff.append("  Have [" + allRcus.size() + "] Rcus of which currently [" + connectedRcus.size() + "]  are connected\n");
         for (RcuImpl r : allRcus)
         {
            String name = null;
            IRcuAttributes attribs = r.getRcuAttributes();
            if (attribs != null)
               name = attribs.getRcuName();
            if (name == null)
               name = "<unknown>";

            // findConnectedRcu takes rcuLock again, which is allowed since it is already held.
            buff.append("    Rcu [" + name + "] addr [" + r.getAddress() + "] isConnected: "
                  + (findConnectedRcu(r.getAddress()) != null) + "\n");
         }
         buff.append("\n");
      }

      return buff.toString();
   }

   public void shutdown()
   {
      synchronized (rcuLock)
      {
         // Each address gets onWarning before its entry is removed from allRcus.
         while (allRcus.size() > 0)
         {
            onWarning(allRcus.get(0).getAddress());
            // Deactivated here: the posted task no longer finds the entry, and the Rcu must still
            // release its LibUapi slot.
            allRcus.remove(0).deactivate();
         }

         // Locks are taken in the order rcuLock, callbackLock, threadLock.
         synchronized (callbackLock)
         {
            callbacks.clear();
         }

         synchronized (threadLock)
         {
            // quitSafely lets the tasks posted above run; the handler stays set for the onError
            // they post, which the quitting thread then drops.
            workerThread.quitSafely();
            workerThread = null;
         }
         return;
      }
   }

   @Override
   public void onDeviceReady(final RcuBleConnection hidRcu, final ICfgSupportedRcuType matchedRcuType)
   {
      workerHandler.post(new Runnable()
      {

         @Override
         public void run()
         {
            boolean notify = true;
            RcuImpl cRcu = null;

            synchronized (rcuLock)
            {
               cRcu = findRcu(hidRcu.getAddress());

               // not in our table yet: add it first
               if (null == cRcu)
               {
                  cRcu = new RcuImpl(context, hidRcu.getAddress(), workerHandler);
                  allRcus.add(cRcu);
                  cRcu.activate();
               }

               if (null == cRcu)
               {
                  // this should not happen, but never trust the other fellow
                  UasLogger.logError(IUasLogControl.LOG_RCU_MGR, TAG, "onRcuConnected(["
                        + hidRcu.getAddress()
                        + "]): Cannot add Rcu!!");
                  cRcu = null;
                  notify = false;
               }
               else
               {
                  // check for Rcu being already account as being connected. If
                  // it is already there, we need not notify apps again
                  RcuImpl cRcuConnected = findConnectedRcu(hidRcu.getAddress());
                  // Only the first connect adds to connectedRcus. Whenever cRcu is non-null, the
                  // notify flag set here is replaced by onConnected's result below.
                  if (null == cRcuConnected)
                  {
                     connectedRcus.add(cRcu);
                     UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "onRcuConnected(["
                           + hidRcu.getAddress()
                           + "]): Connected!");
                  }
                  else
                  {
                     UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "onRcuConnected(["
                           + hidRcu.getAddress()
                           + "]): Rcu connection Changed!");
                     notify = false;
                     cRcu = cRcuConnected;
                  }
               }
            }

            // invoke callback without locking ourselves
            if (cRcu != null)
               notify = cRcu.onConnected(hidRcu, matchedRcuType);
            else
               UasLogger.logError(IUasLogControl.LOG_RCU_MGR, TAG, "onRcuConnected(["
                     + hidRcu.getAddress()
                     + "]): cRcu is null");

            // notify if required
            if (notify)
            {
               for (IRcuConnectionEventCallback cbk : callbacks)
                  cbk.onRcuConnected(hidRcu.getAddress());
            }
         }
      });
   }

   @Override
   public void onInfo(final String address)
   {
      workerHandler.post(new Runnable()
      {

         @Override
         public void run()
         {
            RcuImpl newRcu = null;
            synchronized (rcuLock)
            {
               // do we know this Rcu?
               newRcu = findRcu(address);

               if (null != newRcu)
               {
                  UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "Found already existing Rcu [" + address + "]");
               }
               else
               {
                  // no, create new entry
                  UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "Found new Rcu [" + address + "]");
                  // The new Rcu schedules on the worker handler. activate() runs outside rcuLock
                  // for new and existing entries alike, so a known Rcu is activated again.
                  newRcu = new RcuImpl(context, address, workerHandler);
                  allRcus.add(newRcu);
               }
            }

            // activate the rcu
            newRcu.activate();
         }
      });
   }

   @Override
   public boolean addRcuConnectionEventCallback(IRcuConnectionEventCallback cbk) throws IllegalArgumentException
   {
      if (cbk == null)
      {
         UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "addRcuConnectionEventCallback(): cbk = null");
         return false;
      }

      synchronized (callbackLock)
      {
         // An equal callback is removed before adding, so each appears once and moves to the end.
         // The break ends the loop before the list is modified further.
         for (IRcuConnectionEventCallback c : callbacks)
            if (c.equals(cbk))
            {
               callbacks.remove(c);
               break;
            }
         return callbacks.add(cbk);
      }
   }

   RcuImpl getRcu(String address)
   {
      return findRcu(address);
   }

   @Override
   public void onWarning(final String address)
   {
      workerHandler.post(new Runnable()
      {

         @Override
         public void run()
         {
            RcuImpl System = null;
            synchronized (rcuLock)
            {
               // onError only posts its work, so the disconnect and its callbacks run in a later
               // task, after deactivate() here.
               onError(address);
               System = findRcu(address);
               if (null != System)
                  System.deactivate();
            }

            if (System != null)
               System.deactivate();
         }
      });
   }

   @Override
   public void onError(final String address)
   {
      workerHandler.post(new Runnable()
      {

         @Override
         public void run()
         {
            boolean notify = false;

            synchronized (rcuLock)
            {

               // determine by addr first
               RcuImpl cRcu = null;
               cRcu = findConnectedRcu(address);

               if (null == cRcu)
               {
                  // already disconnected. do not retrigger
                  UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "onRcuDisonnected([" + address + "]): Already disconnected");
                  notify = false;
               }
               else
               {
                  UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "onRcuDisonnected([" + address + "]): Disconnected");

                  // The entry leaves connectedRcus even when disconnect() returns false; then no
                  // callbacks fire.
                  notify = cRcu.disconnect(); // notify only if the rcu reports the disconnect
                  connectedRcus.remove(cRcu);
               }
            }

            // go ahead and notify if we say so
            if (notify)
            {
               for (IRcuConnectionEventCallback cbk : callbacks)
                  cbk.onRcuDisconnected(address);
            }
         }
      });
   }

   @Override
   public List<IRcu> getConnectedRcuList()
   {
      // Callers get a copy and can iterate it without holding rcuLock.
      synchronized (rcuLock)
      {
         // create a copy of the list on the spot
         List<IRcu> copies = new ArrayList<IRcu>(connectedRcus);
         return copies;
      }
   }

   @Override
   public IRcu getIRcuForAddress(String address)
   {
      return findRcu(address);
   }

   @Override
   public long getSession(String address)
   {
      return getRcu(address) == null ? 0 : Long.parseLong(address.replace(":", ""), 16);
   }

   @Override
   public boolean removeRcuConnectionEventCallback(IRcuConnectionEventCallback cbk) throws IllegalArgumentException
   {
      if (cbk == null)
      {
         UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "removeRcuConnectionEventCallback(): cbk = null");
         return false;
      }

      synchronized (callbackLock)
      {
         // Returns false when the callback was not registered.
         for (IRcuConnectionEventCallback c : callbacks)
            if (c.equals(cbk))
               return callbacks.remove(c);
         return false;
      }
   }
}
