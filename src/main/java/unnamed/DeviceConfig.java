package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewConfiguration;

import androidx.appcompat.R;

public class DeviceConfig
{
    public Context context;

    public boolean hasFlag()
    {
        return this.context.getResources().getBoolean(R.bool.abc_action_bar_embed_tabs);
    }

    public DeviceConfig(Context context)
    {
        this.context = context;
    }

    /**
     * Whether the terms of service must be accepted before use: the tos_required switch of the
     * settings file shipped with the app.
     */
    public static boolean isTermsOfServiceRequired()
    {
        return Boolean.parseBoolean(AppSettings.getValue("app", "tos_required"));
    }

    /**
     * Creates a new {@link DeviceConfig} from the given context.
     */
    public static DeviceConfig create(Context _this)
    {
        return new DeviceConfig(_this);
    }

    /**
     * Checks if the app targets an SDK version below 14.
     */
    public boolean targetsOldSdk()
    {
        return this.context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Returns half of the device screen's width,
     * in pixels.
     */
    public int getHalfScreenWidth()
    {
        // Integer division drops the odd pixel, so 1081 gives 540.
        return this.context.getResources().getDisplayMetrics().widthPixels / 2;
    }

    /**
     * Calculates the device's screen size class.
     */
    public int getScreenSizeClass()
    {
        Configuration config = this.context.getResources().getConfiguration();

        int dpi1 = config.screenWidthDp;
        int dpi2 = config.screenHeightDp;

        // Classes grow with width: 2 below 360dp, 3 from 360dp, 4 from 500dp, 5 above 600dp or
        // when the smallest width exceeds 600dp. A 400dp by 700dp screen with smallest width 400
        // gives 3.
        if (config.smallestScreenWidthDp > 600 || dpi1 > 600 || (dpi1 > 960 && dpi2 > 720) || (dpi1 > 720 && dpi2 > 960))
        {
            return 5;
        }

        if (dpi1 >= 500 || (dpi1 > 640 && dpi2 > 480) || (dpi1 > 480 && dpi2 > 640))
        {
            return 4;
        }

        if (dpi1 >= 360)
        {
            return 3;
        }

        return 2;
    }

    public int getDimensionSize()
    {
        return this.context.getResources().getDimensionPixelSize(R.dimen.abc_action_bar_stacked_tab_max_width);
    }

    public int getPanelWidth()
    {
        AttributeSet attrs = null;
        TypedArray typedArray = this.context.obtainStyledAttributes(attrs, R.styleable.ActionBar, R.attr.actionBarStyle, 0);
        // Negative layout constants such as match_parent stay negative through Math.min, so only
        // explicit sizes are capped.
        int panelWidth = typedArray.getLayoutDimension(R.styleable.ActionBar_height, 0);
        Resources resources = this.context.getResources();

        // The cap applies only when the boolean resource flag is false.
        if (!this.hasFlag())
        {
           panelWidth = Math.min(panelWidth, resources.getDimensionPixelSize(R.dimen.abc_action_bar_stacked_max_height));
        }

        // Recycled after the last attribute read. The array must not be used after this.
        typedArray.recycle();
        return panelWidth;
    }

    public boolean usesSoftwareNav()
    {
        // From KitKat on this is always true. Earlier, only devices without a permanent menu key
        // count.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? true : !ViewConfiguration.get(this.context).hasPermanentMenuKey();
    }
}
