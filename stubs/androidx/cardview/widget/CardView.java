// Stand-in for androidx.cardview.widget.CardView (androidx cardview is not served by the registries
// here): a plain FrameLayout, enough for the layout XML that names it and the app's findViewById.
package androidx.cardview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {
    public CardView(Context context) {
        super(context);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
