/*
 * Radio button that adds support tinting for its button graphic and its background on top of the
 * platform widget. At construction it wraps the context for tinting and then creates three
 * helpers, each of which reads the same attribute set and default style. Afterwards, each tint
 * getter and setter, each drawable setter and each state change is routed to the helper that owns
 * that part. Every route checks its helper for null, because the superclass constructor can call
 * overridden methods before the final helper fields are assigned.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import androidx.appcompat.R;
import androidx.appcompat.widget.ThemeUtils;
import androidx.appcompat.widget.TintContextWrapper;
import androidx.core.view.TintableBackgroundView;
import androidx.core.widget.TintableCompoundButton;

public class AppCompatRadioButton extends RadioButton
    implements TintableCompoundButton, TintableBackgroundView {
  public final AppCompatBackgroundHelper backgroundHelper;
  public final AppCompatCompoundButtonHelper compoundButtonHelper;
  public final AppCompatTextHelper textHelper;
  
  public AppCompatRadioButton(Context context, AttributeSet attribute) {
    // Uses the theme's radioButtonStyle attribute as the default style, so inflation from XML
    // picks up the themed radio button styling.
    this(context, attribute, R.attr.radioButtonStyle);
  }
  
  public AppCompatRadioButton(Context context, AttributeSet attributes, int defStyleAttr) {
    // The wrapped context goes to the superclass, so getContext() afterwards returns the wrapper,
    // and the theme check on the next line runs against it.
    super(TintContextWrapper.wrap(context), attributes, defStyleAttr);
    ThemeUtils.checkAppCompatTheme(this, getContext());
    
    compoundButtonHelper = new AppCompatCompoundButtonHelper(this);
    // Each helper reads the same attributes and defStyleAttr that the superclass has just applied,
    // so the values it owns come from the same style chain.
    compoundButtonHelper.loadFromAttributes(attributes, defStyleAttr);
    
    backgroundHelper = new AppCompatBackgroundHelper(this);
    backgroundHelper.loadFromAttributes(attributes, defStyleAttr);
    
    textHelper = new AppCompatTextHelper(this);
    textHelper.loadFromAttributes(attributes, defStyleAttr);
   }
  
  @Override
  public void drawableStateChanged() {
    // The superclass updates the drawable states first, and the helpers then reapply their tints
    // so that the tints match the new state.
    super.drawableStateChanged();
    
    if (backgroundHelper != null) {
      backgroundHelper.applySupportBackgroundTint();
    }
    
    if (textHelper != null) {
      textHelper.applyCompoundDrawablesTints();
    }
  }

  @Override
  public int getCompoundPaddingLeft() {
    // The helper receives the platform padding and may return an adjusted value. Without a helper,
    // the platform value is returned unchanged.
    int superValue = super.getCompoundPaddingLeft();
    
    if (compoundButtonHelper != null) {
      superValue = compoundButtonHelper.getCompoundPaddingLeft(superValue);
    }
    return superValue;
  }

  @Override
  public ColorStateList getSupportBackgroundTintList() {
    if (backgroundHelper != null) {
      return backgroundHelper.getSupportBackgroundTintList();
    }
    
    // Null means no support tint is available. It is also the result while the helper is still
    // unset during construction.
    return null;
  }

  @Override
  public PorterDuff.Mode getSupportBackgroundTintMode() {
    if (backgroundHelper != null) {
      return backgroundHelper.getSupportBackgroundTintMode();
    }
    
    return null;
  }
  
  public ColorStateList getSupportButtonTintList() {
    if (compoundButtonHelper != null) {
      return compoundButtonHelper.getSupportButtonTintList();
    }
    
    return null;
  }
  
  public PorterDuff.Mode getSupportButtonTintMode() {
    if (compoundButtonHelper != null) {
      return compoundButtonHelper.getSupportButtonTintMode();
    }
    
    return null;
  }
  
  @Override
  public void setBackgroundDrawable(Drawable background) {
    // The platform stores the drawable first, and the helper is told afterwards. During the
    // superclass constructor the helper is still null, so the call is skipped.
    super.setBackgroundDrawable(background);
    
    if (backgroundHelper != null) {
      backgroundHelper.onSetBackgroundDrawable(background);
    }
  }

  @Override
  public void setBackgroundResource(int bgndResourceID) {
    super.setBackgroundResource(bgndResourceID);
    
    if (backgroundHelper != null) {
      backgroundHelper.onSetBackgroundResource(bgndResourceID);
    }
  }
  
  @Override
  public void setButtonDrawable(int resId) {
    // Loads the resource through ColorStateListLoader and passes it to the Drawable overload, so
    // the compound helper is notified on both paths.
    setButtonDrawable(ColorStateListLoader.loadDrawable(getContext(), resId));
  }
  
  @Override
  public void setButtonDrawable(Drawable buttonDrawable) {
    super.setButtonDrawable(buttonDrawable);
    if (compoundButtonHelper != null) {
      compoundButtonHelper.onSetButtonDrawable();
    }
  }

  @Override
  public void setSupportBackgroundTintList(ColorStateList tintList) {
    if (backgroundHelper != null) {
      backgroundHelper.setSupportBackgroundTintList(tintList);
    }
  }
  
  @Override
  public void setSupportBackgroundTintMode(PorterDuff.Mode mode) {
    if (backgroundHelper != null) {
      backgroundHelper.setSupportBackgroundTintMode(mode);
    }
  }
  
  @Override
  public void setSupportButtonTintList(ColorStateList compoundTintList) {
    if (compoundButtonHelper != null) {
      compoundButtonHelper.setSupportButtonTintList(compoundTintList);
    }
  }
  
  @Override
  public void setSupportButtonTintMode(PorterDuff.Mode tintMode) {
    if (compoundButtonHelper != null) {
      compoundButtonHelper.setSupportButtonTintMode(tintMode);
    }
  }
}
