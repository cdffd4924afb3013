/*
 * Sets up the ActiveAndroid database with five model classes when the application is created, and
 * makes sure an AppStatus row and two extra Page text columns exist. Static helpers build a
 * bundled promo book from assets, delete a book's rows and its private folder, and turn a page id
 * into a folder name. A single shared MediaPlayer plays or toggles sounds. Other static fields
 * hold the current book, its position and two flags that activities read and write between
 * screens. These statics live only in memory, so they reset when the process ends.
 */
package com.mimevia.tools.mypicturebooks;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.activeandroid.Model;
import com.mimevia.tools.mypicturebooks.models.AppStatus;
import com.mimevia.tools.mypicturebooks.models.Author;
import com.mimevia.tools.mypicturebooks.models.Book;
import com.mimevia.tools.mypicturebooks.models.MpbPurchase;
import com.mimevia.tools.mypicturebooks.models.Page;
import com.mimevia.tools.mypicturebooks.utils.DBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Application class that sets up the database and gives static access to the application Context
 * and some state shared between activities.
 */

public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * The framework constructs the application before any activity, so getInstance and getContext
     * return null only before this constructor has run.
     */
    public MyApplication() {
        instance = this;
    }

    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate so the application context is ready before ActiveAndroid uses
        // it.
        initializeDB();
    }

    /**
     * The model classes must be registered before ActiveAndroid.initialize, and Model.load only
     * works after it, so this order cannot change.
     */
    protected void initializeDB() {
        Configuration.Builder configurationBuilder = new Configuration.Builder(this);
        configurationBuilder.addModelClasses(Author.class);
        configurationBuilder.addModelClasses(Book.class);
        configurationBuilder.addModelClasses(Page.class);
        configurationBuilder.addModelClasses(MpbPurchase.class);
        configurationBuilder.addModelClasses(AppStatus.class);
        ActiveAndroid.initialize(configurationBuilder.create());


        AppStatus status = Model.load(AppStatus.class, 1); // the app status is expected to be the row with id 1
        // When row 1 is missing, a new status is saved; later starts look the status up again only
        // by id 1.
        if (status == null){
            // create a new status with a random id and a random file name prefix
            String randomID = UUID.randomUUID().toString().substring(0, 13);
            // The first 13 characters of a UUID string are 8 hex digits, a hyphen and 4 hex
            // digits; here the first 8 hex digits become the user part, so the prefix is "f_" plus
            // 8 characters, 10 in all.
            String fileNameUserPart =
                    UUID.randomUUID().toString().substring(0, 8);
            String fileNamePrefix =  "f_" + fileNameUserPart;
            status = new AppStatus(randomID, fileNamePrefix);
            status.save();
        }

        // These checks run on every start, after the database is initialized, for the column names
        // leftLayout and rightLayout.
        DBHelper.createTextColumnForPageIfNeed("leftLayout");
        DBHelper.createTextColumnForPageIfNeed("rightLayout");
    }

    // This is a MyApplication method to give back a context, which is not necessary an "Activity" Context....
    public static Context getContext() {
        return instance;
    }

    /**
     * Only builds the name, for example id 7 gives "book_7"; a null id gives "book_null", since
     * string concatenation prints null that way.
     */
    public static String getBookFolder (Long bookID){
        // The existence is not certain and this method is only supposed to create the Folder path
        return "book_" +bookID;
    }

    /**
     * Page rows go first, then the book row, then the files; the folder is removed even when no
     * rows matched.
     */
    public static void deleteBookDataAndFiles(Context context, long bookId) {
        // 1. Pages delete
        Page.deletePagesForBook(bookId);
        // 2. Book delete
        Book.delete(Book.class, bookId);
        // 3. File(s) delete
        String bookFolderPath = getBookFolder(bookId);
        // Context.getDir prefixes the name with "app_" inside the data directory, so for id 7 this
        // rebuilds dataDir/app_book_7/, the folder createPromoBook fills.
        String SubPath = "app_" + bookFolderPath;
        File folder = new File(context.getApplicationInfo().dataDir
                + File.separator + SubPath + File.separator );
        // The boolean result is ignored, so a missing folder is silently accepted.
        RemoveFolderWithFiles(folder);
    }

    /**
     * Builds the promo book from bundled assets; it creates and saves new rows and files on each
     * call, so calling it twice makes two promo books.
     */
    public static void createPromoBook() {
        Log.v("MyApplication", "createPromoBook() called")  ;
        // builds the promo book in code from the bundled assets
        Author author = new Author("","");
        // The author is saved first so the book can reference a stored author row.
        author.save();
        Book promoBook = new Book("", "", author);
        Log.v("MyApplication", "createPromoBook() - Book, author saved")  ;
        promoBook.name = MyApplication.getContext().getString(R.string.promoBookTitle);
        promoBook.description = MyApplication.getContext().getString(R.string.promoBookDescription);
        promoBook.author.name = MyApplication.getContext().getString(R.string.promoBookAuthor);
        promoBook.author.save();
        // The book must be saved before getId is read below, so the folder name uses the id the
        // database assigned.
        promoBook.save(); // created without pages!
        // Create the cover of the book
        String coverName;
        File coverPath;
        File coverDir;
        // the folder and files that we are going to create:
        String dest_folder = getBookFolder(promoBook.getId());
        // getDir creates the private folder if it is missing, so the copies below have a directory
        // to write into.
        coverDir = MyApplication.getContext().getDir(dest_folder, Context.MODE_PRIVATE);

        // The current time in milliseconds makes the cover name differ between calls.
        coverName = "cover_" + System.currentTimeMillis() + ".jpg";
        coverPath = new File(coverDir.getPath() + File.separator + coverName);


        // create also the files for the page images...

        File p1lPath = new File(coverDir.getPath() + File.separator + "p1l.jpg");
        File p1rPath = new File(coverDir.getPath() + File.separator + "p1r.jpg");
        File p2lPath = new File(coverDir.getPath() + File.separator + "p2l.jpg");
        File p2rPath = new File(coverDir.getPath() + File.separator + "p2r.jpg");
        File p3lPath = new File(coverDir.getPath() + File.separator + "p3l.jpg");
        File p3rPath = new File(coverDir.getPath() + File.separator + "p3r.jpg");
        File p4lPath = new File(coverDir.getPath() + File.separator + "p4l.jpg");
        File p4rPath = new File(coverDir.getPath() + File.separator + "p4r.jpg");
        File p5lPath = new File(coverDir.getPath() + File.separator + "p5l.jpg");
        File p5rPath = new File(coverDir.getPath() + File.separator + "p5r.jpg");
        File p6lPath = new File(coverDir.getPath() + File.separator + "p6l.jpg");
        File p6rPath = new File(coverDir.getPath() + File.separator + "p6r.jpg");
        File p7lPath = new File(coverDir.getPath() + File.separator + "p7l.jpg");
        File p7rPath = new File(coverDir.getPath() + File.separator + "p7r.jpg");
        File p8lPath = new File(coverDir.getPath() + File.separator + "p8l.jpg");
        File p8rPath = new File(coverDir.getPath() + File.separator + "p8r.jpg");
        File p9lPath = new File(coverDir.getPath() + File.separator + "p9l.jpg");
        File p9rPath = new File(coverDir.getPath() + File.separator + "p9r.jpg");
        File p10lPath = new File(coverDir.getPath() + File.separator + "p10l.jpg");
        File p10rPath = new File(coverDir.getPath() + File.separator + "p10r.jpg");
        File p11lPath = new File(coverDir.getPath() + File.separator + "p11l.jpg");
        File p11rPath = new File(coverDir.getPath() + File.separator + "p11r.jpg");
        File p12lPath = new File(coverDir.getPath() + File.separator + "p12l.jpg");
        File p12rPath = new File(coverDir.getPath() + File.separator + "p12r.jpg");
        File p13lPath = new File(coverDir.getPath() + File.separator + "p13l.jpg");


        // copy the assets into the book folder so the images are actually created
        copyAsset("promobook_cover.jpg", coverPath);
        copyAsset("promobook_1l.jpg", p1lPath);
        copyAsset("promobook_1r.jpg", p1rPath);
        copyAsset("promobook_2l.jpg", p2lPath);
        copyAsset("promobook_2r.jpg", p2rPath);
        copyAsset("promobook_3l.jpg", p3lPath);
        copyAsset("promobook_3r.jpg", p3rPath);
        copyAsset("promobook_4l.jpg", p4lPath);
        copyAsset("promobook_4r.jpg", p4rPath);
        copyAsset("promobook_5l.jpg", p5lPath);
        copyAsset("promobook_5r.jpg", p5rPath);
        copyAsset("promobook_6l.jpg", p6lPath);
        copyAsset("promobook_6r.jpg", p6rPath);
        copyAsset("promobook_7l.jpg", p7lPath);
        copyAsset("promobook_7r.jpg", p7rPath);
        copyAsset("promobook_8l.jpg", p8lPath);
        copyAsset("promobook_8r.jpg", p8rPath);
        copyAsset("promobook_9l.jpg", p9lPath);
        copyAsset("promobook_9r.jpg", p9rPath);
        copyAsset("promobook_10l.jpg", p10lPath);
        copyAsset("promobook_10r.jpg", p10rPath);
        copyAsset("promobook_11l.jpg", p11lPath);
        copyAsset("promobook_11r.jpg", p11rPath);
        copyAsset("promobook_12l.jpg", p12lPath);
        copyAsset("promobook_12r.jpg", p12rPath);
        copyAsset("promobook_13l.jpg", p13lPath);

        // The cover size is set to 960 by 960 directly; it is not read from the copied image.
        promoBook.coverURIString = coverPath.getAbsolutePath();
        promoBook.coverHeight = 960;
        promoBook.coverWidth = 960;
        promoBook.save();

        // add 13 pages to the promo book
        Page p1 = new Page(promoBook, 0, p1lPath.getAbsolutePath(), p1rPath.getAbsolutePath(),
                960, 960, 960, 960);
        Page p2 = new Page(promoBook, 1, p2lPath.getAbsolutePath(), p2rPath.getAbsolutePath(),
                960, 960, 960, 960);
        Page p3 = new Page(promoBook, 2, p3lPath.getAbsolutePath(), p3rPath.getAbsolutePath(),
                960, 960, 960, 960);
        Page p4 = new Page(promoBook, 3, p4lPath.getAbsolutePath(), p4rPath.getAbsolutePath(),
                960, 960, 960, 960);
        Page p5 = new Page(promoBook, 4, p5lPath.getAbsolutePath(), p5rPath.getAbsolutePath(),
                960, 960, 960, 960);
        Page p6 = new Page(promoBook, 5, p6lPath.getAbsolutePath(), p6rPath.getAbsolutePath(),
                960, 960, 960, 960);
        Page p7 = new Page(promoBook, 6, p7lPath.getAbsolutePath(), p7rPath.getAbsolutePath(),
                960, 960, 960, 960);
        Page p8 = new Page(promoBook, 7, p8lPath.getAbsolutePath(), p8rPath.getAbsolutePath(),
                960, 960, 960, 960);
        Page p9 = new Page(promoBook, 8, p9lPath.getAbsolutePath(), p9rPath.getAbsolutePath(),
                960, 960, 960, 960);
        Page p10 = new Page(promoBook, 9, p10lPath.getAbsolutePath(), p10rPath.getAbsolutePath(),
                960, 960, 960, 960);
        Page p11 = new Page(promoBook, 10, p11lPath.getAbsolutePath(), p11rPath.getAbsolutePath(),
                960, 960, 960, 960);
        Page p12 = new Page(promoBook, 11, p12lPath.getAbsolutePath(), p12rPath.getAbsolutePath(),
                960, 960, 960, 960);
        // The last page has only a left image, so its right path is an empty string.
        Page p13 = new Page(promoBook, 12, p13lPath.getAbsolutePath(),
                "", 960, 960, 960, 960);
        p1.save();
        p2.save();
        p3.save();
        p4.save();
        p5.save();
        p6.save();
        p7.save();
        p8.save();
        p9.save();
        p10.save();
        p11.save();
        p12.save();
        p13.save(); // the last page
        Log.v("MyApplication", "createPromoBook() - after page saved")  ;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. FileOutputStream creates or overwrites the
     * destination. An IOException is printed and not rethrown, so callers continue.
     */
    private static void copyAsset(String assetFileName, File destinationFile) {
        try {
            InputStream assetStream = MyApplication.getContext().getAssets().open(assetFileName);
            OutputStream destinationStream = new FileOutputStream(destinationFile);

            byte[] buffer = new byte[1024];
            int read = assetStream.read(buffer);
            while (read != -1) {
                destinationStream.write(buffer, 0, read);
                read = assetStream.read(buffer);
            }

            destinationStream.close();
            assetStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }



    /**
     * Deletes depth first. A missing path returns false, a plain file is deleted and returns
     * false, and a directory returns true after its contents and then itself are deleted; a failed
     * delete still returns true.
     */
    public static boolean RemoveFolderWithFiles(File folder) {
        // like a recursive delete function
        Log.v("MyApplication","started RemoveFolderWithFiles");
        if (!folder.exists()) {
            Log.v("MyApplication", "!folder.exists() ");
            return false;
        }
        if (!folder.isDirectory()) {
            folder.delete();
            Log.v("MyApplication", "!folder.isDirectory()");
            return false;
        } else {
            // list returns null on an I/O error, which skips the children; File.delete then fails
            // on the non-empty directory.
            String[] content = folder.list();
            if (content != null)
                for (String aContent : content) {
                    // Children are removed first because File.delete cannot remove a directory
                    // that still has entries.
                    RemoveFolderWithFiles(new File(folder.getAbsolutePath() + "/" + aContent));
                }
        }
        Log.v("MyApplication","before the delete, folder.getPath: " + folder.getPath());
        folder.delete();
        return true;
    }

    /**
     * Shared static state read and written through the getters and setters below.
     */
    private static boolean justReturnedSinglePage;
    private static boolean isCover;
    private static MediaPlayer mediaPlayer;
    private static String lastURI;

    /**
     * A null path does nothing and leaves lastURI unchanged. Example: asking for A starts A,
     * asking for A again pauses it, a third time resumes it, and asking for B releases A and
     * starts B. After A finishes, isPlaying is false, so asking for A again calls start, which
     * plays it from the beginning.
     */
    public static void playSound(String M4AURI){
        // convenience method: plays a new sound, or toggles play/pause when the same sound is asked again
        if (M4AURI != null){
            boolean started = false;

            // When the player is null, for example after a missing file or a failed create, asking
            // for the same path again does nothing.
            if (M4AURI.equals(lastURI)) {
                if (mediaPlayer != null){
                    // just play or pause it
                    if (mediaPlayer.isPlaying()) started = true;
                    if (started){
                        mediaPlayer.pause();
                    } else {
                        mediaPlayer.start();
                    }
                }
            } else {
                File audioURI = new File(M4AURI);
                // The old player is stopped and released before the new file is checked, so
                // asking for a missing file still stops what was playing.
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                if (audioURI.exists()) {
                    mediaPlayer = MediaPlayer.create(MyApplication.getContext(), Uri.parse(audioURI.getAbsolutePath()));
                    // create returns null when the file can't be played
                    if (mediaPlayer != null) mediaPlayer.start();
                }
            }
            // lastURI is set even when no player was created, so a repeated request for a missing
            // file stays a no-op.
            lastURI = M4AURI;
        }
    }

    /**
     * The authority must match a FileProvider declared for the app; getUriForFile throws
     * IllegalArgumentException when the file lies outside the paths that provider shares.
     */
    public static Uri getUriViaFileProvider(Context context, File fileAsked) {
        String BaseName = "com.mimevia.tools.mypicturebooks.fileprovider";
        return FileProvider.getUriForFile(context, BaseName, fileAsked);
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * The current book and its position stay in static memory across activity changes but are lost
     * when the process ends.
     */
    private static Book currentBook;
    private static int currentBookPosition;


    public static void setCurrentBook(Book currentBook) {
        MyApplication.currentBook = currentBook;
    }

    public static Book getCurrentBook() {
        return currentBook;
    }


    public static int getCurrentBookPosition() {
        return currentBookPosition;
    }

    public static void setCurrentBookPosition(int currentBookPosition) {
        MyApplication.currentBookPosition = currentBookPosition;
    }

    /**
     * The two flags default to false and are only stored and returned here; callers give them
     * meaning.
     */
    public static void setJustReturnedSinglePage(boolean justReturnedSinglePage) {
        MyApplication.justReturnedSinglePage = justReturnedSinglePage;
    }

    public static boolean getJustReturnedSinglePage() {
        return justReturnedSinglePage;
    }

    public static void setIsCover(boolean isCover) {
        MyApplication.isCover = isCover;
    }

    public static boolean getIsCover() {
        return isCover;
    }

}
