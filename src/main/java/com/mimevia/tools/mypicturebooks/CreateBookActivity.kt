/*
 * Runs the screen for creating or editing one picture book: title, author, description, a cover
 * image with optional cover audio, and a list of two-sided page rows (TempPageRow) shown through
 * an EasyAdapter. Every edit is copied into the view model and into CreateBookCache, so reopening
 * the same book id restores unsaved work. Pickers, camera, editor and recorder return through four
 * result launchers to onActivityResult. The slot a result belongs to is read back from the
 * "photoresult" or "audioresult" preference: -1 means the cover, and any other value n means row
 * n/2, left side when n is even and right side when odd. Saving copies every file whose path
 * contains "/cache/" into the book's private folder, writes the Book, Author and Page records,
 * then clears the cache and either finishes or opens the book viewer.
 */
package com.mimevia.tools.mypicturebooks

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders

import com.activeandroid.Model
import com.activeandroid.util.Log
import com.mimevia.tools.mypicturebooks.controller.CreateBookCache
import com.mimevia.tools.mypicturebooks.controller.CreateBookViewModel
import com.mimevia.tools.mypicturebooks.dialogs.DialogSaveChanges
import com.mimevia.tools.mypicturebooks.events.AddAudioEvent
import com.mimevia.tools.mypicturebooks.events.AddNewEmptyPageRowEvent
import com.mimevia.tools.mypicturebooks.events.MovePageRowDownEvent
import com.mimevia.tools.mypicturebooks.events.RecordAudioEvent
import com.mimevia.tools.mypicturebooks.events.RemovePhotoEvent
import com.mimevia.tools.mypicturebooks.events.RemoveRowEvent
import com.mimevia.tools.mypicturebooks.events.StorePagesInCacheEvent
import com.mimevia.tools.mypicturebooks.events.SwitchPagesEvent
import com.mimevia.tools.mypicturebooks.models.Author
import com.mimevia.tools.mypicturebooks.models.Book
import com.mimevia.tools.mypicturebooks.models.Page
import com.mimevia.tools.mypicturebooks.utils.FileUtil
import com.mimevia.tools.mypicturebooks.utils.MigrateUtil
import com.squareup.picasso.Picasso

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import uk.co.ribot.easyadapter.EasyAdapter

/**
 * Implements DialogSaveChanges.SaveChangesListener, so the save-changes dialog calls back into
 * onSaveChanges or onDontSaveChanges. Row actions raised inside the list arrive as EventBus
 * events, and only while the activity is between onStart and onStop.
 */
class CreateBookActivity : AppCompatActivity(), DialogSaveChanges.SaveChangesListener {

	companion object {
		/**
		 * Kept in the companion, so the value is shared by every instance and outlives any single
		 * activity; setPage writes it.
		 */
		private var pagePosition = 0
	}

	/**
	 * Created on first access, which is setMode in onCreate. Because it comes from
	 * ViewModelProviders, the same instance survives a configuration change, together with its
	 * bookIsLoaded flag and bookPages list.
	 */
	val uiModel: CreateBookViewModel by lazy {
		ViewModelProviders.of(this).get(CreateBookViewModel::class.java)
	}
	private var coverImage: ImageView? = null
	private var mListView: ListView? = null
	/**
	 * Built over uiModel.bookPages. movePageRowDown, addNewEmptyPageRow and removePageRow each
	 * replace the adapter items and uiModel.bookPages with the same new list, which keeps both
	 * views of the rows in step.
	 */
	private var myEasyAdapter: EasyAdapter<TempPageRow>? = null
	/**
	 * Used only to copy a stored cover into the cache folder off the main thread before the editor
	 * is opened.
	 */
	private val defaultScope = CoroutineScope(Dispatchers.Default)
	/**
	 * Serves two purposes: it is the prefix of cover file names, and it is the side value
	 * ("cover") that handleRequestFromFiles passes to importPhoto so the import goes to the cover.
	 */
	private val coverFileName = "cover"
	/**
	 * Slot marker stored in preferences before a cover photo or cover audio is requested; -2 is
	 * the default read back when no marker was stored.
	 */
	private val photoResultCover = -1
	private val audioResultCover = -1
	private var ivCrBookCoverPlus: ImageView? = null
	private var ivCrBookCoverEdit: ImageView? = null
	private var layCrBCoverBlock: RelativeLayout? = null
	private var layCrBCoverAudio: RelativeLayout? = null
	/**
	 * Size of the cover preview in pixels. saveCover also stores these constants as the book's
	 * cover dimensions.
	 */
	private val cover_preview_x = 200
	private val cover_preview_y = 200
	/**
	 * Overwritten with the decoded bitmap size in putIncomingImageInPreview.
	 */
	private var coverHeight: Int = cover_preview_y
	private var coverWidth: Int = cover_preview_x
	private var tvCrBAddAuthor: TextView? = null
	private var tvCrBAddDescription: TextView? = null
	private var etCrBAuthor: EditText? = null
	private var etCrBTitle: EditText? = null
	private var etCrBDescription: EditText? = null
	private var bCrBSaveBook: Button? = null
	private var tvCrBAuthorLabel: TextView? = null
	private var tvCrBDescriptionLabel: TextView? = null
	/**
	 * Set by createCacheFolder during onCreate. Every import and result handler writes its copies
	 * here, so it must be set before any result is handled.
	 */
	internal lateinit var myCacheDir: File
	/**
	 * Single hand-off file, "temp.jpg" in the external cache. The camera writes into it, the
	 * editor reads and writes it, and the handlers for codes 100 and 150 read it back.
	 */
	private lateinit var sentToIntentFile: File

	/**
	 * All four launchers forward to onActivityResult with a fixed code: 100 camera, 150 editor,
	 * 250 audio, 201 file picker. They are field initialisers because registerForActivityResult
	 * has to be called before the activity reaches STARTED.
	 */
	val takePhotoLauncher =
		registerForActivityResult(ActivityResultContracts.StartActivityForResult()
		) { result: ActivityResult ->
			onActivityResult(100, result.resultCode, result.data)
		}
	val editIntentLauncher =
		registerForActivityResult(ActivityResultContracts.StartActivityForResult()
		) { result: ActivityResult ->
			onActivityResult(150, result.resultCode, result.data)
		}
	private val audioIntentLauncher =
		registerForActivityResult(ActivityResultContracts.StartActivityForResult()
		) { result: ActivityResult ->
			onActivityResult(250, result.resultCode, result.data)
		}
	val filesIntentLauncher =
		registerForActivityResult(ActivityResultContracts.StartActivityForResult()
		) { result: ActivityResult ->
			onActivityResult(201, result.resultCode, result.data)
		}

	/**
	 * Order matters. Mode and views come first, then the book state (taken from the cache or from
	 * the database), then the cache folder, the field values, the page rows, and finally the
	 * listeners.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_create_book)
		Log.v("CreateBookActivity", "onCreate CreateBookActivity")

		val headerView: View = layoutInflater.inflate(R.layout.create_book_header, null)
		val footerView: View = layoutInflater.inflate(R.layout.create_book_footer, null)
		// Created up front so the FileProvider URI handed to the camera or editor always points at
		// an existing file.
		sentToIntentFile = File(externalCacheDir, "temp.jpg")
		if(!sentToIntentFile.exists()){
			sentToIntentFile.createNewFile()
		}
		mListView = findViewById(R.id.lvCreatePageItems)
		// Header and footer are attached before fillPages sets the adapter on the list.
		mListView?.addHeaderView(headerView)
		mListView?.addFooterView(footerView)

		// Sets bookId and mode, which setTitleInActionBar, getBookData, fillPages and the menu all
		// read.
		setMode()
		setTitleInActionBar()
		getViews()

		// When CreateBookCache reports the same book id as the intent, unsaved work is restored
		// from the cache. bookIsLoaded is then true, so fillFields and fillPages use the view
		// model values instead of the database. For example, opening "create" (id -1) twice in a
		// row without saving resumes the draft.
		if (CreateBookCache.isSameBookId(this, intent.getLongExtra("BookId", -1))){
			with(uiModel){
				bookId = CreateBookCache.loadBookId(this@CreateBookActivity)
				thisBook = Model.load(Book::class.java, bookId)
				bookName = CreateBookCache.loadName(this@CreateBookActivity).toString()
				bookAuthorName = CreateBookCache.loadBookAuthor(this@CreateBookActivity).toString()
				bookDescription = CreateBookCache.loadBookDescription(this@CreateBookActivity).toString()
				bookCoverURI = CreateBookCache.loadBookCoverURI(this@CreateBookActivity).toString()
				bookCoverAudioURI = CreateBookCache.loadBookCoverAudioURI(this@CreateBookActivity).toString()
				bookPages = CreateBookCache.loadBookPages(this@CreateBookActivity)
				somethingChanged = CreateBookCache.loadSomethingChanged(this@CreateBookActivity)
				bookIsLoaded = true
			}
		} else {
			// Otherwise the book is read from the database (edit mode only) and the cache is
			// seeded with its text and cover values. The page rows are written to the cache later,
			// by fillPages.
			with(uiModel){
				bookId = intent.getLongExtra("BookId", -1)
				getBookData()
			}
			CreateBookCache.storeBookId(this, uiModel.bookId)
			CreateBookCache.storeName(this, uiModel.bookName)
			CreateBookCache.storeBookAuthor(this, uiModel.bookAuthorName)
			CreateBookCache.storeBookDescription(this, uiModel.bookDescription)
			CreateBookCache.storeBookCoverURI(this, uiModel.bookCoverURI)
			CreateBookCache.storeBookCoverAudioURI(this, uiModel.bookCoverAudioURI)
		}
		createCacheFolder()
		fillFields()
		fillPages()
		setAllOnClickListeners()
		// Watchers are attached only after fillFields sets the initial texts, so loading the
		// fields does not mark the book as changed.
		setOnTextChangedListeners()
		// Marking the book loaded stops fillPages from appending the database pages a second time
		// if the activity is recreated with the same view model.
		if(!uiModel.bookIsLoaded) uiModel.bookIsLoaded = true
	}

	/**
	 * Each watcher copies the full field text into the cache and the view model and raises
	 * somethingChanged. onBackPressed and leaveActivity check that flag to decide whether to offer
	 * the save dialog.
	 */
	private fun setOnTextChangedListeners() {
		etCrBTitle?.addTextChangedListener(object : TextWatcher {
			override fun afterTextChanged(p0: Editable?) {
				val s = etCrBTitle?.text.toString()
				CreateBookCache.storeName(applicationContext, s)
				CreateBookCache.storeSomethingChanged(applicationContext, true)
				uiModel.bookName = s
				uiModel.somethingChanged = true
			}

			override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
			override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
		})
		etCrBAuthor?.addTextChangedListener(object : TextWatcher {
			override fun afterTextChanged(p0: Editable?) {
				val s = etCrBAuthor?.text.toString()
				CreateBookCache.storeBookAuthor(applicationContext, s)
				CreateBookCache.storeSomethingChanged(applicationContext, true)
				uiModel.bookAuthorName = s
				uiModel.somethingChanged = true
			}

			override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
			override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
		})
		etCrBDescription?.addTextChangedListener(object : TextWatcher {
			override fun afterTextChanged(p0: Editable?) {
				val s = etCrBDescription?.text.toString()
				CreateBookCache.storeBookDescription(applicationContext, s)
				CreateBookCache.storeSomethingChanged(applicationContext, true)
				uiModel.bookDescription = s
				uiModel.somethingChanged = true
			}

			override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
			override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
		})
	}

	private fun setAllOnClickListeners() {
		layCrBCoverBlock?.setOnClickListener {
			// Stores -1 as the pending photo slot, so the image that comes back is routed to the
			// cover and not to a page row.
			val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
			editor.putInt("photoresult", photoResultCover)
			editor.apply()
			setPage(9999)
		}
		layCrBCoverAudio?.setOnClickListener {
			setCoverAudio()
		}
		// The description and author fields start hidden. Tapping their "add" label reveals the
		// field and its label, focuses it and asks for the soft keyboard.
		tvCrBAddDescription?.setOnClickListener {
			tvCrBAddDescription?.visibility = View.GONE
			etCrBDescription?.visibility = View.VISIBLE
			tvCrBDescriptionLabel?.visibility = View.VISIBLE
			etCrBDescription?.requestFocus()
			val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
			imm.showSoftInput(etCrBDescription, InputMethodManager.SHOW_IMPLICIT)
		}
		tvCrBAddAuthor?.setOnClickListener {
			tvCrBAddAuthor?.visibility = View.GONE
			etCrBAuthor?.visibility = View.VISIBLE
			tvCrBAuthorLabel?.visibility = View.VISIBLE
			etCrBAuthor?.requestFocus()
			val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
			imm.showSoftInput(etCrBAuthor, InputMethodManager.SHOW_IMPLICIT)
		}
		bCrBSaveBook?.setOnClickListener {
			saveBook()
		}
	}

	/**
	 * When the book is not yet loaded, builds one TempPageRow per stored Page, indexed from 0. A
	 * null layout becomes "inDown", and each side's edit flag is true only if its image file
	 * exists on disk. An empty trailing row is added when the last page has a right image file, or
	 * row 0 when there are no pages. Example: three pages whose last right image exists give four
	 * rows, the new one at index 3.
	 */
	private fun fillPages() {
		val arrayListPages = ArrayList<Page>()

		if(!uiModel.bookIsLoaded){
			uiModel.thisBook?.let { book: Book ->
				arrayListPages.addAll(book.pages())
				// Cover values from the book record replace those set by getBookData, but only
				// when they are non-null.
				if(book.coverURIString != null) uiModel.bookCoverURI = book.coverURIString
				if(book.coverAudioURI != null) uiModel.bookCoverAudioURI = book.coverAudioURI
				else layCrBCoverAudio?.setBackgroundColor(resources.getColor(R.color.LightGrey))
				for (i in 0 until arrayListPages.size) {
					val pageRightURI: String = arrayListPages[i].RightURIString
					val pageLeftURI: String = arrayListPages[i].getLeftURIString()
					val widthright = arrayListPages[i].RightWidth
					val heightright = arrayListPages[i].RightHeight
					val widthleft = arrayListPages[i].LeftWidth
					val heightleft = arrayListPages[i].LeftHeight
					val editLeft = true
					val rightSoundUri = arrayListPages[i].getRightPageAudioUri()
					val leftSoundUri = arrayListPages[i].getLeftPageAudioUri()
					val pageTextLeft = arrayListPages[i].LeftText
					val pageTextRight = arrayListPages[i].RightText
					val leftBookmark = arrayListPages[i].leftBookmark
					val rightBookmark = arrayListPages[i].rightBookmark
					val leftLayoutName = if (arrayListPages[i].leftLayout != null) arrayListPages[i].leftLayout else "inDown"
					val rightLayoutName = if (arrayListPages[i].rightLayout != null) arrayListPages[i].rightLayout else "inDown"
					val tempPageRow = TempPageRow(i, pageRightURI, pageLeftURI, widthright, heightright, widthleft, heightleft, editLeft, rightSoundUri, leftSoundUri, pageTextLeft, pageTextRight, leftBookmark, rightBookmark, leftLayoutName, rightLayoutName)
					// Edit flags follow the files on disk, so a page whose image file was deleted
					// shows as empty.
					tempPageRow.setEditRight(File(arrayListPages[i].getRightURIString()).exists())
					tempPageRow.setEditLeft(File(pageLeftURI).exists())
					uiModel.bookPages.add(tempPageRow)
				}
				var fileRight: File? = null
				if(arrayListPages.size > 0){
					fileRight = File(arrayListPages[arrayListPages.size-1].getRightURIString())
				} else {
					val tempPageRow = TempPageRow(0)
					uiModel.bookPages.add(tempPageRow)
				}
				if(fileRight?.exists() == true){
					val tempPageRow = TempPageRow(arrayListPages.size)
					uiModel.bookPages.add(tempPageRow)
				}
			}
		}
		try{
			// Shows the cover preview and swaps the plus icon for the edit icon only when the
			// cover file exists. Any exception only loses the preview.
			val prevCoverFile = File(uiModel.bookCoverURI)
			if (prevCoverFile.exists()) {
				Picasso.get().load(prevCoverFile).resize(cover_preview_x, cover_preview_y).centerInside().into(coverImage)
				ivCrBookCoverPlus?.visibility = View.GONE
				ivCrBookCoverEdit?.visibility = View.VISIBLE
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
		try{
			val coverAudioFile = File(uiModel.bookCoverAudioURI)
			if(coverAudioFile.exists()){
				layCrBCoverAudio?.setBackgroundColor(resources.getColor(R.color.LightSlateGray))
			} else {
				// A missing cover audio file resets the URI to "", so setCoverAudio offers only
				// the add and record options.
				uiModel.bookCoverAudioURI = ""
				layCrBCoverAudio?.setBackgroundColor(resources.getColor(R.color.LightGrey))
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
		// Guarantees at least one row, whichever path filled the list.
		if(uiModel.bookPages.size == 0){
			uiModel.bookPages.add(TempPageRow(0))
		}

		CreateBookCache.storeBookPages(this, uiModel.bookPages)

		mListView?.divider = null
		mListView?.dividerHeight = 0

		// The adapter shares the uiModel.bookPages list, so changes made through adapter items are
		// seen by the cache event and by the save.
		myEasyAdapter = EasyAdapter(this, CreatePageViewHolder::class.java, uiModel.bookPages)
		mListView?.adapter = myEasyAdapter
	}

	private fun setTitleInActionBar() {
		// The title changes only in edit mode; create mode keeps the default title.
		if(uiModel.mode == "edit"){
			val actionBar: ActionBar? = supportActionBar
			actionBar?.title = resources.getString(R.string.editBookTitle)
		}
	}

	private fun setMode() { //Create or edit mode?
		with(uiModel){
			// A missing BookId extra defaults to -1, which selects "create"; any other id selects
			// "edit".
			bookId = intent.getLongExtra("BookId", -1)
			mode = if(bookId == -1L) "create" else "edit"
		}
	}

	private fun getBookData() {
		// Only edit mode reads the database here. In create mode the view model keeps its own
		// default values.
		if (!uiModel.bookIsLoaded) {
			if(uiModel.mode == "edit"){
				uiModel.thisBook = Model.load(Book::class.java, uiModel.bookId)
				uiModel.thisBook?.let { book: Book ->
					uiModel.bookName = book.name
					uiModel.bookAuthorName = book.author.name
					uiModel.bookDescription = book.description
					uiModel.bookCoverURI = book.coverURIString
					uiModel.bookCoverAudioURI = book.coverAudioURI
				}
			}
		}
	}

	private fun getViews() {
		bCrBSaveBook = findViewById(R.id.bCrBSaveBook)
		etCrBTitle = findViewById(R.id.etCrBTitle)
		etCrBAuthor = findViewById(R.id.etCrBAuthor)
		etCrBDescription = findViewById(R.id.etCrBDescription)
		tvCrBAddDescription = findViewById(R.id.tvCrBAddDescription)
		tvCrBAddAuthor = findViewById(R.id.tvCrBAddAuthor)
		tvCrBAuthorLabel = findViewById(R.id.tvCrBAuthorLabel)
		tvCrBDescriptionLabel = findViewById(R.id.tvCrBDescriptionLabel)

		ivCrBookCoverEdit = findViewById(R.id.ivCrBookCoverEdit)
		ivCrBookCoverPlus = findViewById(R.id.ivCrBookCoverPlus)
		layCrBCoverBlock = findViewById(R.id.layCrBCoverBlock)
		layCrBCoverAudio = findViewById(R.id.layCrBCoverAudio)
		coverImage = findViewById(R.id.ivCrBCover)
	}

	private fun fillFields() {
		// When the state came from the database the texts come from the Book record, and otherwise
		// from the view model.
		if(!uiModel.bookIsLoaded){
			uiModel.thisBook?.let { book: Book ->
				etCrBTitle?.setText(book.name)
				etCrBAuthor?.setText(book.author.name, TextView.BufferType.EDITABLE)
				etCrBDescription?.setText(book.description, TextView.BufferType.EDITABLE)
			}
		} else {
			etCrBTitle?.setText(uiModel.bookName)
			etCrBAuthor?.setText(uiModel.bookAuthorName, TextView.BufferType.EDITABLE)
			etCrBDescription?.setText(uiModel.bookDescription, TextView.BufferType.EDITABLE)
		}
		// Optional fields that already hold text are revealed directly, and their "add" labels are
		// hidden.
		if (etCrBAuthor?.text.toString() != "") {
			etCrBAuthor?.visibility = View.VISIBLE
			tvCrBAuthorLabel?.visibility = View.VISIBLE
			tvCrBAddAuthor?.visibility = View.GONE
		}
		if (etCrBDescription?.text.toString() != "") {
			etCrBDescription?.visibility = View.VISIBLE
			tvCrBDescriptionLabel?.visibility = View.VISIBLE
			tvCrBAddDescription?.visibility = View.GONE
		}
	}

	private fun createCacheFolder() {
		// The "mpb" folder name is what setPage checks to recognise a cover that is already a
		// cache copy. Its path also contains "/cache/", which is how isInCache marks files that
		// still have to be moved on save.
		val cacheDirParent = File(externalCacheDir, "/mpb/")
		cacheDirParent.mkdirs()
		myCacheDir = cacheDirParent
	}

	/**
	 * The option list depends on whether cover audio is set. Options are matched by comparing the
	 * chosen label with the strings built here. Both add and record store -1 as the pending audio
	 * slot, so handleRequestFromAudio routes the result to the cover.
	 */
	private fun setCoverAudio() {
		val addAudio = "+  " + getString(R.string.optionAddAudio)
		val recordAudio = "●  " + getString(R.string.optionRecordAudio)
		val removeAudio = "✖  " + getString(R.string.optionRemoveAudio)
		val playAudio = "▶ " + getString(R.string.optionPlayAudio)
		val items: Array<CharSequence> = when {
			uiModel.bookCoverAudioURI != "" -> arrayOf(addAudio, recordAudio, playAudio, removeAudio)
			else -> arrayOf(addAudio, recordAudio)
		}
		val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()

		if (uiModel.bookCoverAudioURI != "") {
			val builder: AlertDialog.Builder = this.let {
				AlertDialog.Builder(it)
			}
			builder.setTitle(getString(R.string.dialogTitleChangeAudio))
			builder.setItems(items
			) { _: DialogInterface?, item: Int ->
				if (items[item] == addAudio) {
					editor.putInt("audioresult", audioResultCover).apply()
					val selectIntent = Intent()
					selectIntent.type = "audio/*"
					selectIntent.action = Intent.ACTION_GET_CONTENT
					audioIntentLauncher.launch(Intent.createChooser(selectIntent, "Select Audio"))
				} else if (items[item] == recordAudio) {
					editor.putInt("audioresult", audioResultCover).apply()
					val recordIntent = Intent(applicationContext, RecordAudioActivity::class.java)
					audioIntentLauncher.launch(recordIntent)
				} else if (items[item] == playAudio) {
					MyApplication.playSound(uiModel.bookCoverAudioURI)
				} else if (items[item] == removeAudio) {
					// Only the URI is cleared here. The old file is deleted by saveCover when an
					// edited book is saved.
					uiModel.bookCoverAudioURI = ""
					CreateBookCache.storeBookCoverAudioURI(this, "")
					layCrBCoverAudio?.setBackgroundColor(resources.getColor(R.color.LightGrey))
				}
			}
			builder.show()
		} else {
			val builder: AlertDialog.Builder = this.let {
				AlertDialog.Builder(it)
			}
			builder.setTitle(getString(R.string.dialogTitleAddAudio))
			builder.setItems(items
			) { _: DialogInterface?, item: Int ->
				if (items[item] == addAudio) {
					editor.putInt("audioresult", audioResultCover).apply()
					val selectIntent = Intent()
					selectIntent.type = "audio/*"
					selectIntent.action = Intent.ACTION_GET_CONTENT
					audioIntentLauncher.launch(Intent.createChooser(selectIntent, "Select Audio "))
				}
				else if (items[item] == recordAudio) {
					editor.putInt("audioresult", audioResultCover).apply()
					val recordIntent = Intent(applicationContext, RecordAudioActivity::class.java)
					audioIntentLauncher.launch(recordIntent)
				}
			}
			builder.show()
		}
	}

	private fun setPage(pos: Int) {
		// The dialog options depend only on whether the cover file exists; pos itself is only
		// stored.
		pagePosition = pos

		val takePhotoString = "◉  " + getString(R.string.optionTakePhoto)
		val selectString = "+  " + getString(R.string.optionSelectMultipleFiles)
		val editString = "◪  " + getString(R.string.optionEdit)
		val removeString = "✖  " + getString(R.string.optionRemove)
		val items: Array<CharSequence>
		val pictureFile = File(uiModel.bookCoverURI)
		items = if (pictureFile.exists()) { //decide if on this position is a photo or not
			arrayOf(takePhotoString, selectString, editString, removeString) //if there is a photo on this position give more options
		} else {
			arrayOf(takePhotoString, selectString)
		}
		if (pictureFile.exists()) {
			val builder = AlertDialog.Builder(this)
			builder.setTitle(getString(R.string.dialogTitleChangePhoto)) //build edit foto dialog
			builder.setItems(items
			) { _: DialogInterface?, item: Int ->
				if (items[item] == takePhotoString) { //start cam to take new photo
					startTakePhoto()
				} else if (items[item] == selectString) {
					selectImageFile()
				} else if (items[item] == editString) {
					val coverPhotoUri = File(uiModel.bookCoverURI)
					if(coverPhotoUri.exists()){
						// A cover whose parent folder is "mpb" is already a cache copy and is
						// edited as it is. For ".../cache/mpb/cover_x.jpg" the path segments end
						// with "mpb", "cover_x.jpg", so the second-to-last one matches. Any other
						// cover is first copied into the cache on a background thread.
						val pathSegments = Uri.fromFile(coverPhotoUri).pathSegments
						if (pathSegments[pathSegments.size - 2] == "mpb") {
							sendCoverEditIntent(coverPhotoUri)
						} else { //stored cover: copy it into the cache folder before editing
							defaultScope.launch {
								val cacheCopy = File(myCacheDir, createCurrentCoverFileName())
								coverPhotoUri.copyTo(cacheCopy, true)
								// The edit intent launches through the result launcher, so control
								// returns to the main thread first.
								withContext(Dispatchers.Main) {
									sendCoverEditIntent(cacheCopy)
								}
							}
						}
					}
				} else if (items[item] == removeString) { //trigger remove foto process
					showSureToRemoveCoverDialog()
				}
			}
			builder.show()
		} else {
			val builder = AlertDialog.Builder(this)
			builder.setTitle(getString(R.string.dialogTitleAddPhoto)) //build add foto dialog
			builder.setItems(items
			) { dialogInterface: DialogInterface, item: Int ->
				if (items[item] == takePhotoString) { //start cam to take new photo
					startTakePhoto()
				} else if (items[item] == selectString) { //select photo from files
					// This branch launches the file picker without going through the storage
					// permission check that selectImageFile makes.
					val selectIntent = Intent()
					selectIntent.type = "image/*"
					selectIntent.action = Intent.ACTION_GET_CONTENT
					filesIntentLauncher.launch(
						Intent.createChooser(selectIntent, getString(R.string.dialogTitleSelectFiles))
					)
				} else if (items[item] == "Cancel") { //Cancel
					dialogInterface.dismiss()
				}
			}
			builder.show()
		}
	}

	private fun selectImageFile() {
		// From Android 6 on, both storage permissions must already be granted. Otherwise the
		// request is made with code 350, and a rationale toast is shown first when the user has
		// refused before.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			val permissions = arrayOf(
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE
			)
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
			) {
				selectImageFileWithPermission()
			} else {
				if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					|| shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
				) {
					toast(this, R.string.permission_required)
				}
				requestPermissions(permissions, 350)
			}
		} else {
			selectImageFileWithPermission()
		}
	}

	private fun selectImageFileWithPermission() {
		val selectIntent = Intent()
		selectIntent.type = "image/*"
		selectIntent.action = Intent.ACTION_GET_CONTENT
		filesIntentLauncher.launch(
			Intent.createChooser(selectIntent, getString(R.string.dialogTitleSelectFiles))
		)
	}

	private fun startTakePhoto() {
		// Same pattern as selectImageFile, but for the camera and write permissions, with request
		// code 370.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			val permissions = arrayOf(
				Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
			)
			if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
			) {
				startTakePhotoWithPermission()
			} else {
				if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
					|| shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				) {
					toast(this, R.string.permission_required)
				}
				requestPermissions(permissions, 370)
			}
		} else {
			startTakePhotoWithPermission()
		}
	}

	private fun startRecordAudio(textWithPage: String) {
		// Same pattern for the microphone and write permissions, with request code 360.
		// textWithPage is passed to the recorder only when permission is already granted or the
		// SDK is below Android 6.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			val permissions = arrayOf(
				Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
			)
			if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
			) {
				startRecordAudioWithPermission(textWithPage)
			} else {
				if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
					|| shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				) {
					toast(this, R.string.permission_required)
				}
				requestPermissions(permissions, 360)
			}
		} else {
			startRecordAudioWithPermission(textWithPage)
		}
	}

	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<String>,
		grantResults: IntArray
	) {
		// Only code 370 resumes its action after a grant. grantResults follows the order of the
		// permissions passed in startTakePhoto: CAMERA at index 0 and WRITE_EXTERNAL_STORAGE at
		// index 1.
		if (requestCode == 370) {
			if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				startTakePhotoWithPermission()
			} else {
				toast(this, R.string.permission_required)
			}
			super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		}
	}

	/**
	 * Launched through audioIntentLauncher, so the recording comes back as code 250 and is routed
	 * by the stored "audioresult" slot.
	 */
	private fun startRecordAudioWithPermission(textWithPage: String) {
		val recordIntent = Intent(this, RecordAudioActivity::class.java)
		recordIntent.putExtra("text", textWithPage)
		audioIntentLauncher.launch(recordIntent)
	}

	private fun startTakePhotoWithPermission() {
		// The file may have been deleted by a page import, so it is recreated before its URI is
		// handed out.
		if(!sentToIntentFile.exists()){
			sentToIntentFile.createNewFile()
		}
		// The camera writes the full image into sentToIntentFile through a FileProvider URI.
		// handleRequestCam then reads the image from that file, not from the returned Intent.
		val intentPhoto = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
			putExtra(MediaStore.EXTRA_OUTPUT, MyApplication.getUriViaFileProvider(this@CreateBookActivity, sentToIntentFile))
			addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
		}
		takePhotoLauncher.launch(intentPhoto)
	}

	/**
	 * Confirming clears only the cover URI and the preview. The file itself is deleted by
	 * saveCover in edit mode.
	 */
	private fun showSureToRemoveCoverDialog() {
		val text: CharSequence = getString(R.string.optionSureToDeleteCover)
		val yes: CharSequence = getString(R.string.optionYesDelete)
		val no: CharSequence = getString(R.string.optionNo)
		val items = arrayOf(yes, no) // create the list
		val builder = AlertDialog.Builder(this)
		builder.setTitle(text) //ask to confirm removal
		builder.setItems(items
		) { dialogInterface: DialogInterface, item: Int ->
			when {
				items[item] == yes -> {
					uiModel.bookCoverURI = ""
					CreateBookCache.storeBookCoverURI(applicationContext, "")
					ivCrBookCoverPlus?.visibility = View.VISIBLE
					ivCrBookCoverEdit?.visibility = View.GONE
					coverImage?.setImageResource(R.drawable.dr_empty)
					if (layCrBCoverAudio != null) layCrBCoverAudio?.visibility = View.VISIBLE
				}
				items[item] == no -> { //cancel
					dialogInterface.dismiss()
				}
			}
		}
		builder.create()
		builder.show()
	}

	/**
	 * Copies the chosen image over sentToIntentFile and passes that one file both as input and as
	 * EXTRA_OUTPUT, with read and write grants. handleRequestFromEdit therefore reads the edited
	 * result back from the same file.
	 */
	internal fun sendCoverEditIntent(coverPhotoUri: File) {
		if(!sentToIntentFile.exists()){
			sentToIntentFile.createNewFile()
		}
		coverPhotoUri.copyTo(sentToIntentFile, true)
		val editIntent = Intent(Intent.ACTION_EDIT).apply {
			addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
			addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
			setDataAndType(MyApplication.getUriViaFileProvider(this@CreateBookActivity, sentToIntentFile), "image/*")
			putExtra(MediaStore.EXTRA_OUTPUT, MyApplication.getUriViaFileProvider(this@CreateBookActivity, sentToIntentFile))
		}
		editIntentLauncher.launch(Intent.createChooser(editIntent, null))
	}

	/**
	 * The target slot is read from preferences at the time the result arrives. Only RESULT_OK
	 * dispatches to a handler, but the change flag and the page cache event are raised for every
	 * result, cancellations included.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		val prefs = PreferenceManager.getDefaultSharedPreferences(this)
		val photoResult = prefs.getInt("photoresult", -2)
		val audioResult = prefs.getInt("audioresult", -2)
		if (resultCode == Activity.RESULT_OK) {
			when (requestCode) {
				201 -> handleRequestFromFiles(data, photoResult)
				100 -> handleRequestCam(photoResult)
				150 -> handleRequestFromEdit(photoResult)
				250 -> handleRequestFromAudio(audioResult, resultCode, data)
			}
		}
		uiModel.somethingChanged = true
		CreateBookCache.storeSomethingChanged(applicationContext, true)
		// Handled by onStorePagesInCacheEvent, which writes the current rows to CreateBookCache.
		EventBus.getDefault().post(StorePagesInCacheEvent())
	}

	private fun handleRequestFromFiles(data: Intent?, photoResult: Int) {
		// A null Intent means the picker returned no URI, and the user is asked to try another
		// app.
		if (data == null) {
			Toast.makeText(
				this,
				getText(R.string.toastTryDifferentPhotoApp),
				Toast.LENGTH_LONG
			).show()
		} else {
			val clipData = data.clipData
			// The cover takes only the single data URI, even if several items were picked.
			if (photoResult == photoResultCover) {
				val uri = data.data
				if (uri != null) {
					importPhoto(uri, 0, coverFileName)
				}
			} else if (clipData != null) {
				handleMultiplePhotos(photoResult, clipData)
			} else {
				handleSinglePhoto(photoResult, data)
			}
		}
	}

	private fun handleSinglePhoto(photoResult: Int, data: Intent) {
		// The slot number encodes both row and side. For example, 5 gives row 2 on the right, and
		// 4 gives row 2 on the left.
		val tempPageRowItemPosition = photoResult / 2
		val side = if (photoResult % 2 == 0) "left" else "right"
		val uri = data.data
		if (uri != null) {
			importPhoto(uri, tempPageRowItemPosition, side)
		}
	}

	/**
	 * Makes room for several picked images that start at one slot. Empty rows are inserted after
	 * the starting row, then item i goes to slot photoResult + i. Example: slot 4 (row 2 left)
	 * with 3 items gives howMany (3-1)/2 = 1 row inserted at 3, and slots 4, 5, 6 fill row 2 left,
	 * row 2 right and row 3 left.
	 */
	private fun handleMultiplePhotos(photoResult: Int, clipData: ClipData) {
		val rest = photoResult % 2
		var howMany: Int = if ( rest == 0){
			clipData.itemCount - 1
		} else {
			clipData.itemCount
		}
		howMany /= 2
		val position: Int = photoResult / 2
		// Rows are inserted before any import, so the slot arithmetic below refers to the shifted
		// list.
		for (i in 0 until howMany) addNewEmptyPageRow(position + 1 + i)
		for (i in 0 until clipData.itemCount) {
			val row: Int = (photoResult + i) / 2
			val side = if ( ( photoResult + i ) % 2 == 0) "left" else "right"
			val uri = clipData.getItemAt(i).uri
			importPhoto(uri, row, side)
		}
	}

	/**
	 * Camera and editor results both come back through the shared hand-off file, so the Intent
	 * data is not read.
	 */
	private fun handleRequestCam(photoResult: Int) {
		putIncomingImageInPreview(sentToIntentFile, photoResult, "fromCam")
	}

	private fun handleRequestFromEdit(photoResult: Int) {
		putIncomingImageInPreview(sentToIntentFile, photoResult, "fromEdit")
	}

	private fun handleRequestFromAudio(audioResult: Int, resultCode: Int, data: Intent?) {
		// When the result carries no data URI, the file myrecording.mp4 in the external cache is
		// copied instead.
		var audioRecordingSource = File(externalCacheDir, "myrecording.mp4")
		if (audioResult == -2) {
			Toast.makeText(
				this,
				getString(R.string.toastNotClearWhatHolds),
				Toast.LENGTH_SHORT
			).show()
		} else if (audioResult == audioResultCover) {
			// The cover URI is stored before the copy, so if the copy fails the exception carries
			// the source and destination state.
			if (resultCode == Activity.RESULT_OK) {
				layCrBCoverAudio?.setBackgroundColor(resources.getColor(R.color.LightSlateGray))
				if (data != null) { //Cover
					val path = data.data
					if (path != null) audioRecordingSource = File(getRealPathFromURI(this, path))
				}
				val audioFileName = createCurrentAudioFileName()
				val coverAudioFile = File(myCacheDir, audioFileName)
				if (!coverAudioFile.exists()) coverAudioFile.createNewFile()
				uiModel.bookCoverAudioURI = coverAudioFile.path
				CreateBookCache.storeBookCoverAudioURI(this, uiModel.bookCoverAudioURI)
				try {
					audioRecordingSource.copyTo(coverAudioFile, true)
				} catch(e: Exception){
					throw Exception("Not sure what is failing.. source exists? ${audioRecordingSource.exists()}, fDest exists? ${coverAudioFile.exists()}, myCacheDir: ${myCacheDir}, cacheDir: ${cacheDir}..", e)
				}
			}
		} else {
			// Page audio follows the same slot encoding as photos: row audioResult/2, left when
			// even and right when odd. Each copy gets a fresh name in myCacheDir.
			val tempPageRowItemPosition = audioResult / 2
			if (audioResult % 2 == 0) { //Left audio
				if (data != null) {
					val path = data.data
					if (path != null) audioRecordingSource = File(getRealPathFromURI(this, path))
				}
				val audioFileName = createCurrentAudioFileName()
				val destinationFile = File(myCacheDir, audioFileName)
				if (!destinationFile.exists()) destinationFile.createNewFile()
				audioRecordingSource.copyTo(destinationFile, true)
				myEasyAdapter?.getItem(tempPageRowItemPosition)?.setLeftPageAudioUri(destinationFile.path)
				myEasyAdapter?.notifyDataSetChanged()
			} else { //Right audio
				if (data != null) {
					val path = data.data
					if (path != null) audioRecordingSource = File(getRealPathFromURI(this, path))
				}
				val audioFileName = createCurrentAudioFileName()
				val destinationFile = File(myCacheDir, audioFileName)
				if (!destinationFile.exists()) destinationFile.createNewFile()
				audioRecordingSource.copyTo(destinationFile, true)
				myEasyAdapter?.getItem(tempPageRowItemPosition)?.setRightPageAudioUri(destinationFile.path)
				myEasyAdapter?.notifyDataSetChanged()
			}
		}
	}

	private fun isImage(context: Context, uri: Uri): Boolean {
		// A URI with no known MIME type counts as an image. importPhoto only shows a toast on a
		// false result and then continues with the import.
		val type = context.contentResolver.getType(uri) ?: return true
		return type.startsWith("image/")
	}

	private fun createImageFile(dir: File): File {
		// A millisecond timestamp plus three random characters keeps names distinct when several
		// clip items are imported in the same moment.
		val timeStamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.getDefault()).format(Date())
		return File(dir, "IMG_$timeStamp" + randomChars() + ".jpg")
	}

	@Throws(IOException::class)
	private fun copyUriToFile(context: Context, uri: Uri, outputFile: File) {
		// The streams are closed by use. If the resolver returns no stream, the output file is
		// still created, and it stays empty.
		context.contentResolver.openInputStream(uri).use { inputStream ->
			FileOutputStream(outputFile).use { outputStream ->
				inputStream?.copyTo(outputStream)
			}
		}
	}

	fun toast(context: Context, messageId: Int) {
		Toast.makeText(context, getString(messageId), Toast.LENGTH_SHORT).show()
	}

	/**
	 * Copies the URI into a new cache file and points the chosen slot at it. A right image placed
	 * on the last row appends a new empty row, so there is always room for the next page. Returns
	 * false only on an IOException.
	 */
	private fun importPhoto(fileUri: Uri, tempPageRowItemPosition: Int, side: String): Boolean {
		if (!isImage(this, fileUri)) {
			Toast.makeText(this, "Not an image", Toast.LENGTH_SHORT).show()
		}

		try {
			val destinationFile = createImageFile(myCacheDir)
			copyUriToFile(this, fileUri, destinationFile)

			if (side == "cover") {
				// The preview loads from the source URI, while the stored cover path is the cache
				// copy.
				Picasso.get().load(fileUri).resize(cover_preview_x, cover_preview_y).centerInside().into(coverImage)
				ivCrBookCoverPlus?.visibility = View.GONE
				ivCrBookCoverEdit?.visibility = View.VISIBLE
				uiModel.bookCoverURI = destinationFile.path
				CreateBookCache.storeBookCoverURI(applicationContext, uiModel.bookCoverURI)
			} else if (side == "right") {
				myEasyAdapter?.let { adapter ->
					if (tempPageRowItemPosition == adapter.count - 1) { /* this is the page on the end, we need to add a new page for the user */
						addNewEmptyPageRow()
					}
					adapter.getItem(tempPageRowItemPosition).setEditRight(true)
					adapter.getItem(tempPageRowItemPosition).setUriStringRight(destinationFile.path)
					adapter.getItem(tempPageRowItemPosition).setPosition(tempPageRowItemPosition)
					adapter.notifyDataSetChanged()
				}
			} else {
				myEasyAdapter?.let { adapter ->
					adapter.getItem(tempPageRowItemPosition).setEditLeft(true)
					adapter.getItem(tempPageRowItemPosition).setUriStringLeft(destinationFile.path)
					adapter.getItem(tempPageRowItemPosition).setPosition(tempPageRowItemPosition)
					adapter.notifyDataSetChanged()
				}
			}
			return true
		} catch (e: IOException) {
			e.printStackTrace()
		}

		return false
	}

	/**
	 * Only clears the slot. On save in edit mode, removeSurplusFiles deletes stored files that no
	 * row refers to any more.
	 */
	fun removePhoto(position: Int, side: String) {
		if(side == "left"){
			myEasyAdapter?.getItem(position)?.setUriStringLeft("")
			myEasyAdapter?.getItem(position)?.setEditLeft(false)
		} else if (side == "right"){
			myEasyAdapter?.getItem(position)?.setUriStringRight("")
			myEasyAdapter?.getItem(position)?.setEditRight(false)
		}
		myEasyAdapter?.notifyDataSetChanged()
	}

	/**
	 * Swaps every left/right pair of one row (text, image path, bookmark, layout, audio, size and
	 * edit flag) through a buffer value, then forces the right side visible.
	 */
	fun switchPages(rowPosition: Int) {
		myEasyAdapter?.let { adapter ->
			val bufSentence = adapter.getItem(rowPosition).getPageTextRight()
			adapter.getItem(rowPosition).setPageTextRight(adapter.getItem(rowPosition).getPageTextLeft())
			adapter.getItem(rowPosition).setPageTextLeft(bufSentence)

			val bufString = adapter.getItem(rowPosition).getUriStringRight()
			adapter.getItem(rowPosition).setUriStringRight(adapter.getItem(rowPosition).getUriStringLeft())
			adapter.getItem(rowPosition).setUriStringLeft(bufString)

			val bufBookmark = adapter.getItem(rowPosition).getRightBookmark()
			adapter.getItem(rowPosition).setRightBookmark(adapter.getItem(rowPosition).getLeftBookmark())
			adapter.getItem(rowPosition).setLeftBookmark(bufBookmark)

			val bufLayout = adapter.getItem(rowPosition).getRightLayout()
			adapter.getItem(rowPosition).setRightLayout(adapter.getItem(rowPosition).getLeftLayout())
			adapter.getItem(rowPosition).setLeftLayout(bufLayout)

			val bufAudio = adapter.getItem(rowPosition).getRightPageAudioUri()
			adapter.getItem(rowPosition).setRightPageAudioUri(adapter.getItem(rowPosition).getLeftPageAudioUri())
			adapter.getItem(rowPosition).setLeftPageAudioUri(bufAudio)

			val bufHeight = adapter.getItem(rowPosition).getHeightRight()
			adapter.getItem(rowPosition).setHeightRight(adapter.getItem(rowPosition).getHeightLeft())
			adapter.getItem(rowPosition).setHeightLeft(bufHeight)

			val bufBool = adapter.getItem(rowPosition).isEditRight()
			adapter.getItem(rowPosition).setEditRight(adapter.getItem(rowPosition).isEditLeft())
			adapter.getItem(rowPosition).setEditLeft(bufBool)

			val bufWidth = adapter.getItem(rowPosition).getWidthRight()
			adapter.getItem(rowPosition).setWidthRight(adapter.getItem(rowPosition).getWidthLeft())
			adapter.getItem(rowPosition).setWidthLeft(bufWidth)

			adapter.getItem(rowPosition).setVisibleRight(true)  /*make sure right item is filled after switch*/
			adapter.notifyDataSetChanged()
		}
	}

	/**
	 * Swaps a row with the one after it and renumbers both. Only positions 0 to count-2 do
	 * anything. Example: with 4 rows, moving 1 gives the order r0, r2, r1, r3, with r2 set to
	 * position 1 and r1 set to position 2.
	 */
	fun movePageRowDown(toBeMovedDownPosition: Int) {
		val myEasyAdapter = myEasyAdapter!!

		val count = myEasyAdapter.count

		if ((toBeMovedDownPosition in 0 until count - 1)) {

			val list = ArrayList<TempPageRow>()
			for (i: Int in 0 until count) {
				when (i) {
					toBeMovedDownPosition -> {
						myEasyAdapter.getItem(i + 1)?.let { list.add(it) }
						list[list.size - 1].setPosition(i)
					}
					toBeMovedDownPosition + 1 -> {
						myEasyAdapter.getItem(i - 1)?.let { list.add(it) }
						list[list.size - 1].setPosition(i)
					}
					else -> {
						myEasyAdapter.getItem(i)?.let { list.add(it) }
					}
				}
			}
			// The adapter and the view model get the same new list, so cache writes and saves see
			// the new order.
			myEasyAdapter.items = list
			uiModel.bookPages = list
			myEasyAdapter.notifyDataSetChanged()
		}
	}

	/**
	 * Decodes the hand-off file to check that it holds an image and to read its size; if decoding
	 * fails, nothing else happens. The cover gets a new cache copy and the temp file is kept. A
	 * page side gets a copy and the temp file is deleted. Example: slot 3 places the image on row
	 * 1, right side.
	 */
	private fun putIncomingImageInPreview(f: File, photoResult: Int, fromWhere: String) {
		var bitmap: Bitmap? = null

		try {
			bitmap = getBitmapFromFile(f)
		} catch (e: Exception) {
			e.printStackTrace()
		}

		bitmap?.let { bm: Bitmap ->
			coverHeight = bm.height
			coverWidth = bm.width
			when (photoResult) {
				photoResultCover -> { //photoResultCover is -1
					val newFileName = createCurrentCoverFileName()
					val file = File(myCacheDir, newFileName)
					uiModel.bookCoverURI = file.path
					CreateBookCache.storeBookCoverURI(applicationContext, uiModel.bookCoverURI)
					// The cover URI is stored before the copy.
					if(!file.exists()) { file.createNewFile() }
					f.copyTo(file, true)
					ivCrBookCoverPlus?.visibility = View.GONE
					ivCrBookCoverEdit?.visibility = View.VISIBLE
					Picasso.get().load(file).resize(cover_preview_x, cover_preview_y).centerInside().into(coverImage)
					layCrBCoverAudio?.visibility = View.VISIBLE

				}
				-2 -> {
					val description = getString(R.string.toastNotClearWhatHolds)
					toastLog(description)
				}
				else -> {
					val tempPageRowItemPosition = photoResult / 2
					when (photoResult % 2) {
						0 -> {
							val newFileName = createCurrentPageFileName()
							val file = File(myCacheDir, newFileName)
							if(!file.exists()) { file.createNewFile() }
							f.copyTo(file, true)
							// Deleting the temp file is why startTakePhotoWithPermission and
							// sendCoverEditIntent recreate it before use.
							f.delete()
							myEasyAdapter?.let { adapter ->
								adapter.getItem(tempPageRowItemPosition).setEditLeft(true)
								adapter.getItem(tempPageRowItemPosition).setUriStringLeft(file.path)
								adapter.getItem(tempPageRowItemPosition).setPosition(tempPageRowItemPosition)
								adapter.getItem(tempPageRowItemPosition).setVisibleRight(true)
								adapter.notifyDataSetChanged()
							}

						}
						else -> {
							val newFileName = createCurrentPageFileName()
							val file = File(myCacheDir, newFileName)
							if(!file.exists()) { file.createNewFile() }
							f.copyTo(file, true)
							f.delete()
							myEasyAdapter?.let { adapter ->
								if (tempPageRowItemPosition == adapter.count - 1) { /* this is the page on the end, we need to add a new page for the user */
									addNewEmptyPageRow()
								}
								adapter.getItem(tempPageRowItemPosition).setEditRight(true)
								adapter.getItem(tempPageRowItemPosition).setUriStringRight(file.path)
								adapter.getItem(tempPageRowItemPosition).setPosition(tempPageRowItemPosition)
								adapter.notifyDataSetChanged()
							}

						}
					}
				}
			}
		}
	}

	/**
	 * Each name is the current milliseconds followed by three random characters, so two files made
	 * in the same millisecond still differ.
	 */
	private fun createCurrentPageFileName(): String {
		return "page_" + System.currentTimeMillis() + randomChars() + ".jpg"
	}

	private fun createCurrentAudioFileName(): String {
		return "audio_" + System.currentTimeMillis() + randomChars() + ".amr"
	}

	private fun randomChars(): String {
		// Takes the first three hex characters of a random UUID.
		val uuid = UUID.randomUUID().toString()
		return uuid.substring(0, 3)
	}

	internal fun createCurrentCoverFileName(): String {
		return coverFileName + "_" + System.currentTimeMillis() + randomChars() + ".jpg"
	}

	/**
	 * Decodes with default options. A null bitmap shows a toast and is returned as it is.
	 */
	@Throws(Exception::class)
	private fun getBitmapFromFile(f: File): Bitmap? {
		val options = BitmapFactory.Options()
		val bm = BitmapFactory.decodeFile(f.absolutePath, options)
		if (bm == null) {
			val description = getString(R.string.toastNoImageFound)
			toastLog(description)
		}
		return bm
	}

	private fun toastLog(description: String) {
		Toast.makeText(this, description, Toast.LENGTH_SHORT).show()
	}

	private fun addNewEmptyPageRow() {
		// The new row's position number is the size of uiModel.bookPages before the add.
		myEasyAdapter?.addItem(TempPageRow(uiModel.bookPages.size))
	}

	/**
	 * Inserts an empty row at the given index, which must be between 0 and count. Later rows shift
	 * up by one and are renumbered. Example: with count 3 and position 1 the result is r0, new(1),
	 * r1 as 2, r2 as 3.
	 */
	fun addNewEmptyPageRow(toBeAddedRowPosition: Int) {
		val myEasyAdapter = myEasyAdapter ?: return
		val count = myEasyAdapter.count

		var list = ArrayList<TempPageRow>()
		for (i: Int in 0..count) {
			when {
				i == toBeAddedRowPosition -> {
					list.add(TempPageRow(i))
				}
				(i < toBeAddedRowPosition) -> {
					list.add(myEasyAdapter.getItem(i))
				}
				(i > toBeAddedRowPosition) -> {
					list.add(myEasyAdapter.getItem(i - 1))
					list[list.size - 1].setPosition(i)
				}
			}
		}
		myEasyAdapter.items = list
		uiModel.bookPages = list
		myEasyAdapter.notifyDataSetChanged()
	}

	/**
	 * Drops one row and renumbers the rest. supply counts the rows skipped so far. Example: with 4
	 * rows, removing 1 leaves r0 at 0, r2 at 1 and r3 at 2. An index outside the list removes
	 * nothing.
	 */
	fun removePageRow(toBeRemovedRowPosition: Int) {
		val count = myEasyAdapter!!.count

		var supply = 0
		val list = ArrayList<TempPageRow>()
		for (i: Int in 0 until count) {
			if (i == toBeRemovedRowPosition) {
				supply ++
			} else {
				myEasyAdapter?.getItem(i)?.let { list.add(it) }
				list[list.size - 1].setPosition(i - supply)
			}
		}
		myEasyAdapter?.items = list
		uiModel.bookPages = list
		myEasyAdapter?.notifyDataSetChanged()
	}

	/**
	 * Steps run in a fixed order. The text fields are written first, which gives a new book its
	 * id. saveCover needs that id for the folder name. Page photos and audio are then copied out
	 * of the cache. Stale files are removed while the stored pages still hold their old paths.
	 * Only then are Page records written, extra pages deleted and the book saved. A null book
	 * skips everything.
	 */
	private fun saveBookWithPermission() {
		val model = uiModel  /*loads viewmodel*/
		val book = putEditTextsDataInDatabase(model)
		if (book != null) {
			val coverSaved = saveCover(model, book)
			val temp = ArrayList<TempPageRow>()
			// temp holds the same TempPageRow objects as the adapter, so the path rewrites made
			// below also change the visible rows.
			for (i in 0 until myEasyAdapter!!.count) {
				temp.add(myEasyAdapter!!.getItem(i))
			}
			val photosSaved = adapterSaveNewPhotos(temp, book)
			val audioSaved = adapterSaveNewAudio(temp, book)
			if (coverSaved && photosSaved && audioSaved) {
				removeSurplusFiles(model, temp)
				if(!MigrateUtil.migrationHappened(this)) {
					if(Book.migrateAllBooksCacheToTemp()){
						MigrateUtil.setMigrationHappened(this)
					}
				}
			} else {
				toast(this, R.string.not_enough_space_to_save)
				if(Book.migrateAllBooksCacheToTemp()){
					MigrateUtil.setMigrationHappened(this)
				}
				cacheDir.deleteRecursively()
				CreateBookCache.clear(this)
				finish()
				return
			}
			adapterStoreNewData(model, book, temp)
			removeSurplusData(model, book, temp)
			book.save()
			// Only the entries listed directly in myCacheDir are deleted.
			val myAppFiles = myCacheDir.listFiles()
			if (myAppFiles != null) {
				for(myAppFile in myAppFiles){
					myAppFile.delete()
				}
			}
			CreateBookCache.clear(this)
			if (model.mode == "edit") finish()
			else goToBookViewActivity(book)
		}
	}

	private fun saveBook() {
		saveBookWithPermission()
	}

	/**
	 * Only paths containing "/cache/" are copied into the book folder. On success the cache copy
	 * is deleted and the row gets the new path. The first failure returns false, and rows handled
	 * before it keep their rewritten paths.
	 */
	private fun adapterSaveNewAudio(temp: ArrayList<TempPageRow>, toBeSavedBook: Book): Boolean {
		for (i in 0 until temp.size) {
			if (isInCache(temp[i].getLeftPageAudioUri())) {
				var saveResult = saveNewAudio(temp[i].getLeftPageAudioUri(), toBeSavedBook)
				val newUri = saveResult.path
				if (saveResult.success) {
					File(temp[i].getLeftPageAudioUri()).delete()
					temp[i].setLeftPageAudioUri(newUri)
				} else {
					return false
				}
			}
			if (isInCache(temp[i].getRightPageAudioUri())) {
				var saveResult = saveNewAudio(temp[i].getRightPageAudioUri(), toBeSavedBook)
				val newUri = saveResult.path
				if (saveResult.success) {
					File(temp[i].getRightPageAudioUri()).delete()
					temp[i].setRightPageAudioUri(newUri)
				} else {
					return false
				}
			}
		}
		return true
	}

	private fun goToBookViewActivity(toBeSavedBook: Book) {
		val reading = Intent(this, BookViewActivity::class.java)
		// The viewer is opened with the id of the book just saved, and this screen then finishes.
		reading.putExtra("BookId", toBeSavedBook.id.toLong())
		startActivity(reading)
		finish()
	}

	private fun removeSurplusData(model: CreateBookViewModel, toBeSavedBook: Book, temp: ArrayList<TempPageRow>) {
		// In edit mode, stored pages whose list index is beyond the new row count are deleted.
		// Example: 5 stored pages and 3 rows delete the pages at indices 3 and 4.
		if (model.mode == "edit") {
			val savedPages = toBeSavedBook.pages()
			for (j in 0 until savedPages.size) {
				if (j >= temp.size) {
					savedPages[j].delete()
				}
			}
		}
	}

	/**
	 * In create mode each row becomes a new Page with its row index. In edit mode stored pages are
	 * updated in place by list index, and rows beyond the stored count become new pages.
	 */
	private fun adapterStoreNewData(model: CreateBookViewModel, toBeSavedBook: Book, temp: ArrayList<TempPageRow>) {
		if (model.mode == "create") {
			for (i in 0 until temp.size) {
				val rightLayout = temp[i].getRightLayout()
				val leftLayout = temp[i].getLeftLayout()
				val page = Page(toBeSavedBook, i, temp[i].getUriStringLeft(), temp[i].getUriStringRight(), temp[i].getWidthLeft(), temp[i].getWidthRight(), temp[i].getHeightLeft(), temp[i].getHeightRight(), temp[i].getLeftPageAudioUri(), temp[i].getRightPageAudioUri(), temp[i].getPageTextLeft(), temp[i].getPageTextRight(), leftLayout, rightLayout)
				page.leftBookmark = temp[i].getLeftBookmark()
				page.rightBookmark = temp[i].getRightBookmark()
				page.save()
			}
		} else if (model.mode == "edit") {
			val savedPages = toBeSavedBook.pages()
			for (i in 0 until temp.size) {
				if (i < savedPages.size) {
					val rightLayout = temp[i].getRightLayout()
					val leftLayout = temp[i].getLeftLayout()
					val leftBookmark = temp[i].getLeftBookmark()
					val rightBookmark = temp[i].getRightBookmark()
					savedPages[i].update(toBeSavedBook, i, temp[i].getUriStringLeft(), temp[i].getUriStringRight(), temp[i].getWidthLeft(), temp[i].getWidthRight(), temp[i].getHeightLeft(), temp[i].getHeightRight(), temp[i].getLeftPageAudioUri(), temp[i].getRightPageAudioUri(), temp[i].getPageTextLeft(), temp[i].getPageTextRight(), leftBookmark, rightBookmark, leftLayout, rightLayout)
					savedPages[i].save()
				} else {
					val rightLayout = temp[i].getRightLayout()
					val leftLayout = temp[i].getLeftLayout()
					val page = Page(toBeSavedBook, i, temp[i].getUriStringLeft(), temp[i].getUriStringRight(), temp[i].getWidthLeft(), temp[i].getWidthRight(), temp[i].getHeightLeft(), temp[i].getHeightRight(), temp[i].getLeftPageAudioUri(), temp[i].getRightPageAudioUri(), temp[i].getPageTextLeft(), temp[i].getPageTextRight(), leftLayout, rightLayout)
					page.leftBookmark = temp[i].getLeftBookmark()
					page.rightBookmark = temp[i].getRightBookmark()
					page.save()
				}
			}
		}
	}

	/**
	 * Files are written to the book's private directory named by MyApplication.getBookFolder. A
	 * cover file or cover audio file still in the cache is copied there under a fresh name, and in
	 * edit mode the old file is deleted. A file already stored keeps its path. A missing file
	 * deletes the old one in edit mode and stores "". Returns false only when a copy throws.
	 */
	private fun saveCover(model: CreateBookViewModel, toBeSavedBook: Book): Boolean {
		val directory: File = getDir(MyApplication.getBookFolder(toBeSavedBook.id), Context.MODE_PRIVATE)
		var collectedAudioURI = ""
		var collectedCoverURI = ""

		val fileSource = File(model.bookCoverAudioURI)
		if (fileSource.exists()) {
			if (isInCache(model.bookCoverAudioURI)) {
				val audioFileName = createCurrentAudioFileName()
				val destinationFile = File(directory.path + File.separator + audioFileName)
				try {
					if (!destinationFile.exists()) destinationFile.createNewFile()
					fileSource.copyTo(destinationFile, true)
				} catch (e: IOException) {
					e.printStackTrace()
					return false
				}
				if (model.mode == "edit") {
					toBeSavedBook.coverAudioURI?.let { File(it).delete() }
				}
				collectedAudioURI = destinationFile.path
			} else {
				collectedAudioURI = fileSource.path
			}
		} else {
			if (model.mode == "edit") {
				// A null stored URI becomes an empty path before delete is called.
				File(toBeSavedBook.coverAudioURI ?: "").delete()
			}
		}

		val coverFileSource = File(model.bookCoverURI)
		if (coverFileSource.exists()) {
			if (isInCache(model.bookCoverURI)) {
				val newFileName = createCurrentCoverFileName()
				val coverFileDest = File(directory.path + File.separator + newFileName)
				if (!coverFileDest.exists()) coverFileDest.createNewFile()
				try {
					coverFileSource.copyTo(coverFileDest, true)
				} catch (e: IOException) {
					e.printStackTrace()
					return false
				}
				if (model.mode == "edit") {
					File(toBeSavedBook.coverURIString).delete()
				}
				collectedCoverURI = coverFileDest.path
			} else {
				collectedCoverURI = coverFileSource.path
			}
		} else {
			if (model.mode == "edit") {
				File(toBeSavedBook.coverURIString).delete()
			}
		}

		toBeSavedBook.coverAudioURI = collectedAudioURI
		toBeSavedBook.coverURIString = collectedCoverURI
		// The stored cover size is always the preview size, not the measured coverWidth and
		// coverHeight.
		toBeSavedBook.coverHeight = cover_preview_y
		toBeSavedBook.coverWidth = cover_preview_x
		toBeSavedBook.save()
		return true
	}

	/**
	 * An empty title becomes "My book". In create mode a blank Author is saved first so the new
	 * Book can refer to it. The author's name is set and saved again, and the book is saved so it
	 * gets an id. In edit mode the loaded book and its author are updated. Returns null only if no
	 * book was loaded.
	 */
	private fun putEditTextsDataInDatabase(model: CreateBookViewModel): Book? {
		val newDescription = etCrBDescription?.text.toString()
		val newAuthName = etCrBAuthor?.text.toString()
		val newBookName = if (etCrBTitle?.text.toString() != "") etCrBTitle?.text.toString() else "My book"
		var newAuth: Author
		val thisBook: Book?
		if (model.mode == "create") {
			newAuth = Author("", "")
			newAuth.save()
			thisBook = Book("", "", newAuth)
			thisBook.name = newBookName
			thisBook.description = newDescription
			newAuth = thisBook.author
			newAuth.name = newAuthName
			newAuth.save()
			thisBook.save()
		} else {
			model.thisBook?.name = newBookName
			model.thisBook?.description = newDescription
			model.thisBook?.author?.name = newAuthName
			model.thisBook?.author?.save()
			model.thisBook?.save()
			thisBook = model.thisBook
		}
		return thisBook
	}

	/**
	 * Edit mode only. Collects the image and audio paths of the stored pages and every path the
	 * rows still use, then deletes any stored file no row refers to. The lists grow across pages,
	 * so each pass rechecks the earlier pages' paths too. By this point the row paths have already
	 * been moved out of the cache.
	 */
	private fun removeSurplusFiles(model: CreateBookViewModel, temp: ArrayList<TempPageRow>) {
		if (model.mode != "edit") {
			return
		}
		val pagesOfBook = ArrayList<String?>()
		val audioPagesOfBook = ArrayList<String?>()
		val tempPages = ArrayList<String?>()
		val audioTempPages = ArrayList<String?>()
		val toBeSavedBookPages = model.thisBook?.pages()
		if (toBeSavedBookPages != null) {
			for (i in toBeSavedBookPages.indices) {
				val page = toBeSavedBookPages[i]
				for (j in 0 until temp.size) {
					pagesOfBook.add(page.getRightURIString())
					pagesOfBook.add(page.getLeftURIString())
					tempPages.add(temp[j].getUriStringRight())
					tempPages.add(temp[j].getUriStringLeft())
					audioPagesOfBook.add(page.getRightPageAudioUri())
					audioPagesOfBook.add(page.getLeftPageAudioUri())
					audioTempPages.add(temp[j].getRightPageAudioUri())
					audioTempPages.add(temp[j].getLeftPageAudioUri())
				}
				for (path in pagesOfBook) {
					if (!tempPages.contains(path)) {
						if (File(path).exists()) {
							File(path).delete()
						}
					}
				}
				for (path in audioPagesOfBook) {
					if (!audioTempPages.contains(path)) {
						if (File(path).exists()) {
							File(path).delete()
						}
					}
				}
			}
		}
	}

	/**
	 * Same rules as adapterSaveNewAudio, applied to the left and right image paths.
	 */
	private fun adapterSaveNewPhotos(temp: ArrayList<TempPageRow>, toBeSavedBook: Book): Boolean {
		for (i in 0 until temp.size) {
			if (isInCache(temp[i].getUriStringLeft())) {
				var saveResult = saveNewPhoto(temp[i].getUriStringLeft(), toBeSavedBook)
				val newUri = saveResult.path
				if (saveResult.success) {
					File(temp[i].getUriStringLeft()).delete()
					temp[i].setUriStringLeft(newUri)
				} else {
					return false
				}
			}
			if (isInCache(temp[i].getUriStringRight())) {
				var saveResult = saveNewPhoto(temp[i].getUriStringRight(), toBeSavedBook)
				val newUri = saveResult.path
				if (saveResult.success) {
					File(temp[i].getUriStringRight()).delete()
					temp[i].setUriStringRight(newUri)
				} else {
					return false
				}
			}
		}
		return true
	}

	private fun isInCache(path: String): Boolean {
		// A plain substring test, so any path with a "cache" directory segment counts, myCacheDir
		// included.
		return path.contains("/cache/")
	}

	/**
	 * Pairs the resulting path with whether the file ended up in place.
	 */
	data class SaveResult(val path: String, val success: Boolean)
	/**
	 * Copies an existing source into the book folder under a new audio name. Success is then
	 * judged by whether the final path exists, so a source file that is missing counts as a
	 * failure.
	 */
	private fun saveNewAudio(uri: String, toBeSavedBook: Book): SaveResult {
		var path = uri
		if ("" != path) { //we had a copy in cache so we need to copy again to storage
			val sourceAudio = File(path)
			if (sourceAudio.exists()) {
				val directory = getDir(MyApplication.getBookFolder(toBeSavedBook.id), Context.MODE_PRIVATE)
				val newFileName = createCurrentAudioFileName()
				val destAudio = File(directory.path + File.separator + newFileName)
				if (!destAudio.exists()) destAudio.createNewFile()
				try {
					sourceAudio.copyTo(destAudio, true)
				} catch (e: IOException) {
					e.printStackTrace()
					return SaveResult("", false)
				}
				path = destAudio.path
			}
		}
		if(File(path).exists()){
			return SaveResult(path, true)
		} else {
			return SaveResult(path, false)
		}
	}

	/**
	 * Unlike saveNewAudio, a source file that is missing counts as success and its path is kept.
	 * Only a copy exception fails.
	 */
	private fun saveNewPhoto(uri: String, toBeSavedBook: Book): SaveResult {
		var path = uri
		if ("" != path) {
			val fileSource = File(path)
			if (!fileSource.exists()) {
				return SaveResult(path, true) //there was no file so this is not a failure
			}
			val directory = getDir(MyApplication.getBookFolder(toBeSavedBook.id), Context.MODE_PRIVATE)
			val newFileName = createCurrentPageFileName()
			val fileDest = File(directory, newFileName)
			if (!fileDest.exists()) fileDest.createNewFile()
			try {
				fileSource.copyTo(fileDest, true)
			} catch (e: IOException) {
				e.printStackTrace()
				return SaveResult(path, false)
			}
			path = fileDest.path
		}
		return SaveResult(path, true)
	}

	private fun getRealPathFromURI(context: Context, contentUri: Uri): String? {
		// The String? return type means a URI can come back with no path.
		return FileUtil.getSmartFilePath(context, contentUri)
	}

	/**
	 * Deletion happens only after the user confirms and only for a loaded book. The bookshelf is
	 * opened with FLAG_ACTIVITY_CLEAR_TOP, which removes the activities above it when it is
	 * already in the task.
	 */
	private fun deleteBook() {
		AlertDialog.Builder(this)
			.setTitle(getString(R.string.delete_book))
			.setPositiveButton(getString(R.string.optionYesDeleteBook)) { _, _ ->
				if(uiModel.thisBook != null){
					val bookId = uiModel.thisBook!!.id

					MyApplication.deleteBookDataAndFiles(
						baseContext,
						bookId
					)
					val mainScreenIntent = Intent(this, MyBookshelfActivity::class.java)
					mainScreenIntent.addFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP
					)
					startActivity(mainScreenIntent)
				}
			}
			.setNegativeButton(getString(R.string.no)) { _, _ -> }
			.show()
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean { // Inflate the menu; this adds items to the action bar if it is present.
		// Create and edit mode inflate different menu resources.
		if(uiModel.mode == "edit"){
			menuInflater.inflate(R.menu.create_book_edit, menu)
		} else {
			menuInflater.inflate(R.menu.create_book, menu)
		}
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean { // Handle action bar item clicks here.
		when (item.itemId) {
			R.id.action_savebook -> {
				saveBook()
				return true
			}
			R.id.action_deletebook -> {
				deleteBook()
				return true
			}
			// The up button behaves like back and offers the save dialog when there are changes.
			android.R.id.home -> {
				leaveActivity()
				return true
			}
		}
		return super.onOptionsItemSelected(item)
	}

	override fun onBackPressed() {
		// With unsaved changes, the dialog decides between saving and discarding.
		if(uiModel.somethingChanged){
			showSaveChangesDialog()
		} else {
			super.onBackPressed()
		}
	}

	private fun showSaveChangesDialog() {
		val dialog = DialogSaveChanges()
		dialog.show(supportFragmentManager, "saveChangesDialog")
	}

	private fun leaveActivity() {
		if(uiModel.somethingChanged){
			showSaveChangesDialog()
		} else {
			finish()
		}
	}

	/**
	 * Saving from the dialog runs the same path as the save button.
	 */
	override fun onSaveChanges() {
		saveBook()
	}

	override fun onDontSaveChanges() {
		// Discarding clears the cached draft, so the next visit loads the book fresh.
		CreateBookCache.clear(this)
		finish()
	}

	/**
	 * All subscribers run on the main thread and forward to the matching row operation.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onStorePagesInCacheEvent(event: StorePagesInCacheEvent){
		CreateBookCache.storeBookPages(this, uiModel.bookPages)
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onRemoveRowEvent(event: RemoveRowEvent){
		removePageRow(event.position)
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onRemovePhotoEvent(event: RemovePhotoEvent){
		removePhoto(event.position, event.side)
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onAddAudioEvent(event: AddAudioEvent){
		val selectIntent = Intent()
		selectIntent.type = "audio/*"
		selectIntent.action = Intent.ACTION_GET_CONTENT
		audioIntentLauncher.launch(Intent.createChooser(selectIntent, "Select Audio "))
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onRecordAudioEvent(event: RecordAudioEvent){
		startRecordAudio(event.textWithPage)
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onMovePageRowDownEvent(event: MovePageRowDownEvent){
		movePageRowDown(event.position)
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onSwitchPagesEvent(event: SwitchPagesEvent){
		switchPages(event.position)
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onAddNewEmptyPageRowEvent(event: AddNewEmptyPageRowEvent){
		addNewEmptyPageRow(event.position)
	}

	override fun onStart() {
		super.onStart()
		// Registration lasts from onStart to onStop, so events posted while the activity is
		// stopped are not delivered to it.
		EventBus.getDefault().register(this)
	}

	override fun onStop() {
		super.onStop()
		EventBus.getDefault().unregister(this)
	}
}
