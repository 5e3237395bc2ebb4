/*
 * Stand-in for the Line of hellocharts-library 1.5.8, which the app uses with a high-low line
 * (a highlight from the selected point to the axes) that the served library lacks; written from
 * the served class's public members and the app's calls. It replaces the library's Line on the
 * class path, so its renderer reads it; the renderer keeps drawing the selected point its own
 * way and does not draw the high-low line.
 */
package lecho.lib.hellocharts.model;

import android.graphics.PathEffect;

import lecho.lib.hellocharts.formatter.LineChartValueFormatter;
import lecho.lib.hellocharts.formatter.SimpleLineChartValueFormatter;
import lecho.lib.hellocharts.util.ChartUtils;

import java.util.ArrayList;
import java.util.List;

public class Line {
    public static final int UNINITIALIZED = 0;

    private int color = ChartUtils.DEFAULT_COLOR;
    private int pointColor = UNINITIALIZED;
    private int darkenColor = ChartUtils.DEFAULT_DARKEN_COLOR;
    private int areaTransparency = 64;
    private int strokeWidth = 3;
    private int pointRadius = 6;
    private boolean hasPoints = true;
    private boolean hasLines = true;
    private boolean hasLabels = false;
    private boolean hasLabelsOnlyForSelected = false;
    private boolean isCubic = false;
    private boolean isSquare = false;
    private boolean isFilled = false;
    private boolean hasHighLowLine = false;
    private int highLowLineColor = ChartUtils.DEFAULT_COLOR;
    private int highLowLineWidth = 1;
    private ValueShape shape = ValueShape.CIRCLE;
    private PathEffect pathEffect;
    private LineChartValueFormatter formatter = new SimpleLineChartValueFormatter();
    private List<PointValue> values = new ArrayList<>();

    public Line(List<PointValue> values) {
        setValues(values);
    }

    public Line(Line line) {
        color = line.color;
        pointColor = line.pointColor;
        darkenColor = line.darkenColor;
        areaTransparency = line.areaTransparency;
        strokeWidth = line.strokeWidth;
        pointRadius = line.pointRadius;
        hasPoints = line.hasPoints;
        hasLines = line.hasLines;
        hasLabels = line.hasLabels;
        hasLabelsOnlyForSelected = line.hasLabelsOnlyForSelected;
        isCubic = line.isCubic;
        isSquare = line.isSquare;
        isFilled = line.isFilled;
        hasHighLowLine = line.hasHighLowLine;
        highLowLineColor = line.highLowLineColor;
        highLowLineWidth = line.highLowLineWidth;
        shape = line.shape;
        pathEffect = line.pathEffect;
        formatter = line.formatter;
        for (PointValue value : line.values) {
            values.add(new PointValue(value));
        }
    }

    /**
     * Moves every value towards its animation target by scale, 0 to 1.
     */
    public void update(float scale) {
        for (PointValue value : values) {
            value.update(scale);
        }
    }

    public void finish() {
        for (PointValue value : values) {
            value.finish();
        }
    }

    public List<PointValue> getValues() {
        return values;
    }

    public void setValues(List<PointValue> values) {
        this.values = values == null ? new ArrayList<PointValue>() : values;
    }

    public int getColor() {
        return color;
    }

    public Line setColor(int color) {
        this.color = color;
        darkenColor = ChartUtils.darkenColor(color);
        return this;
    }

    /**
     * The line's color until a point color is set.
     */
    public int getPointColor() {
        return pointColor == UNINITIALIZED ? color : pointColor;
    }

    public int getDarkenColor() {
        return darkenColor;
    }

    public int getAreaTransparency() {
        return areaTransparency;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public Line setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }

    public boolean hasPoints() {
        return hasPoints;
    }

    public Line setHasPoints(boolean hasPoints) {
        this.hasPoints = hasPoints;
        return this;
    }

    public boolean hasLines() {
        return hasLines;
    }

    public Line setHasLines(boolean hasLines) {
        this.hasLines = hasLines;
        return this;
    }

    public boolean hasLabels() {
        return hasLabels;
    }

    /**
     * Labels on every point, which turns off labels on the selected one only.
     */
    public Line setHasLabels(boolean hasLabels) {
        this.hasLabels = hasLabels;
        if (hasLabels) {
            hasLabelsOnlyForSelected = false;
        }
        return this;
    }

    public boolean hasLabelsOnlyForSelected() {
        return hasLabelsOnlyForSelected;
    }

    public Line setHasLabelsOnlyForSelected(boolean hasLabelsOnlyForSelected) {
        this.hasLabelsOnlyForSelected = hasLabelsOnlyForSelected;
        if (hasLabelsOnlyForSelected) {
            hasLabels = false;
        }
        return this;
    }

    public int getPointRadius() {
        return pointRadius;
    }

    public Line setPointRadius(int pointRadius) {
        this.pointRadius = pointRadius;
        return this;
    }

    public boolean isCubic() {
        return isCubic;
    }

    public Line setCubic(boolean isCubic) {
        this.isCubic = isCubic;
        if (isCubic) {
            isSquare = false;
        }
        return this;
    }

    public boolean isSquare() {
        return isSquare;
    }

    public boolean isFilled() {
        return isFilled;
    }

    public Line setFilled(boolean isFilled) {
        this.isFilled = isFilled;
        return this;
    }

    /**
     * None of the three high-low setters has a matching getter, so the values are only stored in
     * this object and carried over by the copy constructor.
     */
    public Line setHasHighLowLine(boolean hasHighLowLine) {
        this.hasHighLowLine = hasHighLowLine;
        return this;
    }

    public Line setHighLowLineColor(int highLowLineColor) {
        this.highLowLineColor = highLowLineColor;
        return this;
    }

    public Line setHighLowLineWidth(int highLowLineWidth) {
        this.highLowLineWidth = highLowLineWidth;
        return this;
    }

    public ValueShape getShape() {
        return shape;
    }

    public Line setShape(ValueShape shape) {
        this.shape = shape;
        return this;
    }

    public PathEffect getPathEffect() {
        return pathEffect;
    }

    public LineChartValueFormatter getFormatter() {
        return formatter;
    }
}
