package mam.reader.ilibrary.fragment;

/**
 * The same dialog as SucceedDialogFragment2, shown by ZalvivioApp.showSucceedDialog3.
 */
public class SucceedDialogFragment3 extends SucceedDialogFragment2 {
}
