/*
 * ScrollView subclass that adds no behaviour; its constructor only passes context and XML
 * attributes to ScrollView.
 */
package mam.reader.ilibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class VerticalScrollview extends ScrollView {

    public VerticalScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
