/*
 * Button subclass that adds no behaviour; its constructor only passes context and XML attributes
 * to Button.
 */
package mam.reader.ilibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class MocoButton extends Button {

    public MocoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
