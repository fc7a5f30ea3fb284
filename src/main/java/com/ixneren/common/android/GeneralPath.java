/*
 * Holds a vector path as an ordered list of one-letter commands (M move, L line, Q quadratic, C
 * cubic, O circle, Z close), built by parse or by the fluent moveTo, lineTo and close calls. The
 * list is replayed onto an Android Path, measured by getBounds and getPoints, scaled in place, and
 * printed back to text by toCommandString. The cached bounds is cleared by moveTo, lineTo and
 * scaleXY, so the next getBounds recomputes it.
 */
package com.ixneren.common.android;

import android.graphics.Path;
import android.graphics.RectF;

import com.ixneren.common.math.Point2F;

import java.util.ArrayList;
import java.util.List;

public class GeneralPath {
    private List<Command> commands = new ArrayList<Command>();
    /**
     * Lazily computed by getBounds; null means stale or not yet computed.
     */
    private RectF bounds = null;

    /**
     * NumberFormatException is rethrown as IllegalArgumentException quoting the bad substring,
     * e.g. "1.2.3".
     */
    private static float parseValue(String str, int start, int end) {
        String valueStr = str.substring(start, end);
        try {
            return Float.parseFloat(valueStr);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid value [" + valueStr + "]");
        }
    }

    /**
     * A letter starts a new command; digits, '-' and '.' extend the current number; any other
     * character ends it and moves to the next slot. For "M10,20L30 40" the comma stores 10 in M
     * slot 0, the letter L stores 20 in M slot 1, and the end of input stores 40 in L slot 1. A
     * minus sign does not split values, so "10-5" is one token and fails.
     */
    public static GeneralPath parse(String str) {
        GeneralPath result = new GeneralPath();
        int valueStart = -1;
        int valueIndex = 0;
        Command current = null;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (Character.isLetter(ch)) {
                // A letter also ends a pending number, which goes into the current slot before the
                // new command is created.
                if (valueStart >= 0) {
                    float value = parseValue(str, valueStart, i);
                    current.setValue(valueIndex, value);
                }

                current = new Command(ch);
                result.commands.add(current);
                valueStart = -1;
                valueIndex = 0;
            } else if ("-.0123456789".indexOf(ch) >= 0) {
                if (valueStart < 0) {
                    valueStart = i;
                }
            } else { // space or comma
                if (valueStart >= 0) {
                    float value = parseValue(str, valueStart, i);
                    current.setValue(valueIndex, value);
                    valueStart = -1;
                    valueIndex++;
                }
            }
        }

        // Flushes a number that runs to the end of the string, since no separator or letter
        // follows it.
        if (valueStart >= 0) {
            float value = parseValue(str, valueStart, str.length());
            current.setValue(valueIndex, value);
        }

        return result;
    }

    public GeneralPath close() {
        commands.add(new Command('Z'));

        return this;
    }

    /**
     * Starts from a zero rectangle at the origin and unions every stored point, so the result
     * always contains (0,0). Q and C control points are included, so a curve's box can be larger
     * than the curve itself.
     */
    public RectF getBounds() {
        if (bounds != null) {
            return bounds;
        }

        bounds = new RectF(0, 0, 0, 0);

        for (Command command : commands) {
            command.expandBounds(bounds);
        }

        return bounds;
    }

    /**
     * Adds the end point of each M, L, Q and C command, skipping control points. Each circle adds
     * four points: its top, bottom, left and right extremes. Z adds nothing.
     */
    public List<Point2F> getPoints() {
        List<Point2F> points = new ArrayList<Point2F>();

        for (Command command : commands) {

            switch (command.type) {
                case 'C':
                    points.add(new Point2F(command.values[4], command.values[5]));
                    break;
                case 'M':
                case 'L':
                    points.add(new Point2F(command.values[0], command.values[1]));
                    break;
                case 'Q':
                    points.add(new Point2F(command.values[2], command.values[3]));
                    break;
                case 'O':
                    points.add(new Point2F(command.values[0], command.values[1] - command.values[2]));
                    points.add(new Point2F(command.values[0], command.values[1] + command.values[2]));
                    points.add(new Point2F(command.values[0] - command.values[2], command.values[1]));
                    points.add(new Point2F(command.values[0] + command.values[2], command.values[1]));
                    break;
            }
        }
        return points;
    }

    public Path toPath() {
        Path result = new Path();

        for (Command command : commands) {
            command.drawTo(result);
        }

        return result;
    }

    /**
     * Reuses the caller's Path; reset drops whatever it held, so the result matches toPath.
     */
    public void writeToPath(Path result) {
        result.reset();
        for (Command command : commands) {
            command.drawTo(result);
        }
    }

    /**
     * True only for exactly M, L, L, L, Z whose consecutive corners share y, then x, then y, with
     * the last corner sharing x with the first. M0 0 L10 0 L10 5 L0 5 Z passes; an extra command
     * before Z makes it false.
     */
    public boolean isRectangle() {
        final int numCommands = commands.size();
        if (numCommands != 5) {
            return false;
        }

        Command a = commands.get(0);
        Command b = commands.get(1);
        Command c = commands.get(2);
        Command d = commands.get(3);
        Command e = commands.get(4);

        return (a.type == 'M' && b.type == 'L' && c.type == 'L' && d.type == 'L' && e.type == 'Z'
                && a.values[1] == b.values[1] && b.values[0] == c.values[0] && c.values[1] == d.values[1]
                && d.values[0] == a.values[0]);
    }

    public GeneralPath lineTo(float x, float y) {
        commands.add(new Command('L', x, y));

        bounds = null; // reset bounds

        return this;
    }

    public GeneralPath moveTo(float x, float y) {
        commands.add(new Command('M', x, y));

        bounds = null; // reset bounds

        return this;
    }

    public GeneralPath scale(float scale) {
        return scaleXY(scale, scale);
    }

    /**
     * Scales coordinates in place and returns this; points and rectangles already returned by
     * getPoints or getBounds are not updated.
     */
    public GeneralPath scaleXY(float sx, float sy) {
        for (Command command : commands) {
            command.scaleValues(sx, sy);
        }

        bounds = null; // reset bounds

        return this;
    }

    /**
     * Joins each command's text with single spaces, e.g. "M 0 0 L 10 5.5 Z".
     */
    public String toCommandString() {
        StringBuilder commandBuilder = new StringBuilder();

        for (Command command : commands) {
            commandBuilder.append(command.toString()).append(' ');
        }

        return commandBuilder.toString().trim();
    }

    /**
     * One path step: type is the letter and values holds its numbers as flat x,y pairs. A circle
     * is stored as x, y, radius.
     */
    static class Command {
        char type;
        float[] values;

        /**
         * Sizes values for the letter so that parse can fill slots by index. Letters not listed,
         * including Z, leave values null.
         */
        private Command(char type) {
            this.type = type;

            switch (type) {
                case 'L':
                case 'M':
                    values = new float[2];
                    break;
                case 'Q':
                    values = new float[4];
                    break;
                case 'C':
                    values = new float[6];
                    break;
                case 'O':
                    values = new float[3];
                    break;
            }
        }

        private Command(char type, float... values) {
            this.type = type;
            this.values = new float[values.length];
            for (int i = 0; i < this.values.length; i++) {
                this.values[i] = values[i];
            }
        }

        private void setValue(int index, float value) {
            values[index] = value;
        }

        /**
         * Grows bounds to include every stored point. For O it adds the top-left and bottom-right
         * corners of the circle's enclosing square.
         */
        void expandBounds(RectF bounds) {
            switch (type) {
                case 'C':
                    bounds.union(values[0], values[1]);
                    bounds.union(values[2], values[3]);
                    bounds.union(values[4], values[5]);
                    break;
                case 'M':
                case 'L':
                    bounds.union(values[0],  values[1]);
                    break;
                case 'Q':
                    bounds.union(values[0], values[1]);
                    bounds.union(values[2], values[3]);
                    break;
                case 'O':
                    bounds.union(values[0] - values[2], values[1] - values[2]);
                    bounds.union(values[0] + values[2], values[1] + values[2]);
            }
        }

        void drawTo(Path path) {
            switch (type) {
                case 'C':
                    path.cubicTo(values[0], values[1], values[2], values[3], values[4], values[5]);
                    break;
                case 'Q':
                    path.quadTo(values[0], values[1], values[2], values[3]);
                    break;
                case 'M':
                    path.moveTo(values[0], values[1]);
                    break;
                case 'O':
                    path.addCircle(values[0], values[1], values[2], Path.Direction.CW);
                    break;
                case 'L':
                    path.lineTo(values[0], values[1]);
                    break;
                case 'Z':
                    path.close();
                    break;
            }
        }

        /**
         * Multiplies x values by sx and y values by sy. For a circle only the radius changes.
         */
        void scaleValues(float sx, float sy) {
            switch (type) {
                case 'C':
                    values[0] *= sx;
                    values[1] *= sy;
                    values[2] *= sx;
                    values[3] *= sy;
                    values[4] *= sx;
                    values[5] *= sy;
                    break;
                case 'M':
                case 'L':
                    values[0] *= sx;
                    values[1] *= sy;
                    break;
                case 'Q':
                    values[0] *= sx;
                    values[1] *= sy;
                    values[2] *= sx;
                    values[3] *= sy;
                    break;
                case 'O':
                    values[2] *= sx; // scale by x
                    break;
            }
        }

        /**
         * Prints whole-number floats as integers, so 3.0 becomes "3" while 2.5 stays "2.5". A
         * command without values prints only its letter.
         */
        @Override
        public String toString() {
            int v;
            StringBuilder sb = new StringBuilder();
            sb.append(type);
            if (values != null) {
                for (float val : values) {
                    sb.append(' ');
                    v = (int) val;
                    if (val == v) {
                        sb.append(v);
                    } else {
                        sb.append(val);
                    }
                }
            }

            return sb.toString();
        }
    }
}
