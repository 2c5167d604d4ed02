/*
 * Shows one tutorial text and one image, both given as resource ids. newInstance() stores the two
 * ids in the fragment's arguments, onCreate() reads them back into fields, and onCreateView()
 * inflates the layout and applies them. Keeping the ids in the arguments lets a fragment recreated
 * by the framework find them again.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renvetro.mmlink.R;

/**
 * A tutorial fragment showing one descriptive text with an image.
 */
public class TutorialSingleImageFragment extends Fragment {

    public int textRes;
    public int imageRes;

    public static TutorialSingleImageFragment newInstance(
            final Context context,
            final int textRes,
            final int imageRes) {
        TutorialSingleImageFragment fragment = new TutorialSingleImageFragment();
        final Bundle args = new Bundle();
        // The bundle keys are themselves string resources, so newInstance() and onCreate() must
        // resolve the same strings for the ids to round-trip.
        args.putInt(context.getString(R.string.text_id), textRes);
        args.putInt(context.getString(R.string.image_id), imageRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment not made through newInstance() has no arguments and throws here; a missing
        // key reads as 0.
        textRes = getArguments().getInt(getString(R.string.text_id));
        imageRes = getArguments().getInt(getString(R.string.image_id));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        // attachToRoot is false: the container only supplies layout parameters, and the framework
        // adds the returned view itself.
        final ViewGroup layout = (ViewGroup) inflater
                .inflate(R.layout.tutorial_fragment_single_image,
                        container,
                        false);

        final TextView text = layout.findViewById(R.id.tutorial_fragment_text);
        final ImageView image = layout.findViewById(R.id.tutorial_fragment_image);

        // The int overload treats textRes as a string resource id, not as a number to display.
        text.setText(textRes);
        image.setImageResource(imageRes);

        return layout;
    }
}
