/*
 * Drawable that hands drawing, sizing, state, level, tint and filter calls to one inner drawable
 * and registers itself as that drawable's callback. Invalidation and scheduling requests coming up
 * from the inner drawable are re-issued as this wrapper's own, so whatever hosts the wrapper
 * receives them. The inner drawable can be swapped. Most forwarding methods dereference it
 * directly, so it must be non-null whenever they are called.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Wraps a Drawable, forwarding calls to it and its callbacks to this drawable's callback.
 */
public class DrawableWrapper extends Drawable implements Drawable.Callback {  
  public Drawable wrapped;
  
  public DrawableWrapper(Drawable drawable) {
    setWrappedDrawable(drawable);
  }
 
 
  public Drawable getWrappedDrawable() {
    return wrapped;
  }
  
  /**
   * Clears the old drawable's callback before taking the new one, so a replaced drawable can no
   * longer invalidate or schedule through this wrapper. Null is accepted and leaves no callback
   * set.
   */
  public void setWrappedDrawable(Drawable drawable) {
    if (wrapped != null) {
      wrapped.setCallback(null);
    }
    
    wrapped = drawable;
    
    if (wrapped != null) {
      wrapped.setCallback(this);
    }
  }
  
  @Override
  public void draw(Canvas canvas) {
    wrapped.draw(canvas);
  }  
  
  @Override
  public int getChangingConfigurations() {
    return wrapped.getChangingConfigurations();
  }
  
  @Override
  public Drawable getCurrent() {
    return wrapped.getCurrent();
  }
  
  @Override
  public int getIntrinsicHeight() {
    return wrapped.getIntrinsicHeight();
  }
  
  @Override
  public int getIntrinsicWidth() {
    return wrapped.getIntrinsicWidth();
  }
  
  @Override
  public int getMinimumHeight() {
    return wrapped.getMinimumHeight();
  }
  
  @Override
  public int getMinimumWidth() {
    return wrapped.getMinimumWidth();
  }
  
  @Override
  public int getOpacity() {
    return wrapped.getOpacity();
  }
  
  @Override
  public boolean getPadding(Rect padding) {
    return wrapped.getPadding(padding);
  }
  
  @Override
  public int[] getState() {
    // The state comes from the inner drawable rather than from this wrapper's own state array, so
    // callers see whatever setState last gave the inner one.
    return wrapped.getState();
  }
  
  @Override
  public Region getTransparentRegion() {
    return wrapped.getTransparentRegion();
  }

  @Override
  public void invalidateDrawable(Drawable who) {
    // The who argument is ignored: any invalidation from the inner drawable becomes
    // invalidateSelf, which passes it on to this wrapper's callback.
    invalidateSelf();
  }
  
  @Override
  public boolean isAutoMirrored() {
    // DrawableCompat is used for auto-mirroring, hotspots and tint so that these calls also work
    // on API levels where Drawable itself lacks them.
    return DrawableCompat.isAutoMirrored(wrapped);
  }
  
  @Override
  public boolean isStateful() {
    return wrapped.isStateful();
  }
  
  @Override
  public void jumpToCurrentState() {
    wrapped.jumpToCurrentState();
  }
  
  @Override
  public void onBoundsChange(Rect bounds) {
    // Bounds set on the wrapper are copied to the inner drawable, so both draw within the same
    // rectangle.
    wrapped.setBounds(bounds);
  }
  
  @Override
  public boolean onLevelChange(int level) {
    // Returns the inner drawable's answer, which tells the framework whether a redraw is needed
    // after the level change.
    return wrapped.setLevel(level);
  }
  
  @Override
  public void scheduleDrawable(Drawable who, Runnable what, long when) {
    // Scheduled runnables are reposted as this wrapper's own, so animations of the inner drawable
    // run through the wrapper's host.
    scheduleSelf(what, when);
  } 

  @Override
  public void setAlpha(int alpha) {
    wrapped.setAlpha(alpha);
  }
  
  @Override
  public void setAutoMirrored(boolean mirrored) {
    DrawableCompat.setAutoMirrored(wrapped, mirrored);
  }
  
  @Override
  public void setChangingConfigurations(int configs) {
    wrapped.setChangingConfigurations(configs);
  }
  
  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    wrapped.setColorFilter(colorFilter);
  }
  
  @Override
  public void setDither(boolean dither) {
    wrapped.setDither(dither);
  }
  
  @Override
  public void setFilterBitmap(boolean filter) {
    wrapped.setFilterBitmap(filter);
  }
  
  @Override
  public void setHotspot(float x, float y) {
    DrawableCompat.setHotspot(wrapped, x, y); 
  }
  
  @Override
  public void setHotspotBounds(int left, int top, int right, int bottom) {
    DrawableCompat.setHotspotBounds(wrapped, left, top, right, bottom);
  }
  
  @Override
  public boolean setState(int[] stateSet) {
    return wrapped.setState(stateSet);
  }

  @Override
  public void setTint(int tintColor) {
    DrawableCompat.setTint(wrapped, tintColor);
  }

  @Override
  public void setTintList(ColorStateList tint) {
    DrawableCompat.setTintList(wrapped, tint);
  }
  
  @Override
  public void setTintMode(PorterDuff.Mode tintMode) {
    DrawableCompat.setTintMode(wrapped, tintMode);
  }
  
  @Override
  public boolean setVisible(boolean visible, boolean restart) {
    return super.setVisible(visible, restart) || wrapped.setVisible(visible, restart);
  } 
  
  @Override
  public void unscheduleDrawable(Drawable who, Runnable what) {
    unscheduleSelf(what);
  }   
}
