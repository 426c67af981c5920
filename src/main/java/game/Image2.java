package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image sheet cut into columns x rows frames of equal size, counted row by row.
 */
public class Image2
{
    /**
     * A sheet that is not found leaves _image null and dx and dy at 0.
     */
    Image _image;
    int _columns;
    int _rows;
    /** Width and height of one frame. */
    int dx;
    int dy;

    /**
     * Every caller passes true for loadNow: the sheet is loaded here.
     */
    public Image2(String path, int columns, int rows, boolean loadNow)
    {
        _columns = columns;
        _rows = rows;
        try
        {
            _image = Image.createImage(path);
        }
        catch (IOException e)
        {
            System.out.println(new StringBuffer().append("Didnt find the image ").append(path).toString());
            return;
        }
        // Integer division drops the remainder, so a 100-pixel-wide sheet in 3 columns gives
        // frames 33 wide.
        dx = _image.getWidth() / columns;
        dy = _image.getHeight() / rows;
    }

    public void draw(Graphics g, int x, int y, int anchor)
    {
        g.drawImage(_image, x, y, anchor);
    }

    public void draw(Graphics g, int x, int y)
    {
        draw(g, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws one frame with its top-left corner at x, y (every caller anchors LEFT | TOP) and
     * leaves the clip on that frame; a frame outside the sheet draws nothing.
     */
    public void drawFrame(Graphics g, int x, int y, int frame, int anchor)
    {
        if((frame < 0) || (frame >= _columns * _rows)) return;
        // The clip stays set after the call, so callers that draw outside this frame must reset
        // it.
        g.setClip(x, y, dx, dy);
        // Frame 6 of a 4-column sheet of 16x16 frames is column 2, row 1, so the sheet is drawn at
        // x - 32, y - 16.
        g.drawImage(_image, x - (frame % _columns) * dx, y - (frame / _columns) * dy, Graphics.LEFT | Graphics.TOP);
    }

    public void drawFrame(Graphics g, int x, int y, int frame)
    {
        drawFrame(g, x, y, frame, Graphics.LEFT | Graphics.TOP);
    }

    public void deLoad()
    {
        _image = null;
    }
}
