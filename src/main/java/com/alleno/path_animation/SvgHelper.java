package com.alleno.path_animation;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;
import android.util.PathParser;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the path outlines of a simple SVG from res/raw: the viewBox of the <svg> element and the
 * "d" attribute of every <path>, in document order. Styles, groups and transforms are not read.
 */
public class SvgHelper {

    private static final String TAG = "SvgHelper";

    private final List<Path> mPaths = new ArrayList<Path>();
    private final RectF mViewBox = new RectF();

    /**
     * The view hands in the paint of its paths; only the outlines are read here, so nothing is
     * taken from it.
     */
    public SvgHelper(Paint sourcePaint) {
    }

    /**
     * Replaces what was loaded before. A file that cannot be read leaves no paths, and the error
     * is logged.
     */
    public void load(Context context, int svgResource) {
        mPaths.clear();
        mViewBox.setEmpty();
        try (InputStream in = context.getResources().openRawResource(svgResource)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("svg".equals(parser.getName())) {
                    // viewBox="minX minY width height", separated by spaces or commas
                    String[] box = parser.getAttributeValue(null, "viewBox").trim().split("[\\s,]+");
                    float x = Float.parseFloat(box[0]);
                    float y = Float.parseFloat(box[1]);
                    mViewBox.set(x, y, x + Float.parseFloat(box[2]), y + Float.parseFloat(box[3]));
                } else if ("path".equals(parser.getName())) {
                    mPaths.add(PathParser.createPathFromPathData(parser.getAttributeValue(null, "d")));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot load svg " + svgResource, e);
            mPaths.clear();
        }
    }

    /**
     * The loaded paths scaled to fit width × height, keeping their aspect ratio and centred, as an
     * SVG is shown by default.
     */
    public List<SvgPath> getPathsForViewport(int width, int height) {
        Matrix matrix = new Matrix();
        matrix.setRectToRect(mViewBox, new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);

        List<SvgPath> paths = new ArrayList<SvgPath>();
        for (Path source : mPaths) {
            Path path = new Path();
            source.transform(matrix, path);
            paths.add(new SvgPath(path));
        }
        return paths;
    }

    public static class SvgPath {
        public final Path path;

        SvgPath(Path path) {
            this.path = path;
        }
    }
}
