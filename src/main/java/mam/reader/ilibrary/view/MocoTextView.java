/*
 * TextView subclass that adds no behaviour; its constructor only passes context and XML attributes
 * to TextView.
 */
package mam.reader.ilibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MocoTextView extends TextView {

    public MocoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
