/*
 * Holds one red, green and blue triple for TextViewer.paintWithColor.
 */
package fenlerix;

class RgbColor {
    int red, green, blue;

    RgbColor(int r, int g, int b) {
        red = r;
        green = g;
        blue = b;
    }
}
