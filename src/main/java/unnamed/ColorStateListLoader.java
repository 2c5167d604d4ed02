/*
 * Loads ColorStateList resources so they resolve the same way across API levels. On API 23 and
 * above it asks the Context directly. Below that it first checks a per-Context cache, keyed by
 * resource id, whose entries are valid only for the Configuration they were stored with. On a miss
 * it inflates the XML with the Context's theme and caches the result. Plain color values and
 * failed inflation are passed to ContextCompat instead. A single lock guards every read and write
 * of the cache.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

@SuppressLint({"RestrictedAPI"})
public final class ColorStateListLoader {
    // One TypedValue per thread, reused by isColorResource so lookups neither allocate nor share a
    // mutable object across threads.
    public static final ThreadLocal<TypedValue> TL_TYPED_VALUE = new ThreadLocal<>();
    // Weakly keyed by Context, so a Context's cached lists can be dropped once nothing else holds
    // that Context.
    public static final WeakHashMap<Context, SparseArray<ColorStateListEntry>> sColorStateCaches = new WeakHashMap<>(0);
    public static final Object sColorStateCacheLock = new Object();

    // Below API 23 the order is cache, then inflation, then ContextCompat. Only results from the
    // inflation step are cached here.
    public static ColorStateList loadColorStateList(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(resId);
        } else {
            ColorStateList csl = getCachedColorStateList(context, resId);
            if (csl != null) {
                return csl;
            } else {
                csl = inflateColorStateList(context, resId);
                if (csl != null) {
                    cacheColorStateList(context, resId, csl);
                    return csl;
                } else {
                    // Reached when the resource is a plain color or inflation failed.
                    return ContextCompat.getColorStateList(context, resId);
                }
            }
        }
    }

    public static void cacheColorStateList(Context context, int resId, ColorStateList csl) {
        synchronized (sColorStateCacheLock) {
            SparseArray<ColorStateListEntry> entries = sColorStateCaches.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                sColorStateCaches.put(context, entries);
            }

            // Stores the Configuration current at caching time. This is what a later lookup
            // compares against.
            entries.append(resId, new ColorStateListEntry(csl, context.getResources().getConfiguration()));
        }
    }

    public static ColorStateList getCachedColorStateList(Context context, int resId) {
        synchronized (sColorStateCacheLock) {
            SparseArray<ColorStateListEntry> entries = sColorStateCaches.get(context);
            if (entries != null && entries.size() > 0) {
                ColorStateListEntry entry = entries.get(resId);
                if (entry != null) {
                    // Cached entries are only valid for the configuration they were created with.
                    if (entry.configuration.equals(context.getResources().getConfiguration())) {
                        return entry.colorStateList;
                    }

                    // A stale entry is removed, so the next load inflates the resource again and
                    // caches it under the new configuration.
                    entries.remove(resId);
                }
            }

            return null;
        }
    }

    public static Drawable loadDrawable(Context context, int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }

    // Each call to isColorResource overwrites the returned value, so callers should not keep it
    // across calls.
    public static TypedValue getTypedValue() {
        TypedValue tv = TL_TYPED_VALUE.get();
        if (tv == null) {
            tv = new TypedValue();
            TL_TYPED_VALUE.set(tv);
        }

        return tv;
    }

    public static ColorStateList inflateColorStateList(Context context, int resId) {
        // Returning null here sends loadColorStateList to its ContextCompat fallback, which can
        // turn a single color into a list.
        if (isColorResource(context, resId)) {
            return null;
        } else {
            Resources r = context.getResources();
            XmlResourceParser parser = r.getXml(resId);

            try {
                return ColorStateListInflaterCompat.createFromXml(r, parser, context.getTheme());
            } catch (Exception e) {
                Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
                return null;
            } finally {
                // The parser is closed on every path, including after a logged inflation failure.
                parser.close();
            }
        }
    }

    // True if the resource resolves to a plain color value rather than an XML file.
    public static boolean isColorResource(Context context, int resId) {
        Resources r = context.getResources();
        TypedValue value = getTypedValue();
        // With resolveRefs true, a reference to another resource is followed before the type is
        // checked.
        r.getValue(resId, value, true);
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    public static class ColorStateListEntry {
        public final ColorStateList colorStateList;
        public final Configuration configuration;

        public ColorStateListEntry(ColorStateList colorStateList, Configuration configuration) {
            this.colorStateList = colorStateList;
            this.configuration = configuration;
        }
    }
}
