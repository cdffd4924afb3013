package com.mimevia.tools.mypicturebooks

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.mimevia.tools.mypicturebooks.events.AddAudioEvent
import com.mimevia.tools.mypicturebooks.events.AddNewEmptyPageRowEvent
import com.mimevia.tools.mypicturebooks.events.MovePageRowDownEvent
import com.mimevia.tools.mypicturebooks.events.RecordAudioEvent
import com.mimevia.tools.mypicturebooks.events.RemovePhotoEvent
import com.mimevia.tools.mypicturebooks.events.RemoveRowEvent
import com.mimevia.tools.mypicturebooks.events.StorePagesInCacheEvent
import com.mimevia.tools.mypicturebooks.events.SwitchPagesEvent
import com.squareup.picasso.Picasso

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus

import uk.co.ribot.easyadapter.ItemViewHolder
import uk.co.ribot.easyadapter.PositionInfo
import uk.co.ribot.easyadapter.annotations.LayoutId
import uk.co.ribot.easyadapter.annotations.ViewId

/**
 * Binds one TempPageRow, which is a spread of two pages, to the row layout. Changes to the book
 * list are posted on EventBus rather than made here. The hosting context must be a
 * CreateBookActivity, because several handlers cast to it.
 */
@LayoutId(R.layout.create_page_item)
class CreatePageViewHolder(view: View) : ItemViewHolder<TempPageRow>(view) {

    @ViewId(R.id.etCrBookLeftText)
    private var etCrBookLeftText: EditText? = null
    @ViewId(R.id.etCrBookRightText)
    private var etCrBookRightText: EditText? = null
    @ViewId(R.id.tvPageItemNrLeft)
    private var tvPageItemNrLeft: TextView? = null
    @ViewId(R.id.tvPageItemNrRight)
    private var tvPageItemNrRight: TextView? = null
    @ViewId(R.id.ivCrPageRowBookmark)
    private var ivCrPageRowBookmark: ImageView? = null
    @ViewId(R.id.layCrPageRowBookmark)
    private var layCrPageRowBookmark: RelativeLayout? = null

    @ViewId(R.id.layCrBLeftPageAudio)
    private var layCrBLeftPageAudio: RelativeLayout? = null
    @ViewId(R.id.layCrBPageRightBlock)
    private var layCrBPageRightBlock: RelativeLayout? = null
    @ViewId(R.id.layCrBRightImageButton)
    private var layCrBRightImageButton: RelativeLayout? = null
    @ViewId(R.id.layCrBRightPageAudio)
    private var layCrBRightPageAudio: RelativeLayout? = null

    @ViewId(R.id.tvCrBookRowEdit)
    private var tvCrBookRowEdit: TextView? = null
    @ViewId(R.id.ivCrBookLeftPlus)
    private var ivCrBookLeftPlus: ImageView? = null
    @ViewId(R.id.ivCrBookRightPlus)
    private var ivCrBookRightPlus: ImageView? = null
    @ViewId(R.id.ivCrBookLeftEdit)
    private var ivCrBookLeftEdit: ImageView? = null
    @ViewId(R.id.ivCrBookRightEdit)
    private var ivCrBookRightEdit: ImageView? = null
    @ViewId(R.id.ivCrBLeftImage)
    private var ivCrBLeftImage: ImageView? = null
    @ViewId(R.id.ivCrBRightImage)
    private var ivCrBRightImage: ImageView? = null


    @ViewId(R.id.ivLeftLayoutOutDown)
    private var ivLeftLayoutOutDown: ImageView? = null
    @ViewId(R.id.ivLeftLayoutOutDownActive)
    private var ivLeftLayoutOutDownActive: ImageView? = null
    @ViewId(R.id.ivLeftLayoutInDown)
    private var ivLeftLayoutInDown: ImageView? = null
    @ViewId(R.id.ivLeftLayoutInDownActive)
    private var ivLeftLayoutInDownActive: ImageView? = null

    @ViewId(R.id.ivRightLayoutOutDown)
    private var ivRightLayoutOutDown: ImageView? = null
    @ViewId(R.id.ivRightLayoutOutDownActive)
    private var ivRightLayoutOutDownActive: ImageView? = null
    @ViewId(R.id.ivRightLayoutInDown)
    private var ivRightLayoutInDown: ImageView? = null
    @ViewId(R.id.ivRightLayoutInDownActive)
    private var ivRightLayoutInDownActive: ImageView? = null

    /**
     * A single "temp.jpg" in the external cache is shared by every row. It is the camera output
     * and also the copy handed to an editor, so each capture or edit overwrites it.
     */
    private lateinit var sentToIntentFile: File

    private var myCacheDir: File? = null
    /**
     * The menu texts are built once per holder. The dialog handlers compare selections against
     * these exact strings.
     */
    private val optionAddAudio = "+  " + str(R.string.optionAddAudio)
    private val optionRecordAudio = "●  " + str(R.string.optionRecordAudio)
    private val optionRemoveAudio = "✖  " + str(R.string.optionRemoveAudio)
    private val optionPlayAudio = "▶ " + str(R.string.optionPlayAudio)
    /**
     * audioItems is the full menu for a page that has audio; noAudioItems is for a page without
     * audio.
     */
    private val audioItems = arrayOf<CharSequence>(optionAddAudio, optionRecordAudio, optionPlayAudio, optionRemoveAudio)
    private val noAudioItems = arrayOf<CharSequence>(optionAddAudio, optionRecordAudio)

    private var thisContext: Context = view.context

    /**
     * Previews are scaled to fit inside 200 by 200 with the aspect ratio kept, so a 4000x3000
     * photo becomes 200x150.
     */
    private val resizePreviewX = 200
    private val resizePreviewY = 200

    @SuppressLint("SetTextI18n")
    /**
     * Sets the values of the page row in the views and binds their listeners
     */
    override fun onSetValues(tempPageRow: TempPageRow, positionInfo: PositionInfo) {

        // The lateinit file is assigned on every bind and again in setImageToPage, so it is
        // initialized before the photo and edit helpers read it.
        sentToIntentFile = File(context.externalCacheDir, "temp.jpg")

        val resources = thisContext.resources

        // for position 0
        val pageNrLeft = item.position * 2 + 1
        // for position 0
        val pageNrRight = item.position * 2 + 2
        // Displayed page numbers are 1-based. Row position p shows pages 2p+1 and 2p+2, so
        // position 0 shows 1 and 2, and position 3 shows 7 and 8.
        val pageNrLeftText = "" + pageNrLeft
        val pageNrRightText = "" + pageNrRight
        tvPageItemNrLeft?.text = pageNrLeftText
        tvPageItemNrRight?.text = pageNrRightText

        etCrBookLeftText?.setText(item.pageTextLeft)
        etCrBookRightText?.setText(item.pageTextRight)

        // The watcher writes straight into the bound item and asks for a cache save on every
        // change, so the stored pages follow each keystroke.
        etCrBookLeftText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                item.pageTextLeft = s.toString()
                // ask to store the pages in the cache
                EventBus.getDefault().post(StorePagesInCacheEvent())
            }
        })

        etCrBookRightText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                item.pageTextRight = s.toString()
                // ask to store the pages in the cache
                EventBus.getDefault().post(StorePagesInCacheEvent())
            }
        })

        // An empty audio uri means the page has no audio. The darker colour marks a page that has
        // audio.
        if (item.leftPageAudioUri == "")
            layCrBLeftPageAudio?.setBackgroundColor(resources.getColor(R.color.LightGrey))
        else
            layCrBLeftPageAudio?.setBackgroundColor(resources.getColor(R.color.LightSlateGray))
        if (item.rightPageAudioUri == "")
            layCrBRightPageAudio?.setBackgroundColor(resources.getColor(R.color.LightGrey))
        else
            layCrBRightPageAudio?.setBackgroundColor(resources.getColor(R.color.LightSlateGray))

        // the right page image is always shown
        ivCrBRightImage?.visibility = View.VISIBLE
        layCrBRightImageButton?.visibility = View.VISIBLE
        layCrBPageRightBlock?.setBackgroundColor(resources.getColor(R.color.LightGrey))

        if (item.isEditRight) {
            ivCrBookRightPlus?.visibility = View.GONE
            ivCrBookRightEdit?.visibility = View.VISIBLE
        } else {
            ivCrBookRightPlus?.visibility = View.VISIBLE
            ivCrBookRightEdit?.visibility = View.GONE
        }

        if (item.isEditLeft) {
            ivCrBookLeftPlus?.visibility = View.GONE
            ivCrBookLeftEdit?.visibility = View.VISIBLE
        } else {
            ivCrBookLeftPlus?.visibility = View.VISIBLE
            ivCrBookLeftEdit?.visibility = View.GONE
        }

        this.setBookmarkIcon()

        // An empty path shows the placeholder; otherwise Picasso loads the local file
        // asynchronously into the view.
        if (tempPageRow.uriStringLeft == "") {
            ivCrBLeftImage?.setImageResource(R.drawable.dr_empty)
        } else {
            Picasso.get()
                .load(File(tempPageRow.uriStringLeft))
                .resize(resizePreviewX, resizePreviewY).centerInside()
                .into(ivCrBLeftImage)
        }
        if (tempPageRow.uriStringRight == "") {
                ivCrBRightImage?.setImageResource(R.drawable.dr_empty)
        } else {
                Picasso.get()
                .load(File(tempPageRow.uriStringRight))
                    .resize(resizePreviewX, resizePreviewY).centerInside()
                .into(ivCrBRightImage)
        }

        // hide edit/remove row text if nothing to edit/remove
        if (item.hasContent) {
            tvCrBookRowEdit?.visibility = View.VISIBLE
        }
        else tvCrBookRowEdit?.visibility = View.GONE

        // The tags carry the bound row, so the click handlers can read it from the clicked view.
        layCrBLeftPageAudio?.tag = item
        layCrBRightPageAudio?.tag = item

        // Set for cr_b_left_page_audio
        layCrBLeftPageAudio?.setOnClickListener(View.OnClickListener { v ->
            // Tag contains item to which the function applies
            val item = v.tag as TempPageRow
            // Audio uses 0-based page indices, unlike the labels: left is 2p and right is 2p+1, so
            // position 2 gives 4 and 5. The position is read from the item bound at click time,
            // and the uri comes from the tag.
            setAudioToPage(this.item.position * 2, item.leftPageAudioUri, "left")
        })

        // Set for cr_b_right_page_audio
        layCrBRightPageAudio?.setOnClickListener(View.OnClickListener { v ->
            // Tag contains item to which the function applies
            val item = v.tag as TempPageRow
            setAudioToPage(this.item.position * 2 + 1, item.rightPageAudioUri, "right")
        })

        // toggle the bookmark of the row
        layCrPageRowBookmark?.setOnClickListener(View.OnClickListener {
            // Flips the flag in the bound item and refreshes only the icon, without a full rebind.
            item.rightBookmark = !item.rightBookmark
            this.setBookmarkIcon()
        })

        // set onclick for book edit row
        tvCrBookRowEdit?.setOnClickListener(View.OnClickListener {

            val optionAddPageRow = "+  " + str(R.string.optionAddPageRow)
            val optionMovePageRowDown = "↓  " + str(R.string.optionMovePageRowDown)
            val optionMovePageRowUp = "↑  " + str(R.string.optionMovePageRowUp)
            val optionSwitchPages = "⇄  " + str(R.string.optionSwitchPages)
            val optionRemovePageRow = "✖  " + str(R.string.optionRemovePageRow)

            val afterAudioItems = arrayOf<CharSequence>(optionAddPageRow, optionMovePageRowUp, optionMovePageRowDown, optionSwitchPages, optionRemovePageRow)

            val menuBuilder = AlertDialog.Builder(thisContext)
            menuBuilder.setItems(afterAudioItems) { _, item -> // item is the position of action selected
                val selectedMenuItem = afterAudioItems[item]
                // Choices are matched by their text, not by index, so reordering the array keeps
                // the mapping. Options with identical text would all resolve to the first matching
                // branch.
                when {
                    // The new empty row is requested directly after this one.
                    selectedMenuItem == optionAddPageRow -> EventBus.getDefault().post(AddNewEmptyPageRowEvent(this.item.position + 1))
                    // Moving up is expressed as moving the previous row down. On the first row the
                    // event therefore carries -1.
                    selectedMenuItem == optionMovePageRowUp -> EventBus.getDefault().post(MovePageRowDownEvent(this.item.position - 1))
                    selectedMenuItem == optionMovePageRowDown -> EventBus.getDefault().post(MovePageRowDownEvent(this.item.position))
                    selectedMenuItem == optionSwitchPages -> EventBus.getDefault().post(SwitchPagesEvent(this.item.position))
                    // Removing a row asks for confirmation first.
                    selectedMenuItem == optionRemovePageRow -> sureRemoveRowDialog()
                }
            }

            // after setting event listeners show dialog
            menuBuilder.show()
        })

        // Let tag of iv contain item to which the function applies
        ivCrBRightImage?.tag = item
        ivCrBLeftImage?.tag = item

        ivCrBRightImage?.setOnClickListener(View.OnClickListener { v ->
            // get id from tag
            val item = v.tag as TempPageRow
            // Image indices are 0-based, the same as audio: the right page is 2p+1, so position 3
            // gives 7.
            setImageToPage(item.position * 2 + 1, "right", this.item.uriStringRight )
        })

        ivCrBLeftImage?.setOnClickListener(View.OnClickListener { v ->
            // get id from tag
            val item = v.tag as TempPageRow
            // The left page is 2p; position 0 yields 0 by either branch.
            setImageToPage(if (item.position == 0) 0 else item.position * 2, "left", this.item.uriStringLeft)
        })

        // Any value other than "inDown" is shown as outDown. The active icon marks the current
        // choice, and the inactive icon of the other option stays tappable.
        if (this.item.leftLayout == "inDown") {
            ivLeftLayoutInDown?.visibility = View.GONE
            ivLeftLayoutInDownActive?.visibility = View.VISIBLE
            ivLeftLayoutOutDown?.visibility = View.VISIBLE
            ivLeftLayoutOutDownActive?.visibility = View.GONE
        }
        else {
            ivLeftLayoutInDown?.visibility = View.VISIBLE
            ivLeftLayoutInDownActive?.visibility = View.GONE
            ivLeftLayoutOutDown?.visibility = View.GONE
            ivLeftLayoutOutDownActive?.visibility = View.VISIBLE
        }
        if (this.item.rightLayout == "inDown") {
            ivRightLayoutInDown?.visibility = View.GONE
            ivRightLayoutInDownActive?.visibility = View.VISIBLE
            ivRightLayoutOutDown?.visibility = View.VISIBLE
            ivRightLayoutOutDownActive?.visibility = View.GONE
        }
        else {
            ivRightLayoutInDown?.visibility = View.VISIBLE
            ivRightLayoutInDownActive?.visibility = View.GONE
            ivRightLayoutOutDown?.visibility = View.GONE
            ivRightLayoutOutDownActive?.visibility = View.VISIBLE
        }

        // Each handler updates the icons directly and writes the choice into the bound item. The
        // icon states must mirror the bind-time logic above.
        this.ivLeftLayoutInDown?.setOnClickListener {
            this.ivLeftLayoutInDown?.visibility = View.GONE
            this.ivLeftLayoutInDownActive?.visibility = View.VISIBLE
            this.ivLeftLayoutOutDown?.visibility = View.VISIBLE
            this.ivLeftLayoutOutDownActive?.visibility = View.GONE
            item.leftLayout = "inDown"
        }
        this.ivLeftLayoutOutDown?.setOnClickListener {
            this.ivLeftLayoutInDown?.visibility = View.VISIBLE
            this.ivLeftLayoutInDownActive?.visibility = View.GONE
            this.ivLeftLayoutOutDown?.visibility = View.GONE
            this.ivLeftLayoutOutDownActive?.visibility = View.VISIBLE
            item.leftLayout = "outDown"
        }
        this.ivRightLayoutInDown?.setOnClickListener {
            this.ivRightLayoutInDown?.visibility = View.GONE
            this.ivRightLayoutInDownActive?.visibility = View.VISIBLE
            this.ivRightLayoutOutDown?.visibility = View.VISIBLE
            this.ivRightLayoutOutDownActive?.visibility = View.GONE
            item.rightLayout = "inDown"
        }
        this.ivRightLayoutOutDown?.setOnClickListener {
            this.ivRightLayoutInDown?.visibility = View.VISIBLE
            this.ivRightLayoutInDownActive?.visibility = View.GONE
            this.ivRightLayoutOutDown?.visibility = View.GONE
            this.ivRightLayoutOutDownActive?.visibility = View.VISIBLE
            item.rightLayout = "outDown"
        }
    }

    private fun setBookmarkIcon() {
        if (item.rightBookmark) {
            ivCrPageRowBookmark?.setImageResource(R.drawable.ic_bookmark_closed)
        } else
            ivCrPageRowBookmark?.setImageResource(R.drawable.ic_bookmark_open)
    }

    private fun setAudioToPage(picturePosition: Int, audioUri: String?, side: String) {

        // remember the page position, so the audio result can be assigned to the right page
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The index is stored before any dialog opens so the later audio result can find its page.
        // apply() updates the in-memory value at once and writes it to disk later.
        sharedPrefs.edit().putInt("audioresult", picturePosition).apply()

        // The page text is read once here, so Record uses the text as it was when the menu opened.
        val pageText : String = if (side == "left") item.pageTextLeft else item.pageTextRight

        // first handle if audiotag is set
        if (audioUri != null && audioUri != "") {

            // show dialog with option to add, record, play or remove audio
            val afterAudioMenuBuilder = AlertDialog.Builder(context)

            afterAudioMenuBuilder.setTitle(str(R.string.dialogTitleChangeAudio))

            // create event listener on the extracted functions or play audio function
            afterAudioMenuBuilder.setItems(this.audioItems) { dialog, item -> // item is the position of action selected
                val selectedAudioMenuItem = audioItems[item]
                // Play and Remove read the bound item at click time, not the uri passed in.
                when {
                    selectedAudioMenuItem == optionAddAudio -> {
                        EventBus.getDefault().post(AddAudioEvent())
                    }

                    selectedAudioMenuItem == optionRecordAudio -> {
                        EventBus.getDefault().post(RecordAudioEvent(pageText))
                    }

                    selectedAudioMenuItem == optionPlayAudio -> {
                        if (side == "left") MyApplication.playSound(this.item.leftPageAudioUri)
                        else MyApplication.playSound(this.item.rightPageAudioUri)
                    }

                    selectedAudioMenuItem == optionRemoveAudio -> {
                        if (side == "left") {
                            // An empty string is what marks a page as having no audio. The
                            // background is reset directly because no rebind happens.
                            this.item.leftPageAudioUri = ""
                            layCrBLeftPageAudio?.setBackgroundColor(MyApplication.getContext().resources.getColor(R.color.LightGrey))
                        } else {
                            this.item.rightPageAudioUri = ""
                            layCrBRightPageAudio?.setBackgroundColor(MyApplication.getContext().resources.getColor(R.color.LightGrey))
                        }
                    }
                }
            }

            // after setting event listeners show dialog
            afterAudioMenuBuilder.show()
        } else {
            // if no audio proceed to adding or recording audio
            recordOrSelectAudio(if (side == "left") item.pageTextLeft else item.pageTextRight)
        }
    }

    /**
     * show dialog to user with option to remove row
     */
    private fun sureRemoveRowDialog() {
        // Only the positive button posts RemoveRowEvent; the negative button just dismisses the
        // dialog.
        val builder = AlertDialog.Builder(context)
        builder.setTitle(str(R.string.dialogTitleSureDeleteRow))
        builder.setPositiveButton(builder.context.getString(R.string.yes_remove_row)) { dialog, which ->
            EventBus.getDefault().post(RemoveRowEvent(this.item.position))
        }
        builder.setNegativeButton(str(R.string.no)) { dialog, which ->
        }
        builder.show()
    }

    // let the user choose between adding an audio file or recording audio for the page text
    private fun recordOrSelectAudio(textWithAudio: String) {

        // start setting up listening dialog

        val selectAudioMenuBuilder = AlertDialog.Builder(context)

        selectAudioMenuBuilder.setTitle(str(R.string.dialogTitleAddAudio))

        // create event listener on the extracted functions
        selectAudioMenuBuilder.setItems(this.noAudioItems) { dialog, item -> // item is the position of action selected
            val selectedMenuItem = noAudioItems[item]
            // There are no play or remove entries here, because the page has no audio yet.
            when {
                selectedMenuItem == optionAddAudio -> EventBus.getDefault().post(AddAudioEvent())
                selectedMenuItem == optionRecordAudio -> EventBus.getDefault().post(RecordAudioEvent(textWithAudio))
            }

        }

        // after setting event listeners show dialog
        selectAudioMenuBuilder.show()
    }

    /**
     * Edit and Remove are offered only when a file exists at the path. Otherwise only taking a
     * photo or selecting files is offered.
     */
    private fun setImageToPage(picturePosition: Int, side: String, uriString: String) {
        sentToIntentFile = File(context.externalCacheDir, "temp.jpg")

        // remember the page position, so the photo result can be assigned to the right page
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The index is stored before the dialog opens so the photo result can be matched to its
        // page. The results arrive through launchers owned by CreateBookActivity.
        sharedPrefs.edit().putInt("photoresult", picturePosition).apply()

        // set skeleton-properties for a request through an outside intent
        val addRequestIntent =
            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        addRequestIntent.type = "image/*"


        // dialog menu with multiple options
        val optionTakePhoto = "◉  " + str(R.string.optionTakePhoto)
        val optionFromFiles = "+  " + str(R.string.optionSelectMultipleFiles)
        val optionEdit = "◪  " + str(R.string.optionEdit)
        val optionRemove = "✖  " + str(R.string.optionRemove)

        val prepareNewFileMenu = arrayOf<CharSequence>(optionTakePhoto, optionFromFiles)
        val prepareEditFileMenu = arrayOf<CharSequence>(optionTakePhoto, optionFromFiles, optionEdit, optionRemove)

        // check if uri is set
        val thisFile = File(uriString)

        // A stored path whose file no longer exists falls back to the add menu, so Edit and Remove
        // never run on a missing file.
        if (thisFile.exists()) {
            val menuBuilder = AlertDialog.Builder(thisContext)

            // make it possible to open the edit function only now for already existing uris
            menuBuilder.setTitle(str(R.string.dialogTitleChangePhoto))

            // create event listener on the extracted functions
            menuBuilder.setItems(prepareEditFileMenu) { dialog, item -> // item is the position of action selected
                val selectedMenuItem = prepareEditFileMenu[item]
                when {
                    selectedMenuItem == optionTakePhoto -> startTakePhotoIntent()
                    selectedMenuItem == optionFromFiles -> startSelectMultipleFilesIntent()
                    selectedMenuItem == optionEdit -> startEditIntent(uriString)
                    selectedMenuItem == optionRemove -> sureRemoveDialog(side)
                }
            }

            // after setting event listeners show dialog
            menuBuilder.show()
        } else {
            // no image yet: only offer taking a photo or selecting files

            val menuBuilder = AlertDialog.Builder(thisContext)

            menuBuilder.setTitle(str(R.string.dialogTitleAddPhoto))

            // create event listener on the extracted functions
            menuBuilder.setItems(prepareNewFileMenu) { dialog, item -> // item is the position of action selected
                val selectedMenuItem = prepareNewFileMenu[item]
                when {
                    selectedMenuItem == optionTakePhoto -> startTakePhotoIntent()
                    selectedMenuItem == optionFromFiles -> startSelectMultipleFilesIntent()
                }
            }

            // after setting event listeners show dialog
            menuBuilder.show()
        }
    }

    /**
     * Multiple selection is allowed. The result goes to filesIntentLauncher in CreateBookActivity.
     */
    private fun startSelectMultipleFilesIntent() {
        val thisLauncher = (thisContext as CreateBookActivity).filesIntentLauncher

        val intent = Intent()
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.action = Intent.ACTION_GET_CONTENT
        thisLauncher.launch(Intent.createChooser(intent, str(R.string.dialogTitleSelectFiles)))

    }

    private fun startTakePhotoIntent() {

        // runtime permissions are only needed from API 23 on
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {

            // All three permissions are requested, but only CAMERA and WRITE_EXTERNAL_STORAGE are
            // checked before launching. After a request the camera is not started here, and
            // nothing in this method retries.
            val permissions = arrayOf<String>(
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE
            )

            if (context.checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                // permission is granted, continue with code that needs permission
                startTakePhotoIntentWithPermission()
            } else {
                // permission is not granted yet
                // show explanation if the user hasn't permanently denied the permission (meaning he needs to go to settings to change permission)
                if ((context as CreateBookActivity).shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
                    // At most one toast is shown, even when both permissions have a rationale.
                    Toast.makeText(
                        context,
                        context.getString(R.string.permission_required),
                        Toast.LENGTH_SHORT
                    ).show()
                } else if ((context as CreateBookActivity).shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                ) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.permission_required),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // and request permission, with request code 370 for this request
                (context as CreateBookActivity).requestPermissions(permissions, 370)
            }
        }

        // older versions: no runtime permission needed
        else {
            startTakePhotoIntentWithPermission()
        }
    }
    /**
     * The target file is created first so the FileProvider uri points at an existing file. The
     * camera writes the photo into it through EXTRA_OUTPUT.
     */
    private fun startTakePhotoIntentWithPermission() {
        // prepare intenttakepicture for result
        if (!sentToIntentFile.exists()) sentToIntentFile.createNewFile()

        val thisLauncher = (thisContext as CreateBookActivity).takePhotoLauncher
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(
                MediaStore.EXTRA_OUTPUT,
                MyApplication.getUriViaFileProvider(thisContext, sentToIntentFile)
            )
            // This lets the camera app open the content uri.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        thisLauncher.launch(intent)
    }

    /**
     * show dialog to user with option to remove current image for chosen side
     */
    private fun sureRemoveDialog(side: String) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(str(R.string.dialogTitleSureRemovePhoto))
        builder.setPositiveButton(str(R.string.optionYesRemovePhoto)) { dialog, which -> EventBus.getDefault().post(RemovePhotoEvent(this.item.position, side)) }
        builder.setNegativeButton(str(R.string.no)) { dialog, which -> }
        builder.show()
    }

    /**
     * Start an edit intent for the image at the given path, based on a copy in the cache file
     */
    private fun startEditIntent(path: String) {

        val thisFile = File(path)

        // if the file is in the cache dir (mpb),
        // copy it to the cache file on which the edit intent will be based

        val uri = Uri.fromFile(thisFile)
        val fileSegments: List<String> = uri.getPathSegments()

        // A file whose parent directory is named mpb is copied straight away. For example,
        // .../cache/mpb/page3.jpg has segments [..., mpb, page3.jpg]. Any other path is copied
        // only if the file exists.
        if ((fileSegments.get(fileSegments.size - 2)) == "mpb") {

            if (!sentToIntentFile.exists())
                sentToIntentFile.createNewFile()

            // Overwrite is required because the target was just created or still holds an earlier
            // image.
            thisFile.copyTo(
                sentToIntentFile,
                true
            ) // should work if file exists and already is copied

            // create an intent on the cache file
            val editIntent = createEditIntent()

            // A chooser lets the user pick the editor each time.
            val thisLauncher = (thisContext as CreateBookActivity).editIntentLauncher
            thisLauncher.launch(Intent.createChooser(editIntent, null))
        } else { // file outside the cache dir

            // only an existing file can be edited
            if (thisFile.exists()) {
                copyForCacheAndStartIntent(thisFile)
            } else {
                Toast.makeText(context, str(R.string.toastNoUriSet), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Return an Editintent based on cachefile
     */
    private fun createEditIntent(): Intent {

        val intent = Intent(Intent.ACTION_EDIT)

        val fileUri = MyApplication.getUriViaFileProvider(thisContext, sentToIntentFile)

        intent.setDataAndType(fileUri, "image/*")
        // Write permission is granted as well, because the editor saves back to the same uri that
        // is passed as EXTRA_OUTPUT.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
        return intent
    }

    private val defaultScope = CoroutineScope(Dispatchers.Default)

    /**
     * Copy file to the cache file for the edit action intent and start this intent
     */
    private fun copyForCacheAndStartIntent(file: File?) {
        // prepare cache folder
        createCacheFolder()

        // copy file to cache
            if (file != null) {
                // The coroutine only defers the work. The copy and the launch both run on the UI
                // thread through runOnUiThread.
                defaultScope.launch {
                    val activity = thisContext as CreateBookActivity
                    activity.runOnUiThread {
                        if (!sentToIntentFile.exists()) sentToIntentFile.createNewFile()

                        file.copyTo(
                            sentToIntentFile,
                            true
                        ) // should work if file exists and already is copied

                        // start the edit intent on the cache file
                        val editIntent = createEditIntent()

                        val thisLauncher = (thisContext as CreateBookActivity).editIntentLauncher
                        thisLauncher.launch(Intent.createChooser(editIntent, null))
                    }
                }
            } else {
                toast("Problem: the file has no content (NULL)")
            }
    }

    // create the mpb folder in the external cache dir
    private fun createCacheFolder() {
        val externalCacheDir = thisContext.externalCacheDir

        // File ignores the slashes around the child name, so this is <cache>/mpb. mkdirs returns
        // false when the folder already exists, and that result is not used.
        val mpbCache = File(externalCacheDir, "/mpb/")
        mpbCache.mkdirs() // create folder(s)
        myCacheDir = mpbCache
    }

    // string-function as short hand
    private fun str(id: Int): String {
        // This uses the holder's context, so the property initializers above can call it during
        // construction.
        return context.getString(id)
    }

    private fun toast(text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    companion object
}
