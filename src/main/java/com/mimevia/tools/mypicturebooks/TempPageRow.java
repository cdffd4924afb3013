/*
 * Holds the editable state of one spread of a book. For each side it keeps a picture path with its
 * width and height, an audio path, a text, a layout name, a bookmark flag and an edit flag, plus
 * the row's position. All members are plain getters and setters except getHasContent, which looks
 * at the disk through isEmptyLeft and isEmptyRight on each call instead of reading a stored flag.
 * A row starts from the field defaults and is then filled by the long constructor, by the setters
 * or by JSON loading through the no-argument constructor.
 */
package com.mimevia.tools.mypicturebooks;

import java.io.File;

public class TempPageRow  {
    /**
     * Picture paths go straight into new File, so a null set through a setter or the long
     * constructor makes isEmptyLeft or isEmptyRight throw a NullPointerException.
     */
    private String uriStringRight = "";
    private String uriStringLeft = "";
    private String rightPageAudioUri = "";
    private String leftPageAudioUri = "";
    private String pageTextLeft = "";
    private String pageTextRight = "";



    /**
     * Sizes start at 200 until real values are set or loaded.
     */
    private int widthRight = 200;
    private int heightRight= 200;

    private int widthLeft = 200;
    private int heightLeft = 200;

    /**
     * Only the long constructor and setVisibleRight change this flag, and nothing in this class
     * reads it except its getter.
     */
    private boolean isVisibleRight = false;
    /**
     * A side counts as empty when its path names no existing file, whatever its stored width and
     * height say.
     */
    private boolean isEmptyRight() {
        return (!new File(uriStringRight).exists());
    }

    private boolean isEmptyLeft() {
        return (!new File(uriStringLeft).exists());
    }

    /**
     * True when at least one side's path names a file that exists on disk. The disk is checked
     * again on every read, so deleting an image file changes the result.
     */
    public boolean getHasContent() {
        // For example, a left path naming an existing picture and a right path naming a deleted
        // one give true, while both missing give false.
        return (!isEmptyLeft() || !isEmptyRight());
    }

    /**
     * No constructor takes the edit flags, so every row starts with both false until a setter
     * changes them.
     */
    private boolean isEditLeft = false;
    private boolean isEditRight = false;
    private String leftLayout = "inDown";
    private String rightLayout = "inDown";

    private int position=0;
    private boolean leftBookmark=false;
    private boolean rightBookmark=false;

    /**
     * Only the position is set; every other field keeps its default.
     */
    public TempPageRow(int position)   {
        this.position=position;
    }

    /**
     * Right comes before left for the picture paths, sizes and audio paths, but left comes first
     * for the texts, bookmarks and layouts. A caller that mixes these up swaps the sides without
     * any error.
     */
    public TempPageRow(int position, String uriStringRight, String uriStringLeft, int widthRight, int heightRight, int widthLeft, int heightLeft,
                boolean isVisibleRight, String rightPageAudioUri, String leftPageAudioUri, String pageTextLeft, String pageTextRight,
                boolean leftBookmark, boolean rightBookmark, String leftLayout, String rightLayout)   {
        this.position=position;
        this.uriStringRight = uriStringRight;
        this.widthRight = widthRight;
        this.heightRight = heightRight;
        this.uriStringLeft = uriStringLeft;
        this.widthLeft = widthLeft;
        this.heightLeft = heightLeft;
        this.isVisibleRight = isVisibleRight;
        this.pageTextLeft = pageTextLeft;
        this.pageTextRight = pageTextRight;
        this.leftPageAudioUri = leftPageAudioUri;
        this.rightPageAudioUri = rightPageAudioUri;
        this.leftBookmark = leftBookmark;
        this.rightBookmark = rightBookmark;
        this.leftLayout = leftLayout;
        this.rightLayout = rightLayout;
    }

    /**
     * Gson builds each row through this no-argument constructor when pages are loaded, so any
     * field missing from the stored JSON keeps the default above.
     */
    public TempPageRow(){

    }

    public String getUriStringRight() { return uriStringRight; }
    public void setUriStringRight(String uriStringRight) { this.uriStringRight = uriStringRight; }
    public String getUriStringLeft() { return uriStringLeft; }
    public void setUriStringLeft(String uriStringLeft) { this.uriStringLeft = uriStringLeft; }
    public String getRightPageAudioUri() { return rightPageAudioUri; }
    public void setRightPageAudioUri(String rightPageAudioUri) { this.rightPageAudioUri = rightPageAudioUri; }
    public String getLeftPageAudioUri() { return leftPageAudioUri; }
    public void setLeftPageAudioUri(String leftPageAudioUri) { this.leftPageAudioUri = leftPageAudioUri; }
    public String getPageTextLeft() { return pageTextLeft; }
    public void setPageTextLeft(String pageTextLeft) { this.pageTextLeft = pageTextLeft; }
    public String getPageTextRight() { return pageTextRight; }
    public void setPageTextRight(String pageTextRight) { this.pageTextRight = pageTextRight; }
    public int getWidthRight() { return widthRight; }
    public void setWidthRight(int widthRight) { this.widthRight = widthRight; }
    public int getHeightRight() { return heightRight; }
    public void setHeightRight(int heightRight) { this.heightRight = heightRight; }
    public int getWidthLeft() { return widthLeft; }
    public void setWidthLeft(int widthLeft) { this.widthLeft = widthLeft; }
    public int getHeightLeft() { return heightLeft; }
    public void setHeightLeft(int heightLeft) { this.heightLeft = heightLeft; }
    public boolean isVisibleRight() { return isVisibleRight; }
    public void setVisibleRight(boolean visibleRight) { this.isVisibleRight = visibleRight; }
    public boolean isEditLeft() { return isEditLeft; }
    public void setEditLeft(boolean editLeft) { this.isEditLeft = editLeft; }
    public boolean isEditRight() { return isEditRight; }
    public void setEditRight(boolean editRight) { this.isEditRight = editRight; }
    public String getLeftLayout() { return leftLayout; }
    public void setLeftLayout(String leftLayout) { this.leftLayout = leftLayout; }
    public String getRightLayout() { return rightLayout; }
    public void setRightLayout(String rightLayout) { this.rightLayout = rightLayout; }
    /**
     * Position is stored as given and is never checked against other rows here.
     */
    public int getPosition() { return position; }
    public void setPosition(int position) { this.position = position; }
    public boolean getLeftBookmark() { return leftBookmark; }
    public void setLeftBookmark(boolean leftBookmark) { this.leftBookmark = leftBookmark; }
    public boolean getRightBookmark() { return rightBookmark; }
    public void setRightBookmark(boolean rightBookmark) { this.rightBookmark = rightBookmark; }
}
