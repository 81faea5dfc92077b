/*
 * TableLayout that, once init gives it an activity, caps its measured height at half the display
 * height. Its width is capped at two thirds of the larger display side. Before init it measures
 * like a plain TableLayout. The caps work by rewriting the measure specs before they are passed to
 * super.
 */
package ru.valvaria.a2fa.tools;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TableLayout;

public class TableLayoutMaxHalfHeight extends TableLayout
{
    private Activity m_activity = null;
    /**
     * Reused on every measure pass and refilled from the display each time.
     */
    DisplayMetrics m_metrics = new DisplayMetrics();

    public TableLayoutMaxHalfHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TableLayoutMaxHalfHeight(Context context) {
        super(context);
    }

    public void init(Activity activity)
    {
        m_activity = activity;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (m_activity != null)
        {
            m_activity.getWindowManager().getDefaultDisplay().getMetrics(m_metrics);

            int curMaxHeight = m_metrics.heightPixels / 2;
            // Example: on a 1080×2340 display the height cap is 1170 and the width cap is 2340×2/3
            // = 1560. Using the larger side keeps the width cap the same in both orientations.
            int curMaxWidth = Math.max(m_metrics.heightPixels, m_metrics.widthPixels) * 2 / 3;

            // If the display reports zero height, no clamping is done at all.
            if (curMaxHeight > 0)
            {
                int height;
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                switch (MeasureSpec.getMode(heightMeasureSpec)) {
                    // UNSPECIFIED becomes AT_MOST the cap, so the table may come out smaller but
                    // never taller than the cap.
                    case MeasureSpec.UNSPECIFIED:
                        height = MeasureSpec.makeMeasureSpec(curMaxHeight, MeasureSpec.AT_MOST);
                        break;
                    case MeasureSpec.AT_MOST:
                        height = MeasureSpec.makeMeasureSpec(Math.min(heightSize, curMaxHeight), MeasureSpec.AT_MOST);
                        break;
                    case MeasureSpec.EXACTLY:
                        // An exact request stays exact but is clamped: a parent asking for 1500
                        // with a cap of 1170 gets 1170.
                        height = MeasureSpec.makeMeasureSpec(Math.min(heightSize, curMaxHeight), MeasureSpec.EXACTLY);
                        break;
                    default:
                        height = heightMeasureSpec;
                }
                heightMeasureSpec = height;

                int width;
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                switch (MeasureSpec.getMode(widthMeasureSpec)) {
                    case MeasureSpec.UNSPECIFIED:
                        // Width follows the same three cases as height, using the width cap.
                        width = MeasureSpec.makeMeasureSpec(curMaxWidth, MeasureSpec.AT_MOST);
                        break;
                    case MeasureSpec.AT_MOST:
                        width = MeasureSpec.makeMeasureSpec(Math.min(widthSize, curMaxWidth), MeasureSpec.AT_MOST);
                        break;
                    case MeasureSpec.EXACTLY:
                        width = MeasureSpec.makeMeasureSpec(Math.min(widthSize, curMaxWidth), MeasureSpec.EXACTLY);
                        break;
                    default:
                        width = widthMeasureSpec;
                }
                widthMeasureSpec = width;
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
