/*
 * Holds the requested orientation lock and applies it whenever a RemoteControl service is
 * attached, first by asking the service to lock the framebuffer and, once any such request fails,
 * through OrientationLockController instead. A lock requested before the service arrives is stored
 * and applied in onRemoteControlAvailable, which also sends queued restore-on-disconnect requests
 * and reports each result to the listener on the handler's looper. On release or loss of the
 * service the lock is set back to -1 unless the service agreed to restore it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteControl;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoteOrientationLock extends OrientationPolicy implements
  ContextReporter, ContextSource {
  public static final Logger LOG = Logger.getLogger("com.lantarex.serversdk");
  public VncServerImpl server;
  public OrientationLockController lockHelper;
  public AbstractCallbackListener listener;
  public Handler handler;
  /**
   * Null means no lock has been requested; setLockState always stores a value.
   */
  public Integer lockState = null;
  /**
   * Rotation states queued for a restore-on-disconnect request; sent and cleared by
   * flushPendingRestores once service, listener and handler are present.
   */
  public List<Integer> pendingRestores = new ArrayList<Integer>();
  /**
   * Once any service request fails, later locks go straight to OrientationLockController.
   */
  public boolean rcsSupported = true;
  public RemoteControl remoteControl;
  public boolean rotationRestorePending;
  
  public RemoteOrientationLock(Context context, VncServerImpl server, Looper looper,
      AbstractCallbackListener listener) {
    this.server = server;
    this.listener = listener;
    this.lockHelper = new OrientationLockController(context, looper, server.getOrientationConfig());
    this.handler = new Handler(looper);
  }

  /**
   * Reapplies the lock after rotation because the portrait and landscape values depend on the
   * current device rectangle.
   */
  @Override
  synchronized public void onOrientationChanged(int newRotation) {
    if ( (remoteControl != null) && (lockState != null) ) {
      applyLockState();
    }
  }
  
  @Override
  synchronized public void onRemoteControlAvailable(RemoteControl remoteControl) {
    this.remoteControl = remoteControl;
    if (lockState != null) {
      applyLockState();
    }
    flushPendingRestores();
  }

  @Override
  public void requestLockState(final int lockState) throws CodedException {
    try {
      setLockState(lockState);
    } catch (IllegalStateException e) {
      throw new CodedException(125);
    }
  }
  
  @Override
  synchronized public void onRemoteControlReleased() {
    // Unlocks only when the service has not taken over restoring the lock, then forgets both the
    // request and the service.
    if (!this.rotationRestorePending)
      setLockState(-1);
    lockState = null;
    remoteControl = null;
  }
  
  @Override
  public void setExemptActivities(List<OrientationPolicy.ExemptActivity> exemptActivities) throws CodedException {
    lockHelper.setExemptActivities(exemptActivities);
  }

  synchronized public void setLockState(final int lockState) {
    this.lockState = lockState;
    if (remoteControl != null) {
      applyLockState();
    }
  }

  synchronized public boolean requestRestoreOnDisconnect(final int rotationState) {
      final Bundle reply = callRemoteControl("com.lantarex.restoreFramebufferLock", rotationState);
      // A null reply, from no service or a failed call, counts as refusal just like a nonzero err.
      if (reply != null && reply.getInt("err") == 0) {
        LOG.info("RCS will automatically restore rotation lock at the end of the connection");
        rotationRestorePending = true;
      }
      else {
    	  LOG.info("RCS didn't understand rotation lock restore request");
          rotationRestorePending = false;
      }
      return rotationRestorePending;
  }

  public final void flushPendingRestores() {
    if ( (remoteControl != null) && (this.listener != null) && (this.handler != null) ) {
      for (final int restore: pendingRestores) {
    	requestRestoreOnDisconnect(restore);

        // The runnable reads rotationRestorePending when it runs, not when it is posted.
        this.handler.post(new Runnable() {
          @Override
          public void run() {
            listener.onRestoreOrientationLock(rotationRestorePending, restore);
          }
        });
      }

      pendingRestores.clear();
    } else {
      // With no service nothing is logged and the entries stay queued for
      // onRemoteControlAvailable.
      if (this.listener == null)
        LOG.info("restoreOrientationLockCb won't happen because of null listener");
      else if (this.handler == null)
        LOG.info("restoreOrientationLockCb won't happen because of null handler");
    }
  }

  // -1 unlocks; 0 and 1 select the landscape and portrait locks
  public final void applyLockState() {
    // Values other than -1, 0 and 1 change nothing; an accepted service reply returns before the
    // local controller is touched.
    switch(lockState) {
      case 0:
        if (rcsSupported) {
          final Bundle reply = callRemoteControl("com.lantarex.lockFramebuffer", landscapeLockRotation());
          if (reply != null && reply.getInt("err") == 0)
            return;

          LOG.info("RCS failed to lock, giving up on RCS support");
          rcsSupported = false;
        }
        lockHelper.enableLandscapeLock();
        break;

      case 1:
        if (rcsSupported) {
          final Bundle reply = callRemoteControl("com.lantarex.lockFramebuffer", portraitLockRotation());
          if (reply != null && reply.getInt("err") == 0)
            return;

          LOG.info("RCS failed to lock, giving up on RCS support");
          rcsSupported = false;
        }
        lockHelper.enablePortraitLock();
        break;

      case -1:
        if (rcsSupported) {
          final Bundle reply = callRemoteControl("com.lantarex.lockFramebuffer", -1);
          if (reply != null && reply.getInt("err") == 0)
            return;

          LOG.info("RCS failed to unlock, giving up on RCS support");
          rcsSupported = false;
        }
        lockHelper.disableLock();
        break;
    }
  }

  /**
   * Sends version 1 and the rotation; returns null when there is no service or the call throws,
   * which callers treat as failure.
   */
  public final Bundle callRemoteControl(final String request, final int rotationState) {
    if (remoteControl == null) {
      LOG.severe("Ignoring rotation change for RCS due to null pointer");
      return null;
    }

    final Bundle args = new Bundle();
    args.putInt("v", 1);
    args.putInt("rotation", rotationState);

    try {
      return remoteControl.g(request, args);
    } catch(RemoteControl.l e) {
      LOG.info("RCS appears to have exited");
    } catch(Throwable e) {
      LOG.log(Level.SEVERE, "Unexpected exception from RCS", e);
    }

    return null;
  }

  synchronized public void release() {
    if (!this.rotationRestorePending) {
      setLockState(-1);
    }

    if (this.handler != null) {
      // Drops callbacks already posted by flushPendingRestores, and later flushes log instead of
      // posting.
      this.handler.removeCallbacksAndMessages(null);
      this.handler = null;
    }
  }

  public final int portraitLockRotation() {
    final Rect display = server.getDeviceRect();

    if (display == null) {
      return 0;
    } else {
      // Gives 1 when the display is wider than tall, else 0, and 0 with no rectangle; for 1920 by
      // 1080 it is 1.
      return display.width() > display.height() ? 1 : 0;
    }
  }

  public final int landscapeLockRotation() {
    final Rect display = server.getDeviceRect();

    if (display == null) {
      return 1;
    } else {
      // The reverse of portraitLockRotation: 1080 by 1920 gives 1, 1920 by 1080 gives 0, and no
      // rectangle gives 1.
      return display.width() > display.height() ? 0 : 1;
    }
  }
}
