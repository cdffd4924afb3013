/*
 * Persists a picture book row with its author, cover image, cover size and cover audio, and links
 * pages through the Page table's Book column. countPages turns the stored page rows into a count
 * of sides. The static migration helpers move a book's files out of any path containing "cache"
 * into a private folder for that book. migrateAllBooksCacheToTemp walks every book; each book
 * moves its cover files and then asks each page to move its own. Book and Page share the same
 * helpers, so they agree on where a moved file ends up.
 */
package com.mimevia.tools.mypicturebooks.models;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.mimevia.tools.mypicturebooks.MyApplication;
import com.mimevia.tools.mypicturebooks.utils.MigrateUtil;

import java.io.File;
import java.util.List;

@Table(name = "Book")
public class Book extends Model {

    @Column(name = "Name")
    public String name;

    @Column(name = "Description")
    public String description;

    @Column(name = "Author")
    public Author author;

    @Column(name = "coverAudioURI")
    public String coverAudioURI;

    @Column(name = "CoverURIString")
    public String coverURIString;

    @Column(name = "CoverWidth")
    public int coverWidth;

    @Column(name = "CoverHeight")
    public int coverHeight;

    public Book(){
        super();
    }

    public String getCoverURIString() {
        return coverURIString;
    }

    public void setCoverURIString(String coverURIString) {
        this.coverURIString = coverURIString;
    }

    public String getCoverAudioURI() {
        return coverAudioURI;
    }

    public void setCoverAudioURI(String coverAudioURI) {
        this.coverAudioURI = coverAudioURI;
    }

    public Book(String newName, String newDescription, Author newAuthor){
        super();

        name = newName;
        description = newDescription;
        author = newAuthor;
        // Only the audio path gets "" here, so coverURIString stays null with this constructor;
        // the migration treats that null as a missing file.
        coverAudioURI = "";
    }

    public Book(String newName, String newDescription, Author newAuthor, String newCoverURIString, int newCoverWidth, int newCoverHeight){
        super();

        name = newName;
        description = newDescription;
        author = newAuthor;
        coverURIString = newCoverURIString;
        coverWidth = newCoverWidth;
        coverHeight = newCoverHeight;
        coverAudioURI = "";
    }

    public static List<Book> getAll() {
        return new Select().from(Book.class).orderBy("Name ASC").execute();
    }

    public List<Page> pages() {
        return getMany(Page.class, "Book");
    }

    /**
     * Each page row holds two sides, so the count is twice the rows, minus one when the last row
     * in the list has a null or empty right image. For example, three rows whose last right side
     * is "" give 3*2-1 = 5, and no rows give 0.
     */
    public int countPages() {
        List<Page> pages = getMany(Page.class, "Book");
        Page last = null;

        if (pages.size() > 0) {
            last = pages.get(pages.size()-1);
        }

        int pageAmount = 0;
        if (pages.size() > 0) {

            if (last.getRightURIString() != null) {
                if (last.getRightURIString().equals("")) {
                    pageAmount = pages.size() * 2 - 1;
                } else {
                    pageAmount = pages.size() * 2;
                }
            } else {
                pageAmount = pages.size() * 2 - 1;
            }
        }

        return pageAmount;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Author getAuthor() {
        return author;
    }


    /**
     * Stops at the first book that fails, leaving the books already handled migrated; books come
     * in name order from getAll.
     */
    public static boolean migrateAllBooksCacheToTemp(){

        for (Book book : Book.getAll()) {
            if (!book.migrateBookCacheToTemp()) {
                return false;
            }
        }

        return true;
    }

    /**
     * The steps run in order: cover audio, then cover image, then pages. Saving after each field
     * keeps the paths of files already moved if a later step returns false. A missing file, or a
     * null path, has its path cleared to "". Only a file moved out of a cache gets a new path.
     */
    private boolean migrateBookCacheToTemp(){

        boolean fileAudioExists = coverAudioURI != null && new File(coverAudioURI).exists() && new File(coverAudioURI).isFile();
        if (fileAudioExists){

            if (!migrate(this, coverAudioURI)){
                return false;
            } else if (isInCache(coverAudioURI)) {
                // The new path is built from the old one before it is replaced, and it matches the
                // destination the copy used because both come from getDestinationFromPath.
                coverAudioURI = getDestinationFromPath(this, coverAudioURI).getAbsolutePath();
            }

        } else {
            coverAudioURI = "";
        }
        save();

        boolean fileExists = coverURIString != null && new File(coverURIString).exists() && new File(coverURIString).isFile();
        if (fileExists) {

            if (!migrate(this, coverURIString)){
                return false;
            } else if (isInCache(coverURIString)) {
                coverURIString = getDestinationFromPath(this, coverURIString).getAbsolutePath();
            }

        } else {
            coverURIString = "";
        }
        save();

        List<Page> pageList = pages();
        for (Page page : pageList){

            if (!page.migrate()){
                return false;
            }

        }

        return true;
    }

    // Only files stored in a cache location are moved to the book folder
    static boolean migrate(Book book, String filePath){

        boolean isInCache = isInCache(filePath);

        if (isInCache) {
            return migrateFileWithPath(book, filePath);
        } else {
            return true;
        }

    }

    static boolean migrateFileWithPath(Book book, String filePath){
        File source = new File(filePath);
        File destination = getDestinationFromPath(book, filePath);

        return migrateFile(source, destination);
    }

    /**
     * Deletes the source only after a successful copy; a failed delete still returns false even
     * though the copy is in place.
     */
    static boolean migrateFile(File source, File destination){
        boolean copied = MigrateUtil.Companion.copyFile(source , destination);

        if (copied) {
            return source.delete();
        } else {
            return false;
        }
    }

    /**
     * Keeps only the file name, so two files of one book with the same name map to the same
     * destination. The folder name comes from the book's id, and Context.getDir returns that
     * private app directory, creating it if needed.
     */
    static File getDestinationFromPath(Book book, String filePath) {
        String bookCacheFolder = MyApplication.getBookFolder(book.getId());
        File parent = MyApplication.getContext().getDir(bookCacheFolder, Context.MODE_PRIVATE);

        String fileName = new File(filePath).getName();
        File destination = new File(parent, fileName);
        return destination;
    }

    /**
     * Case-insensitive substring test anywhere in the path, so "/data/x/cache/a.jpg" and a file
     * named "MyCache.png" both count as cached.
     */
    static boolean isInCache(String filePathString) {
        return filePathString.toLowerCase().contains("cache");
    }
}
