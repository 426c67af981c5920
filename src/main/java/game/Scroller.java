/*
 * Scrolls a tile map through an off-screen image that is a ring buffer, redrawing only the row or
 * column of tiles that enters view. loadTileSet and loadMap fill the tile sheet and the map from
 * resources, and both must happen before setScrollerPos paints the whole buffer. up, down, left
 * and right then move by pixels, drawing each new edge line at its wrapped buffer position. paint
 * draws the buffer four times so that the wrap seam lines up on screen. iMapXTilePos and
 * iMapYTilePos hold the top-left map tile, and iMapDXPos and iMapDYPos hold the pixel offset
 * within it.
 */
package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Scroller
{
    Image IBack;
    
    Image[] ITiles;
    static final int MAPMAXSIZE = 101;
    static final int MAXNOFLAYER1 = 0;
    static final int NOFTILESETS = 1;
    int PIXELHEIGHT;
    int PIXELWIDTH;
    byte[] buffer;
    static final boolean[] bTileSetPersistant = { false };
    Graphics gBack;
    int iMapDXPos;
    int iMapDYPos;
    int iMapLoaded;
    int iMapTileHe;
    int iMapTileWi;
    int iMapXTilePos;
    int iMapYTilePos;
    int iNofLayer1;
    int iScrollHe;
    int iScrollWi;
    int iTileHe;
    int iTileSetLoaded;
    int iTileSize;
    int iTileWi;
    int iTilesTileHe;
    int iTilesTileWi;
    InputStream is;
    short[][] map;
    int mapXTilePos;
    int mapYTilePos;
    short[] sLayer1;
    
    public Scroller(final int width, final int height, final int tilesize) {
        this.IBack = null;
        this.gBack = null;
        this.ITiles = new Image[Scroller.NOFTILESETS];
        this.iTilesTileWi = 1;
        this.iTilesTileHe = 1;
        this.iTileSetLoaded = -1;
        this.buffer = new byte[Scroller.MAPMAXSIZE];
        this.iMapLoaded = -1;
        this.sLayer1 = new short[0];
        this.PIXELWIDTH = width;
        this.PIXELHEIGHT = height;
        this.iTileSize = tilesize;
        // The buffer spans the view plus up to two spare tiles: width 176 with 16-pixel tiles
        // gives 175/16+2 = 12 tiles, or 192 pixels.
        this.iScrollWi = (width - 1) / tilesize;
        this.iScrollWi += 2;
        this.iScrollWi *= tilesize;
        this.iScrollHe = (height - 1) / tilesize;
        this.iScrollHe += 2;
        this.iScrollHe *= tilesize;
        this.iTileWi = this.iScrollWi / tilesize;
        this.iTileHe = this.iScrollHe / tilesize;
        try {
            this.IBack = Image.createImage(this.iScrollWi, this.iScrollHe);
        }
        catch (Exception e) {
            System.out.println(new StringBuffer().append("Scroller Constructor Exception: ").append(e).toString());
        }
        this.gBack = this.IBack.getGraphics();
        this.map = new short[Scroller.MAPMAXSIZE][Scroller.MAPMAXSIZE];
        for (int iCount = 0; iCount < Scroller.NOFTILESETS; ++iCount) {
            this.ITiles[iCount] = null;
        }
    }
    
    /**
     * Joins a low byte read as unsigned with a signed high byte: (-1, 0) gives 255 and (0x10,
     * 0x01) gives 272.
     */
    short b2toS(final byte b1, final byte b2) {
        int iTemp1 = 0;
        if (b1 < 0) {
            iTemp1 = 256 + b1;
        }
        else {
            iTemp1 = b1;
        }
        return (short)(iTemp1 + (b2 << 8));
    }
    
    void down(final int deltapos) {
        this.iMapDYPos += deltapos;
        // Each whole tile scrolled loads map row iMapYTilePos+iTileHe into buffer row
        // iMapYTilePos%iTileHe, the row that just left the top. For example, offset 10 plus 8 with
        // 16-pixel tiles crosses one tile and leaves offset 2.
        while (this.iMapDYPos >= this.iTileSize) {
            this.iMapDYPos -= this.iTileSize;
            if (this.iMapYTilePos < this.iMapTileHe - this.iTileHe) {
                int ix = this.iMapXTilePos % this.iTileWi;
                int iy = this.iMapYTilePos % this.iTileHe;
                for (int j = 0; j < this.iTileWi; ++j) {
                    this.drawTile(ix, iy, this.map[this.iMapXTilePos + j][this.iMapYTilePos + this.iTileHe]);
                    ++ix;
                    ix %= this.iTileWi;
                }
                this.iMapYTilePos++;
            }
            else {
                // At the bottom edge the offset is pinned to the last pixel of the tile, which
                // also ends the loop.
                this.iMapDYPos = this.iTileSize - 1;
            }
        }
    }
    
    void drawTile(final int x, final int y, final int mapnum) {
        final int x2 = x * this.iTileSize;
        final int y2 = y * this.iTileSize;
        this.gBack.setClip(x2, y2, this.iTileSize, this.iTileSize);
        // The tile number picks its sheet cell by column mapnum%iTilesTileWi and row
        // mapnum/iTilesTileWi, and the clip limits drawing to one buffer cell.
        this.gBack.drawImage(this.ITiles[this.iTileSetLoaded], x2 - mapnum % this.iTilesTileWi * this.iTileSize, y2 - mapnum / this.iTilesTileWi * this.iTileSize, 0);
    }
    
    void left(final int deltapos) {
        this.iMapDXPos -= deltapos;
        while (this.iMapDXPos < 0) {
            this.iMapDXPos += this.iTileSize;
            if (this.iMapXTilePos > 0) {
                // The column entering on the left is drawn into buffer column
                // (iMapXTilePos-1)%iTileWi, the one that just left on the right.
                int ix = (this.iMapXTilePos - 1) % this.iTileWi;
                int iy = this.iMapYTilePos % this.iTileHe;
                for (int j = 0; j < this.iTileHe; ++j) {
                    this.drawTile(ix, iy, this.map[this.iMapXTilePos - 1][this.iMapYTilePos + j]);
                    ++iy;
                    iy %= this.iTileHe;
                }
                this.iMapXTilePos--;
            }
            else {
                this.iMapDXPos = 0;
            }
        }
    }
    
    void loadMap(final int mapnumber) {
        // Reloading the current map number is skipped.
        if (this.iMapLoaded == mapnumber) {
            return;
        }
        this.iMapLoaded = mapnumber;
        this.is = this.getClass().getResourceAsStream(new StringBuffer().append("/level/").append(mapnumber).append(".m1b").toString());
        if (this.is == null) {
            System.out.println(new StringBuffer().append("Could not find map /level/").append(mapnumber).append(".m1b    !!!!!!").toString());
        }
        try {
            // The header holds the width in byte 0 and the height in byte 2. One unsigned byte per
            // tile follows, row by row, so a row must fit the 101-byte buffer.
            this.is.read(this.buffer, 0, 4);
            this.iMapTileWi = this.buffer[0];
            this.iMapTileHe = this.buffer[2];
            for (int y = 0; y < this.iMapTileHe; ++y) {
                this.is.read(this.buffer, 0, this.iMapTileWi);
                for (int x = 0; x < this.iMapTileWi; ++x) {
                    this.map[x][y] = this.b2toS(this.buffer[x], (byte)0);
                }
            }
            this.is.read(this.buffer, 0, 2);
            // Layer count is stored high byte first (b2toS takes the low byte first).
            final short nofLayer1 = this.b2toS(this.buffer[1], this.buffer[0]);
            this.iNofLayer1 = 0;
            this.sLayer1 = new short[nofLayer1 * 3];
            for (int iCount = 0; iCount < nofLayer1; ++iCount) {
                this.is.read(this.buffer, 0, 3);
                this.sLayer1[this.iNofLayer1++] = this.b2toS(this.buffer[0], (byte)0);
                this.sLayer1[this.iNofLayer1++] = this.b2toS(this.buffer[1], (byte)0);
                // Each layer entry has three unsigned bytes, and 17 is taken off the third.
                this.sLayer1[this.iNofLayer1++] = (short)(this.b2toS(this.buffer[2], (byte)0) - 17);
            }
        }
        catch (IOException e) {
            System.out.println(new StringBuffer().append("LoadMap Exception: ").append(e).toString());
        }
        finally {
            try {
                this.is.close();
            }
            catch (IOException e) {
            }
        }
        // The counter held shorts stored, and dividing by 3 turns it into the entry count. It runs
        // after the finally block, even when reading failed.
        this.iNofLayer1 /= 3;
    }
    
    void loadTileSet(final int tilesetnumber) {
        if (this.iTileSetLoaded == tilesetnumber) {
            return;
        }
        // Leaving a non-persistent tile set drops its image before the new one is chosen.
        if (this.iTileSetLoaded != -1 && !Scroller.bTileSetPersistant[this.iTileSetLoaded]) {
            this.ITiles[this.iTileSetLoaded] = null;
        }
        this.iTileSetLoaded = tilesetnumber;
        if (this.ITiles[this.iTileSetLoaded] != null) {
            return;
        }
        try {
            this.ITiles[this.iTileSetLoaded] = Image.createImage(new StringBuffer().append("/gfx/").append("tileset").append(this.iTileSetLoaded).append(".png").toString());
        }
        catch (Exception e) {
            System.out.println(new StringBuffer().append("LoadTiles Exception: ").append(e).toString());
        }
        // The sheet size in tiles drives the cell lookup in drawTile.
        this.iTilesTileWi = this.ITiles[this.iTileSetLoaded].getWidth() / this.iTileSize;
        this.iTilesTileHe = this.ITiles[this.iTileSetLoaded].getHeight() / this.iTileSize;
    }
    
    void paint(final Graphics g, final int x, final int y) {
        // The top-left map tile sits at buffer column iMapXTilePos%iTileWi, so the buffer is
        // shifted left by that many tiles plus the pixel offset. For example, tile position 13
        // with 12 buffer columns shifts it by 16 pixels plus the offset.
        final int dx = x + (-(this.iMapXTilePos % this.iTileWi) * this.iTileSize - this.iMapDXPos);
        final int dy = y + (-(this.iMapYTilePos % this.iTileHe) * this.iTileSize - this.iMapDYPos);
        g.drawImage(this.IBack, dx, dy, 0);
        // The three extra copies to the right, below and diagonally fill the area uncovered by the
        // wrapped shift.
        g.drawImage(this.IBack, dx + this.iScrollWi, dy, 0);
        g.drawImage(this.IBack, dx + this.iScrollWi, dy + this.iScrollHe, 0);
        g.drawImage(this.IBack, dx, dy + this.iScrollHe, 0);
    }
    
    void right(final int deltapos) {
        this.iMapDXPos += deltapos;
        while (this.iMapDXPos >= this.iTileSize) {
            this.iMapDXPos -= this.iTileSize;
            if (this.iMapXTilePos < this.iMapTileWi - this.iTileWi) {
                int ix = this.iMapXTilePos % this.iTileWi;
                int iy = this.iMapYTilePos % this.iTileHe;
                for (int j = 0; j < this.iTileHe; ++j) {
                    // The column entering on the right comes from map column iMapXTilePos+iTileWi
                    // and replaces buffer column iMapXTilePos%iTileWi.
                    this.drawTile(ix, iy, this.map[this.iMapXTilePos + this.iTileWi][this.iMapYTilePos + j]);
                    ++iy;
                    iy %= this.iTileHe;
                }
                this.iMapXTilePos++;
            }
            else {
                this.iMapDXPos = this.iTileSize - 1;
            }
        }
    }
    
    void setScrollerPos(final int x, final int y) {
        // Splits a pixel position into tile and offset: x=40 with 16-pixel tiles gives tile 2 and
        // offset 8. Map reads then reach tile iMapXTilePos+iTileWi-1 across and
        // iMapYTilePos+iTileHe-1 down.
        this.iMapDXPos = x % this.iTileSize;
        this.iMapDYPos = y % this.iTileSize;
        this.iMapXTilePos = x / this.iTileSize;
        this.iMapYTilePos = y / this.iTileSize;
        this.mapXTilePos = x / this.iTileSize;
        this.mapYTilePos = y / this.iTileSize;
        int ix = this.mapXTilePos % this.iTileWi;
        int iy = this.mapYTilePos % this.iTileHe;
        for (int i = 0; i < this.iTileHe; ++i) {
            for (int j = 0; j < this.iTileWi; ++j) {
                // Every buffer cell is drawn, with map tile (X+j, Y+i) placed at its wrapped cell,
                // so later scrolling finds the buffer in ring order.
                this.drawTile(ix, iy, this.map[j + this.iMapXTilePos][i + this.iMapYTilePos]);
                ++ix;
                ix %= this.iTileWi;
            }
            ++iy;
            iy %= this.iTileHe;
        }
    }
    
    void up(final int deltapos) {
        this.iMapDYPos -= deltapos;
        while (this.iMapDYPos < 0) {
            this.iMapDYPos += this.iTileSize;
            if (this.iMapYTilePos > 0) {
                int ix = this.iMapXTilePos % this.iTileWi;
                // The row entering at the top goes into buffer row (iMapYTilePos-1)%iTileHe, the
                // row that just left the bottom.
                int iy = (this.iMapYTilePos - 1) % this.iTileHe;
                for (int j = 0; j < this.iTileWi; ++j) {
                    this.drawTile(ix, iy, this.map[this.iMapXTilePos + j][this.iMapYTilePos - 1]);
                    ++ix;
                    ix %= this.iTileWi;
                }
                this.iMapYTilePos--;
            }
            else {
                // At the top edge the offset is clamped to 0.
                this.iMapDYPos = 0;
            }
        }
    }
}
