package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

import com.google.android.material.circularreveal.CircularRevealWidget;

/**
 * Factory class for circular reveal animations working with the reveal widgets in this package.
 */
public final class CircularRevealAnimations {

  /**
   * Creates a new circular reveal animator. If caller is on API 21+, this is a composition of a
   * standard circular reveal animation and a reveal property setter. On older APIs, just the latter
   * is provided.
   *
   * @param host the circular reveal widget that will host this animator
   * @param centerX the x-coordinate at the center of the clipping circle
   * @param centerY the y-coordinate at the center of the clipping circle
   * @param finalRadius the radius of the clipping circle when the animation is finished
   */
  public static Animator createRevealAnimator(
      final CircularRevealWidget host, float centerX, float centerY, float finalRadius) {
    // The property system is required to change reveal information in the widget, but
    // the built-in circular reveal animation isn't available until API 21.
    ObjectAnimator objectAnimator =
        ObjectAnimator.ofObject(
            host,
            CircularRevealWidget.CircularRevealProperty.CIRCULAR_REVEAL,
            CircularRevealWidget.CircularRevealEvaluator.CIRCULAR_REVEAL,
            new CircularRevealWidget.RevealInfo(centerX, centerY, finalRadius));
    // On API 21+ the system reveal starts from the radius already in the host's reveal info, so
    // that info must be set before this call.
    if (Build.VERSION.SDK_INT >= 21) {
      CircularRevealWidget.RevealInfo revealInfo = host.getRevealInfo();
      if (revealInfo == null) {
        throw new IllegalStateException(
            "Caller must set a non-null RevealInfo before calling this.");
      }
      // The center is truncated to whole pixels here, while the property animator keeps the float
      // values.
      Animator revealAnimator =
          ViewAnimationUtils.createCircularReveal(
              (View) host, (int) centerX, (int) centerY, revealInfo.radius, finalRadius);
      // Both run together so the host's stored reveal info keeps pace with the clip the system
      // animation draws.
      AnimatorSet set = new AnimatorSet();
      set.playTogether(objectAnimator, revealAnimator);
      return set;
    } else {
      return objectAnimator;
    }
  }

  /** Creates a new listener for circular reveal animations. */
  public static Animator.AnimatorListener createRevealListener(final CircularRevealWidget host) {
    // Start and end are forwarded to the host; the adapter keeps a reference to the host for as
    // long as the listener is held.
    return new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        host.destroyCircularRevealCache();
      }

      @Override
      public void onAnimationStart(Animator animation) {
        host.buildCircularRevealCache();
      }
    };
  }
}
