package eclipse.v4;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the library's and the app's fragments; a DialogFragment, so each can be embedded or
 * shown as a dialog.
 */
public class BaseFragment extends DialogFragment {
}
