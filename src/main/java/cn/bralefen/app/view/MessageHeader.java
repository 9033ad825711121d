/*
 * Layout container for a shown message's header, built from XML attributes.
 */
package cn.bralefen.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The header part of a shown message.
 */
public class MessageHeader extends LinearLayout {
    public MessageHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
