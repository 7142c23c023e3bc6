package eclipse.v4;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the editor and guide dialogs.
 */
public class BaseDialogFragment extends DialogFragment {
}
