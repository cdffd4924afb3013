/*
 * Persists one spread of a picture book: a left and a right side, each with an image path, size,
 * text, audio path, bookmark flag and layout name. The spread is tied to its book through the Book
 * column that Book.pages and countPages query. Three constructors fill different defaults, update
 * overwrites every field in place, and deletePagesForBook removes all rows of one book id. migrate
 * moves this page's files with the static helpers on Book, so a page's files land in the same
 * folder as its book's cover.
 */
package com.mimevia.tools.mypicturebooks.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.File;
import java.util.List;

@Table(name = "Page")
public class Page extends Model {

    @Column(name = "Position")
    public int Position;

    @Column(name = "LeftURIString")
    public String LeftURIString;

    @Column(name = "RightURIString")
    public String RightURIString;

    @Column(name = "LeftWidth")
    public int LeftWidth;

    @Column(name = "RightWidth")
    public int RightWidth;

    @Column(name = "RightHeight")
    public int RightHeight;

    @Column(name = "LeftHeight")
    public int LeftHeight;

    @Column(name = "LeftText")
    public String LeftText;

    @Column(name = "RightText")
    public String RightText;

    /**
     * Stored as the book's id in the Book column; Book.pages, countPages and deletePagesForBook
     * all select pages by it.
     */
    @Column(name = "Book")
    public Book book;

    /**
     * The constructors only set the bookmarks to false; update is the only method here that can
     * set a bookmark to true.
     */
    @Column(name = "leftBookmark")
    public boolean leftBookmark;

    @Column(name = "rightBookmark")
    public boolean rightBookmark;

    /**
     * Layout names are stored as plain strings; the constructors here default them to "inDown"
     * unless the caller passes one.
     */
    @Column(name = "rightLayout")
    public String rightLayout;

    @Column(name = "leftLayout")
    public String leftLayout;

    @Column(name = "leftPageAudioUri")
    public String leftPageAudioUri;

    @Column(name = "rightPageAudioUri")
    public String rightPageAudioUri;

    public String getLeftPageAudioUri() {
        return leftPageAudioUri;
    }

    public void setLeftPageAudioUri(String leftPageAudioUri) {
        this.leftPageAudioUri = leftPageAudioUri;
    }

    public String getRightPageAudioUri() {
        return rightPageAudioUri;
    }

    public void setRightPageAudioUri(String rightPageAudioUri) {
        this.rightPageAudioUri = rightPageAudioUri;
    }

    public Page() {
        super();
    }

    public int getPosition() {
        return Position;
    }

    public String getLeftURIString() {
        return LeftURIString;
    }

    public void setLeftURIString(String leftURIString) {
        LeftURIString = leftURIString;
    }

    public String getRightURIString() {
        return RightURIString;
    }

    public void setRightURIString(String rightURIString) {
        RightURIString = rightURIString;
    }

    public int getLeftWidth() {
        return LeftWidth;
    }

    public int getRightWidth() {
        return RightWidth;
    }

    public int getLeftHeight() {
        return LeftHeight;
    }

    public int getRightHeight() {
        return RightHeight;
    }

    /**
     * Returns "" when the text is null, which the fourteen-argument constructor or update can
     * store.
     */
    public String getLeftText() {
        return LeftText != null ? LeftText : "";
    }

    public String getRightText() {
        return RightText != null ? RightText : "";
    }

    /**
     * Takes every field from the caller, including nulls, and always starts both bookmarks as
     * false.
     */
    public Page(Book book, int newPosition, String newLeftUri, String newRightUri, int newLeftWidth,
                int newRightWidth, int newLeftHeight, int newRightHeight, String leftPageAudioUri,
                String rightPageAudioUri, String leftText, String rightText, String leftLayout, String rightLayout) {
        super();

        Position = newPosition;
        LeftURIString = newLeftUri;
        RightURIString = newRightUri;
        LeftWidth = newLeftWidth;
        RightWidth = newRightWidth;
        LeftHeight = newLeftHeight;
        RightHeight = newRightHeight;
        LeftText = leftText;
        RightText = rightText;
        leftBookmark = false;
        rightBookmark = false;
        this.book = book;

        this.leftPageAudioUri = leftPageAudioUri;
        this.rightPageAudioUri = rightPageAudioUri;

        this.rightLayout = rightLayout;
        this.leftLayout = leftLayout;
    }

    /**
     * Sets the texts and audio paths to "" and both layouts to "inDown", so only the image paths
     * can be null after this constructor.
     */
    public Page(Book book, int newPosition, String newLeftUri, String newRightUri, int newLeftWidth,
                int newRightWidth, int newLeftHeight, int newRightHeight) {
        super();

        Position = newPosition;
        LeftURIString = newLeftUri;
        RightURIString = newRightUri;
        LeftWidth = newLeftWidth;
        RightWidth = newRightWidth;
        LeftHeight = newLeftHeight;
        RightHeight = newRightHeight;
        this.book = book;

        LeftText = "";
        RightText = "";
        leftPageAudioUri = "";
        rightPageAudioUri = "";
        leftBookmark = false;
        rightBookmark = false;

        rightLayout = "inDown";
        leftLayout = "inDown";
    }

    /**
     * Overwrites every column, including the bookmarks, but does not save; the caller must call
     * save() for the change to persist.
     */
    public void update(Book book, int newPosition, String newLeftUri, String newRightUri,
                       int newLeftWidth, int newRightWidth, int newLeftHeight, int newRightHeight,
                       String leftPageAudioUri,
                       String rightPageAudioUri,
                       String leftText,
                       String rightText,
                       boolean leftBookmark,
                       boolean rightBookmark,
                       String leftLayout,
                       String rightLayout) {
        Position = newPosition;
        LeftURIString = newLeftUri;
        RightURIString = newRightUri;
        LeftWidth = newLeftWidth;
        RightWidth = newRightWidth;
        LeftHeight = newLeftHeight;
        RightHeight = newRightHeight;
        this.book = book;
        this.leftPageAudioUri = leftPageAudioUri;
        this.rightPageAudioUri = rightPageAudioUri;
        this.LeftText = leftText;
        this.RightText = rightText;
        this.rightBookmark = rightBookmark;
        this.leftBookmark = leftBookmark;
        this.leftLayout = leftLayout;
        this.rightLayout = rightLayout;
    }

    /**
     * Gives an empty page with both images "", each size 100 and position 0. The audio paths stay
     * null, which migrate treats as missing.
     */
    public Page(Book book){
        super();

        Position = 0;
        LeftURIString = "";
        RightURIString = "";
        LeftWidth = 100;
        RightWidth = 100;
        LeftHeight = 100;
        RightHeight = 100;
        LeftText = "";
        RightText = "";
        this.book = book;
        leftBookmark = false;
        rightBookmark = false;

        rightLayout = "inDown";
        leftLayout = "inDown";
    }

    /**
     * Matches on the stored book id in the Book column and deletes each row one by one.
     */
    public static void deletePagesForBook(long bookId) {
        List<Page> pagesList = new Select().from(Page.class).where("Book = ?", bookId).execute();

        for (Page page : pagesList) {
            page.delete();
        }
    }

    /**
     * Moves the two audio files, then the two images, into the book's folder, saving after each so
     * a later failure keeps the paths already moved. Returns false as soon as one move fails.
     * Missing files, and null paths as Page(Book) leaves the audio paths, get their path cleared to
     * "". Only a file moved out of a cache gets a new path.
     */
    boolean migrate() {

        // The null check comes first because new File(null) throws; isFile also rejects a
        // directory at the path.
        boolean fileExists = leftPageAudioUri != null && new File(leftPageAudioUri).exists() && new File(leftPageAudioUri).isFile();
        if (fileExists){

            if (!Book.migrate(book, leftPageAudioUri)){
                return false;
            } else if (Book.isInCache(leftPageAudioUri)) {
                // The destination is computed from the old path before the setter replaces it,
                // matching where Book.migrate just copied the file.
                setLeftPageAudioUri(Book.getDestinationFromPath(book, leftPageAudioUri).getAbsolutePath());
            }

        } else {
            leftPageAudioUri = "";
        }
        save();

        // Same steps as the left audio; the left side is already saved, so a failure here keeps
        // its new path.
        fileExists = rightPageAudioUri != null && new File(rightPageAudioUri).exists() && new File(rightPageAudioUri).isFile();
        if (fileExists){

            if (!Book.migrate(book, rightPageAudioUri)){
                return false;
            } else if (Book.isInCache(rightPageAudioUri)) {
                setRightPageAudioUri(Book.getDestinationFromPath(book, rightPageAudioUri).getAbsolutePath());
            }

        } else {
            rightPageAudioUri = "";
        }
        save();

        // The image paths are read through their getters; a path of "" names no existing file, so
        // it is set to "" again.
        fileExists = new File(getLeftURIString()).exists() && new File(getLeftURIString()).isFile();
        if (fileExists){

            if (!Book.migrate(book, getLeftURIString())){
                return false;
            } else if (Book.isInCache(getLeftURIString())) {
                setLeftURIString(Book.getDestinationFromPath(book, getLeftURIString()).getAbsolutePath());
            }

        } else {
            setLeftURIString("");
        }
        // Saving here keeps the left image's new path even if the right image's move below fails.
        save();

        fileExists = new File(getRightURIString()).exists() && new File(getRightURIString()).isFile();
        if (fileExists){

            if (!Book.migrate(book, getRightURIString())){
                return false;
            } else if (Book.isInCache(getRightURIString())) {
                setRightURIString(Book.getDestinationFromPath(book, getRightURIString()).getAbsolutePath());
            }

        } else {
            setRightURIString("");
        }
        save();

        // Ends with one more Book.migrate on the right image's current path; a path cleared to ""
        // is not in a cache, so that case returns true without moving anything.
        return Book.migrate(book, getRightURIString());
    }

}
