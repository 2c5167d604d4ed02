package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Button which ensures that calls to {@link #setVisibility(int)}
 * can be programmatically overridden by calling {@link #setVisibilityInternal(int, boolean)}.
 */
public class VisibilityButton extends ImageButton {

  public int userVisibility;

  public VisibilityButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void setVisibility(int visibility) {
    setVisibilityInternal(visibility, true);
  }

  public final void setVisibilityInternal(int visibility, boolean isUserInvoked) {
    super.setVisibility(visibility);

    // Only caller-requested values are remembered, so forced internal changes leave
    // getUserSetVisibility returning the last caller choice.
    if (isUserInvoked) {
      userVisibility = visibility;
    }
  }

  public final int getUserSetVisibility() {
    return userVisibility;
  }
}
