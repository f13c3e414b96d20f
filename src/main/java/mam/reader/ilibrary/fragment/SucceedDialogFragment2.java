package mam.reader.ilibrary.fragment;

/**
 * A SucceedDialogFragment whose OK calls the host activity's SucceedDialogFragmentListener.
 */
public class SucceedDialogFragment2 extends SucceedDialogFragment {

    @Override
    void onClose() {
        ((SucceedDialogFragmentListener) getActivity()).onCloseSucceedDialog();
    }

    public interface SucceedDialogFragmentListener {
        void onCloseSucceedDialog();
    }
}
