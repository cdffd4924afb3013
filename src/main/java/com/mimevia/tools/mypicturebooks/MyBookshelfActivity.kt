/*
 * Shows the user's picture books as a grid with a header that holds intro text, action buttons and
 * a search field, and sends taps to screens for viewing, editing, creating, deleting and
 * import/export. onCreate runs a one-time cache migration, clears the book-creation cache, builds
 * the grid with its header and applies first-run and read-only state. onResume then reloads all
 * books, sorts them by name ignoring case and installs a fresh adapter. allBooks holds the sorted
 * full list, filteredItems the subset shown, and myEasyAdapter feeds the grid; handlers that
 * change the list update the adapter and then call setNrBooks. Read-only mode, stored under
 * KEY_READ_ONLY in default shared preferences, hides the editing controls, the options menu and
 * the long-click dialog.
 */
package com.mimevia.tools.mypicturebooks

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.mimevia.tools.mypicturebooks.controller.CreateBookCache
import com.mimevia.tools.mypicturebooks.library.LibraryActivity
import com.mimevia.tools.mypicturebooks.models.Book
import com.mimevia.tools.mypicturebooks.utils.MigrateUtil

import java.util.Locale

import uk.co.ribot.easyadapter.EasyAdapter

class MyBookshelfActivity : AppCompatActivity() {
    /**
     * Bound from the inflated header view by bindHeaderViews, except laySearch, which
     * bindSearchViews looks up through the activity.
     */
    private lateinit var layIntro: RelativeLayout
    private lateinit var laySearch: LinearLayout
    private lateinit var bCloseIntroText: ImageButton
    private lateinit var bStopReadOnly: Button
    private lateinit var bToAppLibrary: Button
    private lateinit var bMyBookshelfCreateBook: Button
    private lateinit var bCreatePromoBook: Button
    private lateinit var bToImportExportShare: Button

    private lateinit var tvNrSearchResults: TextView
    private lateinit var etSearch: EditText
    private lateinit var gridView: HeaderGridView

    /**
     * The full book list sorted by name; each search filters this list, and deletion removes
     * entries from it.
     */
    private lateinit var allBooks: List<Book>
    /**
     * The books currently handed to the adapter: the search result, or all books after onResume.
     * onResume sets it before the user can search or delete.
     */
    private lateinit var filteredItems: List<Book>
    private lateinit var mPrefs: SharedPreferences
    /**
     * A preference key, not a flag: the boolean stored under it records whether the user dismissed
     * the intro panel.
     */
    private val isIntroClosed = "isIntroClosed"

    /**
     * Most list changes replace this with a new instance; only deletion updates the current one
     * through setItems.
     */
    private lateinit var myEasyAdapter: EasyAdapter<Book>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_bookshelf)

        // Inflated with no parent; it joins the layout only when added as the grid header below.
        val header = layoutInflater.inflate(R.layout.my_bookshelf_header, null)

        // The migration runs until it reports success once. A failed run leaves the flag unset, so
        // it is tried again on the next onCreate.
        if (!MigrateUtil.migrationHappened(this)) {
            val success = Book.migrateAllBooksCacheToTemp()
            if (success) {
                MigrateUtil.setMigrationHappened(this)
            }
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(this@MyBookshelfActivity)
        prefs.edit().putInt("CURRENT_PAGE", -1).apply()

        CreateBookCache.clear(this)

        allBooks = Book.getAll()
        // Compares names ignoring case, so "apple" and "Banana" sort before "cherry".
        allBooks = allBooks.sortedWith { a: Book, b: Book -> a.name.compareTo(b.name, true) }.toMutableList()
        myEasyAdapter = EasyAdapter(this, MyBookshelfViewHolder::class.java, allBooks)

        // set gridview adapter
        gridView = findViewById(R.id.gridView)
        // The header is added before the adapter is attached, and it fills the first grid row,
        // which is why the click handlers shift positions by countNrColumns.
        gridView.addHeaderView(header)
        gridView.adapter = myEasyAdapter

        // These lateinit views must be bound before setNrBooks and the intro check below read
        // them.
        bindHeaderViews(header)
        bindSearchViews()
        setNrBooks()

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this@MyBookshelfActivity)
        val isClosed = mPrefs.getBoolean(isIntroClosed, false)
        if (isClosed) {
            layIntro.visibility = View.GONE
        } else {
            layIntro.visibility = View.VISIBLE
        }

        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val isReturningUser = pref.getBoolean("returningUserPreference", false)
        // First launch only. The flag is written before the promo book is created, so a later
        // launch never creates it again, even if this run stops partway.
        if (!isReturningUser) {
            pref.edit().putBoolean("returningUserPreference", true).apply()
            // create promo book is run one time only
            MyApplication.createPromoBook()
            allBooks = Book.getAll()
            filteredItems = allBooks
            myEasyAdapter = EasyAdapter(applicationContext, MyBookshelfViewHolder::class.java, filteredItems)
            gridView.adapter = myEasyAdapter
            myEasyAdapter.notifyDataSetChanged()
        }

        // Reloaded so the promo button reflects the books that exist now, including a promo book
        // created just above.
        allBooks = Book.getAll()
        if (allBooks.isEmpty()) {
            bCreatePromoBook.visibility = View.VISIBLE
        } else {
            bCreatePromoBook.visibility = View.GONE
        }

        // Listeners and the read-only state are applied last, once every view they touch is bound.
        setOnClickListeners()
        setSearchTextListener()
        implementIfReadOnly()
    }

    private fun bindSearchViews() {
        laySearch = findViewById(R.id.laySearch)
        etSearch = findViewById(R.id.etSearch)
        tvNrSearchResults = findViewById(R.id.tvNrSearchResults)
    }

    private fun showSearch(show: Boolean) {
        if (show) {
            laySearch.visibility = View.VISIBLE
        } else {
            laySearch.visibility = View.GONE
        }
    }

    private fun setNrBooks() {
        // Counts only the books: gridView.adapter also counts one header slot per column. It must
        // run after the adapter is set or replaced.
        tvNrSearchResults.text = "${myEasyAdapter.count}"
    }

    private fun setSearchTextListener() {
        etSearch.addTextChangedListener(object : TextWatcher {
            // Filters allBooks on every change rather than the previous result, so deleting
            // characters widens the match again. Each book is kept when its name contains the
            // field's current text, ignoring case; an empty field keeps every book. For example,
            // "bear" keeps "Big Bear" and "Bearing Up".
            override fun onTextChanged(s: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
                // When user changed the Text
                val temp = ArrayList<Book>()
                for (item in allBooks) {
                    if (item.name.lowercase(Locale.getDefault())
                            .contains(etSearch.text.toString().lowercase(Locale.getDefault()))
                    ) {
                        temp.add(item)
                    }
                }
                filteredItems = temp
                // A new adapter is attached on each change, and setNrBooks then shows the number
                // of matches.
                myEasyAdapter = EasyAdapter(applicationContext, MyBookshelfViewHolder::class.java, filteredItems)
                gridView.adapter = myEasyAdapter
                myEasyAdapter.notifyDataSetChanged()
                setNrBooks()

                // The focus request is posted, so it runs after this callback and the adapter swap
                // have returned, and the cursor stays in the search field.
                etSearch.post(Runnable { etSearch.requestFocus() })
            }

            override fun beforeTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
            }

            override fun afterTextChanged(arg0: Editable) {}
        })
    }

    private fun bindHeaderViews(header: View) {
        bCloseIntroText = header.findViewById(R.id.bCloseIntroText)
        layIntro = header.findViewById(R.id.layIntro)
        bCreatePromoBook = header.findViewById(R.id.bCreatePromoBook)
        bStopReadOnly = header.findViewById(R.id.bStopReadOnly)
        bToAppLibrary = header.findViewById(R.id.bToAppLibrary)
        bToImportExportShare = header.findViewById(R.id.bToImportExportShare)
        bMyBookshelfCreateBook = header.findViewById(R.id.bMyBookshelfCreateBook)
    }

    private fun setOnClickListeners() {
        // close the notification that gives the user the option what to do if no books
        bCloseIntroText.setOnClickListener {
            layIntro.visibility = View.GONE
            mPrefs.edit().putBoolean(isIntroClosed, true).apply()
        }

        bToAppLibrary.setOnClickListener { goToAppLibrary() }

        bToImportExportShare.setOnClickListener { goToImportExport() }

        // A long press, not a tap, leaves read-only mode. implementIfReadOnly then brings back the
        // hidden buttons and the menu.
        bStopReadOnly.setOnLongClickListener {
            PreferenceManager.getDefaultSharedPreferences(this@MyBookshelfActivity).edit()
                .putBoolean("KEY_READ_ONLY", false).apply()
            implementIfReadOnly()
            true
        }

        // Returns true in every case, so the long press is always consumed and never also fires
        // the item click listener. In read-only mode no dialog opens.
        gridView.setOnItemLongClickListener { parent, view, position, id ->
            val pref = PreferenceManager.getDefaultSharedPreferences(this@MyBookshelfActivity)
            val isReadOnly = pref.getBoolean("KEY_READ_ONLY", false)
            if (!isReadOnly) {
                val nrColumns = countNrColumns()
                if (position < nrColumns) {
                    return@setOnItemLongClickListener true
                }
                // The header fills one whole grid row, so grid positions are shifted by the column
                // count. For example, with 3 columns, position 5 maps to book index 2. Positions in
                // the header row are consumed without showing the dialog.
                val item = myEasyAdapter.getItem(position - nrColumns)
                val bookIdToPassOn = item?.id

                // The chosen row is matched by comparing its label with these same string
                // resources, so the three labels must stay distinct.
                val rowItems = arrayOf<CharSequence>(
                    getString(R.string.option_view_book),
                    getString(R.string.option_edit_book),
                    getString(R.string.option_delete_book)
                )

                val builder = AlertDialog.Builder(this@MyBookshelfActivity)
                builder.setItems(rowItems) { dialog, selected ->
                    val rowItem = rowItems[selected]
                    if (rowItem == getString(R.string.option_view_book)) {
                        val viewIntent = Intent(this@MyBookshelfActivity, BookViewActivity::class.java)
                        viewIntent.putExtra("BookId", bookIdToPassOn)
                        startActivity(viewIntent)
                    } else if (rowItem == getString(R.string.option_edit_book)) {
                        val editIntent = Intent(this@MyBookshelfActivity, CreateBookActivity::class.java)
                        editIntent.putExtra("BookId", bookIdToPassOn)
                        startActivity(editIntent)
                    } else if (rowItem == getString(R.string.option_delete_book)) {
                        AlertDialog.Builder(this@MyBookshelfActivity).setTitle(getString(R.string.delete_book))
                            .setPositiveButton(getString(R.string.optionYesDeleteBook),
                                DialogInterface.OnClickListener { _, _ ->
                                    // Yes has been clicked, delete book
                                    val toast = Toast.makeText(this, getString(R.string.book_is_deleted), Toast.LENGTH_SHORT)
                                    toast.show()
                                    // Drops the deleted book from the sorted and the searched list
                                    // and swaps the items into the existing adapter instead of
                                    // creating a new one.
                                    if (bookIdToPassOn != null) {
                                        // Storage is deleted first. Removing the id from both
                                        // lists keeps the search result and the full list in step,
                                        // so a later search cannot bring the deleted book back.
                                        MyApplication.deleteBookDataAndFiles(this.baseContext, bookIdToPassOn)
                                        allBooks = allBooks.filter { it.id != bookIdToPassOn }.toMutableList()
                                        filteredItems = filteredItems.filter { it.id != bookIdToPassOn }
                                        myEasyAdapter.setItems(filteredItems)
                                        myEasyAdapter.notifyDataSetChanged()
                                        setNrBooks()
                                    }
                                })
                            .setNegativeButton(getString(R.string.no), { dialog, which ->
                                // No has been clicked, do nothing
                            }).show()
                    }
                }
                builder.show()
            }
            true
        }

        gridView.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                val nrColumns = countNrColumns()
                // Same offset as the long-click handler: the header row takes nrColumns positions
                // before the first book, and a tap there opens nothing.
                if (position < nrColumns) return@OnItemClickListener
                val item = myEasyAdapter.getItem(position - nrColumns)
                val bookIdToPassOn = item?.id

                val viewIntent = Intent(this, BookViewActivity::class.java)
                viewIntent.putExtra("BookId", bookIdToPassOn)
                startActivity(viewIntent)
            }
    }

    private fun countNrColumns(): Int {
        val metrics = resources.displayMetrics
        val dpWidth = metrics.widthPixels / metrics.density
        // One column per full 300 dp of screen width. For example, 1080 px at density 2.625 is
        // about 411 dp, which gives 1 column. Like the grid, a width under 300 dp still gives 1.
        return maxOf(1, dpWidth.toInt() / 300)
    }

    private fun goToAbout() {
        val intent = Intent(this, AboutActivity::class.java)
        startActivity(intent)
    }

    private fun goToSettings() {
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
    }

    private fun goToAppLibrary() {
        val intent = Intent(this, LibraryActivity::class.java)
        startActivity(intent)
    }

    private fun goToImportExport() {
        val intent = Intent(this, ImportExportActivity::class.java)
        startActivity(intent)
    }

    private fun goToCreateBook() {
        val intentToCreate = Intent(this@MyBookshelfActivity, CreateBookActivity::class.java)
        startActivity(intentToCreate)
    }

    /**
     * Creates the promo book from the header button, reloads the books and installs a new adapter
     * over the full list. It then hides the button because the shelf is no longer empty. The View
     * argument is not used.
     */
    fun myCreatePromoBookButtonMethod(v: View) {
        MyApplication.createPromoBook()
        // refresh so that new books show up
        allBooks = Book.getAll()
        myEasyAdapter = EasyAdapter(applicationContext, MyBookshelfViewHolder::class.java, allBooks)
        gridView.adapter = myEasyAdapter
        myEasyAdapter.notifyDataSetChanged()
        setNrBooks()
        bCreatePromoBook.visibility = View.GONE
    }

    fun myCreateBookButtonMethod(v: View) {
        goToCreateBook()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // only show the menu options when not in read-only
        val pref = PreferenceManager.getDefaultSharedPreferences(this@MyBookshelfActivity)
        val isReadOnly = pref.getBoolean("KEY_READ_ONLY", false)
        if (!isReadOnly) {
            // The menu is inflated only outside read-only mode. Returning true keeps the menu
            // enabled even with no items. implementIfReadOnly calls invalidateOptionsMenu, so this
            // runs again whenever the mode changes.
            menuInflater.inflate(R.menu.my_bookshelf, menu)
        }
        return true
    }

    companion object {
        private val KEY_LAST_LIBRARY_CHECK = "KEY_LAST_LIBRARY_CHECK"
        private val KEY_LAST_LIBRARY_RECEIVED = "KEY_LAST_LIBRARY_RECEIVED"
        val KEY_CHECKED_LIBRARY_SINCE_NEW = "KEY_CHECKED_LIBRARY_SINCE_NEW"

        private val MIN_TIME_FOR_NEXT_LIBRARY_CHECK = 1000L * 60 * 60 * 24
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only settings and about are handled here; other ids fall through to the default
        // handling.
        return when (item.itemId) {
            R.id.action_settings -> {
                goToSettings()
                true
            }
            R.id.action_about -> {
                goToAbout()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Applies the stored read-only flag to the header. In read-only mode only the stop button
     * shows. Otherwise the navigation and editing buttons return, and the promo button appears
     * only while there are no books.
     */
    private fun implementIfReadOnly() {
        val pref = PreferenceManager.getDefaultSharedPreferences(this@MyBookshelfActivity)
        val isReadOnly = pref.getBoolean("KEY_READ_ONLY", false)
        if (isReadOnly) {
            bStopReadOnly.visibility = View.VISIBLE
            bToAppLibrary.visibility = View.GONE
            bMyBookshelfCreateBook.visibility = View.GONE
            bCreatePromoBook.visibility = View.GONE
            bToImportExportShare.visibility = View.GONE
        } else {
            bStopReadOnly.visibility = View.GONE
            bToAppLibrary.visibility = View.VISIBLE
            bToImportExportShare.visibility = View.VISIBLE
            bMyBookshelfCreateBook.visibility = View.VISIBLE
            if (allBooks.isNotEmpty()) {
                bCreatePromoBook.visibility = View.GONE
            } else {
                bCreatePromoBook.visibility = View.VISIBLE
            }
        }
        // Forces onCreateOptionsMenu to run again, so the menu follows the mode just applied.
        this.invalidateOptionsMenu()
    }

    override fun onResume() {
        super.onResume()
        // Reloads from storage each time the shelf comes to the front, so books added or changed
        // on other screens appear. It also resets the shown list to all books.
        allBooks = Book.getAll()
        // The search bar shows only with three or more books. With exactly 2 books it stays
        // hidden.
        showSearch(allBooks.size > 2)

        // sort books
        allBooks = allBooks.sortedWith { a: Book, b: Book -> a.name.compareTo(b.name, true) }.toMutableList()
        filteredItems = allBooks
        myEasyAdapter = EasyAdapter(this, MyBookshelfViewHolder::class.java, filteredItems)

        gridView.adapter = myEasyAdapter
        myEasyAdapter.notifyDataSetChanged()
        setNrBooks()
        // The flag is read again here, so a change to the stored value made while another screen
        // was open is picked up.
        implementIfReadOnly()
    }

}
