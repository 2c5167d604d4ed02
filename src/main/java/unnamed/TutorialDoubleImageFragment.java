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
 * A tutorial fragment showing two descriptive texts, each with an image.
 */
public class TutorialDoubleImageFragment extends Fragment {

    public int firstTextRes;
    public int firstImageRes;
    public int secondTextRes;
    public int secondImageRes;

    /**
     * @param context The Context used to resolve the argument keys.
     * @param firstTextRes Resource ID for the first descriptive text.
     * @param firstImageRes Resource ID for the first image.
     * @param secondTextRes Resource ID for the second descriptive text.
     * @param secondImageRes Resource ID for the second image.
     * @return A new fragment with the supplied components.
     */
    public static TutorialDoubleImageFragment newInstance(
            final Context context,
            final int firstTextRes,
            final int firstImageRes,
            final int secondTextRes,
            final int secondImageRes) {
        // Resource ids travel in the arguments bundle so a fragment recreated by the system gets
        // the same four values back.
        TutorialDoubleImageFragment fragment = new TutorialDoubleImageFragment();
        final Bundle args = new Bundle();
        // Keys are string resources; onCreate must read with the same four resources, or getInt
        // returns its default of 0.
        args.putInt(context.getString(R.string.text_id), firstTextRes);
        args.putInt(context.getString(R.string.image_id), firstImageRes);
        args.putInt(context.getString(R.string.text2_id), secondTextRes);
        args.putInt(context.getString(R.string.image2_id), secondImageRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is null when the fragment was built without newInstance, so this throws.
        // A missing key gives 0, which setText and setImageResource cannot resolve.
        firstTextRes = getArguments().getInt(getString(R.string.text_id));
        firstImageRes = getArguments().getInt(getString(R.string.image_id));
        secondTextRes = getArguments().getInt(getString(R.string.text2_id));
        secondImageRes = getArguments().getInt(getString(R.string.image2_id));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        final ViewGroup layout = (ViewGroup) inflater
                .inflate(R.layout.tutorial_fragment_double_image,
                        container,
                        false);

        final TextView firstText =
                layout.findViewById(R.id.tutorial_fragment_first_text);
        final ImageView firstImage =
                layout.findViewById(R.id.tutorial_fragment_first_image);
        final TextView secondText =
                layout.findViewById(R.id.tutorial_fragment_second_text);
        final ImageView secondImage =
                layout.findViewById(R.id.tutorial_fragment_second_image);

        // onCreate runs before onCreateView, so the fields are already filled from the arguments
        // here.
        firstText.setText(firstTextRes);
        firstImage.setImageResource(firstImageRes);
        secondText.setText(secondTextRes);
        secondImage.setImageResource(secondImageRes);

        return layout;
    }
}
