package mobi.calrono.app.feedsV2;

import androidx.fragment.app.DialogFragment;

/**
 * The quick actions dialog of a post. Member pickers shown inside a screen answer their target
 * fragment under REQUEST_CODE, the code NewGroupFragment waits on for picked members.
 */
public class QuickMoreDialog extends DialogFragment {
    public static final int REQUEST_CODE = 2;
}
