/*
 * Draws text with a bitmap font sheet of 13 columns by 5 rows, and holds the list of texts read
 * from the matching language section of /level/trad.txt. The constructor settles the shared static
 * language, loads the font image and derives the glyph and spacing sizes from it. It then calls
 * loadTrad and stores each text's pixel width in iTradSize. The indexed print methods draw the I2
 * entry when that slot is non-null and otherwise draw the text glyph by glyph. The variants taking
 * type flags use the stored widths to align a text against the screen edges or centre it.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MultiOutPut
{
    Image2[] I2;
    static int MAXNOFTRADS = 140;
    public int SCREENHEIGHT;
    public int SCREENWIDTH;
    int[] codes;
    public int iCharSizeX;
    int iCharSizeY;
    public int iCharSpacingX;
    public int iCharSpacingY;
    int iDrawCharDeltaSizeX = 0;
    int iDrawCharDeltaSizeY = 0;
    int iNofTrads;
    int iSpaceSize = 0;
    int[] iTradSize;
    Image imFont;
    static final String sGfx = "/gfx/";
    public static String sLanguage = null;
    public String sName;
    public String[] sTrad;
    
    public MultiOutPut(final int x, final int y, final int font_number, final int deltax_size) {
        this.iNofTrads = 0;
        this.imFont = null;
        this.codes = new int[] { -1, 1, -2, 6, -3, 2, -4, 5, -5, -6, -7, -8 };
        this.SCREENWIDTH = x;
        this.SCREENHEIGHT = y;
        this.iDrawCharDeltaSizeX = deltax_size;
        // All three arrays are indexed by the position of a line within the language section, as
        // counted by loadTrad.
        this.sTrad = new String[MultiOutPut.MAXNOFTRADS];
        this.iTradSize = new int[MultiOutPut.MAXNOFTRADS];
        this.I2 = new Image2[MultiOutPut.MAXNOFTRADS];
        for (int iTemp = 0; iTemp < MultiOutPut.MAXNOFTRADS; ++iTemp) {
            this.I2[iTemp] = null;
        }
        // The language comes from game_2.sLang, then the device locale property, then "en" as the
        // last fallback; being static, it is shared by every instance.
        MultiOutPut.sLanguage = game_2.sLang;
        if (MultiOutPut.sLanguage == null) {
            MultiOutPut.sLanguage = System.getProperty("microedition.locale");
        }
        if (MultiOutPut.sLanguage == null) {
            MultiOutPut.sLanguage = "en";
        }
        try {
            this.imFont = Image.createImage(new StringBuffer().append(MultiOutPut.sGfx).append("RegularFont").append(font_number).append(".png").toString());
        }
        catch (IOException ex) {
            System.out.println(new StringBuffer().append("Didnt find the font file ").append("RegularFont").append(font_number).append(".png)").toString());
        }
        // Cell size comes from the sheet's fixed grid, e.g. a 130x50 image gives 10x10 glyphs;
        // with deltax_size 1 the advance is 11 and a space is 11/2+1 = 6.
        this.iCharSizeX = this.imFont.getWidth() / 13;
        this.iCharSizeY = this.imFont.getHeight() / 5;
        this.iCharSpacingX = this.iCharSizeX + this.iDrawCharDeltaSizeX;
        this.iCharSpacingY = this.iCharSizeY + this.iDrawCharDeltaSizeY;
        this.iSpaceSize = this.iCharSpacingX / 2 + 1;
        // loadTrad must run before the width loop, since it fills sTrad and sets iNofTrads.
        this.loadTrad();
        boolean bLastGlyph = false;
        // Width adds iSpaceSize per space and iCharSpacingX per other character, then drops the
        // trailing gap when the last character is a glyph: "AB" with size 10 and delta 1 gives
        // 11+11-1 = 21, while "A " gives 11+6 = 17.
        for (int i = 0; i < this.iNofTrads; ++i) {
            this.iTradSize[i] = 0;
            for (int j = 0; j < this.sTrad[i].length(); ++j) {
                bLastGlyph = false;
                if (this.sTrad[i].charAt(j) == ' ') {
                    this.iTradSize[i] += this.iSpaceSize;
                }
                else {
                    bLastGlyph = true;
                    this.iTradSize[i] += this.iCharSpacingX;
                }
            }
            if (bLastGlyph) {
                this.iTradSize[i] -= this.iDrawCharDeltaSizeX;
            }
        }
        System.gc();
    }
    
    /**
     * Reports whether the resource can be opened, closing the stream straight away.
     */
    boolean bFileExists(final String sFileName) {
        final InputStream is = this.getClass().getResourceAsStream(sFileName);
        if (is == null) {
            return false;
        }
        try {
            is.close();
        }
        catch (IOException e) {
        }
        return true;
    }
    
    public void cheatPrint(final Graphics g, final int x, final int y, final String sTemp) {
        this.print(g, x, y, sTemp);
    }
    
    /**
     * Only the first iNofTrads slots are visited, and deLoad is called on them without clearing
     * the array entries.
     */
    public void freeImages() {
        for (int iTemp = 0; iTemp < this.iNofTrads; ++iTemp) {
            if (this.I2[iTemp] != null) {
                this.I2[iTemp].deLoad();
            }
        }
        System.gc();
    }
    
    boolean loadTrad() {
        this.iNofTrads = 0;
        // Language bytes are compared one at a time against the bytes after '['. Only the first
        // iLangLen bytes count, so with "en" a header starting "[en" matches.
        final int iLangLen = MultiOutPut.sLanguage.length();
        boolean bFound = false;
        final byte[] buffer = new byte[1];
        final byte[] buffer2 = MultiOutPut.sLanguage.getBytes();
        // readFully throws at the end of the file, so a missing section ends in the catch below.
        final DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream("/level/trad.txt"));
        try {
            // Skip ahead to the "[language]" section header
            while (!bFound) {
                is.readFully(buffer);
                // The bytes after '[' are compared with the language code, and a mismatch resumes
                // the search at the next header.
                if (buffer[0] == '[') {
                    bFound = true;
                    for (int i = 0; i < iLangLen; ++i) {
                        is.readFully(buffer);
                        if (buffer[0] != buffer2[i]) {
                            bFound = false;
                            // Setting i to iLangLen ends the comparison at the first mismatch.
                            i = iLangLen;
                        }
                    }
                    // The rest of the header up to ']' is skipped whether or not it matched, so
                    // the search resumes at a clean position.
                    while (buffer[0] != ']') {
                        is.readFully(buffer);
                    }
                }
            }
            String sCurrent = "";
            // These two reads consume the CR and LF that end the header line.
            is.readFully(buffer);
            is.readFully(buffer);
            // Read one text per line until the next section begins
            while (buffer[0] != '[') {
                is.readFully(buffer);
                // At a carriage return the following byte (line feed) and the first byte of the
                // next line are read, so that first byte is added by the check below.
                if (buffer[0] == '\r') {
                    is.readFully(buffer);
                    is.readFully(buffer);
                    this.sTrad[this.iNofTrads] = sCurrent;
                    sCurrent = "";
                    ++this.iNofTrads;
                }
                if (buffer[0] != '[') {
                    // Each byte becomes one char, so a character stored as several bytes comes out
                    // as several chars.
                    sCurrent = new StringBuffer().append(sCurrent).append((char)buffer[0]).toString();
                }
            }
            // True is returned only when the next '[' header is reached. If the file ends first,
            // the texts already stored stay in sTrad, but false is returned.
            return true;
        }
        catch (IOException e) {
            System.out.println("ERROR: chargement trad.txt");
            return false;
        }
        finally {
            try {
                is.close();
            }
            catch (IOException e) {
            }
        }
    }
    
    /**
     * Flag 0x8 aligns right and 0x2 centres horizontally; 0x20 aligns to the bottom and 0x1
     * centres vertically. The centre checks run later, so they win over edge alignment. The
     * offsets are then added to x and y.
     */
    public void print(final Graphics g, int x, int y, final int index, final int type) {
        int left = 0;
        int top = 0;
        // With an I2 entry, the draw call receives origin 0,0 and the raw flags, so x and y are
        // not applied on this path.
        if (this.I2[index] != null) {
            this.I2[index].draw(g, left, top, type);
            return;
        }
        if ((type & 0x8) != 0x0) {
            left = this.SCREENWIDTH - this.iTradSize[index];
        }
        if ((type & 0x20) != 0x0) {
            top = this.SCREENHEIGHT - this.iCharSizeY;
        }
        if ((type & 0x2) != 0x0) {
            // The shift binds after the subtraction: with width 176 and a text of 21, left =
            // (176-21)>>1 = 77.
            left = this.SCREENWIDTH - this.iTradSize[index] >> 1;
        }
        if ((type & 0x1) != 0x0) {
            top = this.SCREENHEIGHT - this.iCharSizeY >> 1;
        }
        this.print(g, left + x, top + y, index);
    }
    
    public void print(final Graphics g, final int x, final int y, final int index) {
        if (this.I2[index] != null) {
            this.I2[index].draw(g, x, y);
            return;
        }
        this.print(g, x, y, this.sTrad[index]);
    }
    
    void print(final Graphics g, int x, int y, final String sTemp) {
        final int iStringLength = sTemp.length();
        for (int iCharCount = 0; iCharCount < iStringLength; ++iCharCount) {
            int iChar = sTemp.charAt(iCharCount);
            boolean bIsSpace = false;
            if (iChar == ' ') {
                bIsSpace = true;
            }
            int iYAdd = 0;
            // Map the character to its cell index in the 13-column font sheet
            if (iChar >= 'a' && iChar <= 'z') {
                iChar -= 71;
            }
            else if (iChar == '#') {
                iChar = 62;
            }
            else if (iChar == '*') {
                iChar = 63;
            }
            else if (iChar == ':') {
                iChar = 64;
            }
            else if (iChar >= 'A' && iChar <= 'Z') {
                iChar -= 65;
            }
            else if (iChar >= '0' && iChar <= '9') {
                iChar += 4;
            }
            if (iYAdd > 0) {
                y += 2;
            }
            // The cell's column and row give the sheet offset. For example, '0' maps to 52, which
            // is column 0 and row 4, so sy = 4*iCharSizeY.
            final int sx = iChar % 13 * this.iCharSizeX;
            final int sy = iChar / 13 * this.iCharSizeY;
            if (!bIsSpace) {
                // The whole sheet is drawn shifted so that the wanted cell lands at (x,y), and the
                // clip hides the rest. The clip is left on the last cell, so callers must reset it
                // before other drawing.
                g.setClip(x, y, this.iCharSizeX, this.iCharSizeY);
                g.drawImage(this.imFont, x - sx, y - sy, 0);
                x += this.iCharSpacingX;
            }
            else {
                // Spaces only advance the pen by iSpaceSize, matching the width sum in the
                // constructor.
                x += this.iSpaceSize;
            }
            if (iYAdd > 0) {
                y -= 2;
            }
        }
    }
    
    public void printKeyboardChar(final Graphics g, final int x, final int y, final char c) {
        this.print(g, x, y, new StringBuffer().append("").append(c).toString());
    }
    
    public void printKeyboardName(final Graphics g, final int x, final int y) {
        this.print(g, x, y, this.sName);
    }
    
    public void printValue(final Graphics g, final int x, final int y, final int n, final int type) {
        int left = 0;
        int top = 0;
        int iTemp = n;
        // The width estimate is one glyph plus an advance per extra digit, which equals the
        // constructor's formula. For example, 345 with size 10 and advance 11 gives 10+11+11 = 32.
        // A value below 10, including any negative one, counts as one glyph.
        int iLength = this.iCharSizeX;
        while (iTemp > 9) {
            iTemp /= 10;
            iLength += this.iCharSpacingX;
        }
        if ((type & 0x8) != 0x0) {
            left = this.SCREENWIDTH - iLength;
        }
        if ((type & 0x20) != 0x0) {
            top = this.SCREENHEIGHT - this.iCharSizeY;
        }
        if ((type & 0x2) != 0x0) {
            left = this.SCREENWIDTH - iLength >> 1;
        }
        if ((type & 0x1) != 0x0) {
            top = this.SCREENHEIGHT - this.iCharSizeY >> 1;
        }
        this.cheatPrint(g, left + x, top + y, new StringBuffer().append("").append(n).toString());
    }
    
    /**
     * Draws at x,y as given, with no alignment.
     */
    public void printValue(final Graphics g, final int x, final int y, final int n) {
        this.print(g, x, y, new StringBuffer().append("").append(n).toString());
    }
}
