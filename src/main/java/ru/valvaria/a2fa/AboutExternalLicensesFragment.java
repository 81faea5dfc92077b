/*
 * Shows the third-party license text by reading a raw HTML resource into a UTF-8 string and
 * rendering it with Html.fromHtml into a TextView whose links respond to taps. A custom tag
 * handler turns each hr tag into a drawn horizontal rule. When hr opens, it appends a
 * three-character placeholder. When hr closes, it covers those same three characters with a
 * zero-width span that draws a line across the canvas.
 */
package ru.valvaria.a2fa;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ReplacementSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.fragment.NavHostFragment;

import com.nimbusds.jose.util.StandardCharset;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.xml.sax.XMLReader;

public class AboutExternalLicensesFragment extends BaseFragment {

    /**
     * Reports zero width, so the placeholder characters take no horizontal room. draw then paints
     * a 2-pixel stroke across the whole canvas width at the vertical middle of the line box.
     */
    private static class HrSpan extends ReplacementSpan {
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            return 0;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);

            // The sum is divided as integers before widening to float, so top 10 and bottom 21
            // give 15, not 15.5.
            float middle = (top + bottom) / 2;
            canvas.drawLine(0f, middle, canvas.getWidth(), middle, paint);
        }
    }

    private static class HtmlTagHandler implements Html.TagHandler {
        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            // Html.fromHtml calls this for tags it does not handle itself; only hr is acted on,
            // and any other unknown tag is dropped.
            if (tag.equals("hr")) {
                handleHrTag(opening, output);
            }
        }

        private void handleHrTag(boolean opening, Editable output) {
            if (opening) {
                output.insert(output.length(), "\n-\n");
            } else {
                // Depends on the opening call having just appended exactly three characters, so
                // length minus 3 lands on the newline, dash and newline that the span must cover.
                output.setSpan(new HrSpan(), output.length() - 3, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_external_licenses, container, false);

        // set title for toolbar
        requireActivity().setTitle(getString(R.string.text3dPartySoftware));

        // button for back by toolbar
        enableBackToolbarButton(v -> NavHostFragment.findNavController(this)
                .popBackStack());

        TextView textView3dPartySoftware = view.findViewById(R.id.text3dSoftFragment);
        // Without LinkMovementMethod, anchors in the rendered HTML would show but not react to
        // taps.
        textView3dPartySoftware.setMovementMethod(LinkMovementMethod.getInstance());


        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Copies the resource in 4096-byte chunks until read returns 0 or -1. An exception
            // while opening or reading leaves bos holding whatever was copied so far, possibly
            // nothing, and that is what gets rendered.
            try (InputStream inputStream = getResources().openRawResource(R.raw.external_licenses)) {
                int nBytesRead;
                byte[] buffer = new byte[4096];
                while ((nBytesRead = inputStream.read(buffer, 0, buffer.length)) > 0) {
                    bos.write(buffer, 0, nBytesRead);
                }
            } catch (Exception ee) {
            }
        } catch (Exception e) {
        }

        String html = new String(bos.toByteArray(), StandardCharset.UTF_8);

        HtmlTagHandler htmlTagHandler = new HtmlTagHandler();

        // FROM_HTML_MODE_LEGACY exists only from API 24. Older releases use the overload without a
        // mode flag, passing the same tag handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView3dPartySoftware.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, null, htmlTagHandler));
        } else {
            textView3dPartySoftware.setText(Html.fromHtml(html, null, htmlTagHandler));
        }


        return view;
    }
}
