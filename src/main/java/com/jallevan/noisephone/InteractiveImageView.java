/*
 * Image view that dims itself while pressed and reports a tap through its own listener interface.
 * A touch listener set in the constructor puts a translucent dark filter on the image at press,
 * clears it at release and then calls the stored listener if one is set.
 */
package com.jallevan.noisephone;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class InteractiveImageView extends ImageView {
    private OnClickListener onClickListener = null;

    public InteractiveImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (v.getId() == InteractiveImageView.this.getId()) {
                    ImageView img = (ImageView) v;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Black at alpha 100 out of 255 darkens the image while the finger is
                            // down.
                            img.setColorFilter(Color.argb(100, 0, 0, 0));
                            break;

                        case MotionEvent.ACTION_UP:
                            // Passing 0 removes the dimming; the callback runs on every ACTION_UP,
                            // even when the finger has moved off the view.
                            img.setColorFilter(0);
                            if(onClickListener != null) {
                                onClickListener.onClick(v);
                            }
                            break;
                    }
                }
                // Returning true consumes every event, so the view keeps receiving the gesture and
                // ACTION_UP follows ACTION_DOWN.
                return true;
            }
        });
    }

    public OnClickListener getOnClickListener() {
        return this.onClickListener;
    }

    /**
     * Takes the nested OnClickListener rather than View's, so this overloads
     * View.setOnClickListener and the stored listener is called only from the touch handler.
     */
    public void setOnClickListener(OnClickListener l) {
        this.onClickListener = l;
    }

    public interface OnClickListener {
        void onClick(View v);
    }
}
