package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.view.ViewConfiguration;

import androidx.appcompat.R;

public class DeviceConfig
{
    public Context context;

    public boolean hasEmbeddedTabs()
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
    public static DeviceConfig get(Context context)
    {
        return new DeviceConfig(context);
    }

    /**
     * Checks if the app targets an SDK version below 14.
     */
    public boolean enableHomeButtonByDefault()
    {
        return this.context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Returns half of the device screen's width,
     * in pixels.
     */
    public int getEmbeddedMenuWidthLimit()
    {
        // Integer division drops the odd pixel, so 1081 gives 540.
        return this.context.getResources().getDisplayMetrics().widthPixels / 2;
    }

    /**
     * Calculates how many action buttons fit the device's screen.
     */
    public int getMaxActionButtons()
    {
        Configuration config = this.context.getResources().getConfiguration();

        int widthDp = config.screenWidthDp;
        int heightDp = config.screenHeightDp;

        // The count grows with width: 2 below 360dp, 3 from 360dp, 4 from 500dp, 5 above 600dp or
        // when the smallest width exceeds 600dp. A 400dp by 700dp screen with smallest width 400
        // gives 3.
        if (config.smallestScreenWidthDp > 600 || widthDp > 600 || (widthDp > 960 && heightDp > 720) || (widthDp > 720 && heightDp > 960))
        {
            return 5;
        }

        if (widthDp >= 500 || (widthDp > 640 && heightDp > 480) || (widthDp > 480 && heightDp > 640))
        {
            return 4;
        }

        if (widthDp >= 360)
        {
            return 3;
        }

        return 2;
    }

    public int getStackedTabMaxWidth()
    {
        return this.context.getResources().getDimensionPixelSize(R.dimen.abc_action_bar_stacked_tab_max_width);
    }

    public int getTabContainerHeight()
    {
        TypedArray typedArray = this.context.obtainStyledAttributes(null, R.styleable.ActionBar, R.attr.actionBarStyle, 0);
        // Negative layout constants such as match_parent stay negative through Math.min, so only
        // explicit sizes are capped.
        int height = typedArray.getLayoutDimension(R.styleable.ActionBar_height, 0);
        Resources resources = this.context.getResources();

        // The cap applies only when tabs are not embedded.
        if (!this.hasEmbeddedTabs())
        {
           height = Math.min(height, resources.getDimensionPixelSize(R.dimen.abc_action_bar_stacked_max_height));
        }

        // Recycled after the last attribute read. The array must not be used after this.
        typedArray.recycle();
        return height;
    }

    public boolean showsOverflowMenuButton()
    {
        // From KitKat on this is always true. Earlier, only devices without a permanent menu key
        // count.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? true : !ViewConfiguration.get(this.context).hasPermanentMenuKey();
    }
}
