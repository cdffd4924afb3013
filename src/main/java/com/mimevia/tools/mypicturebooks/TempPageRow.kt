package com.mimevia.tools.mypicturebooks

import java.io.File

class TempPageRow  {
    var uriStringRight = ""
    var uriStringLeft = ""
    var rightPageAudioUri = ""
    var leftPageAudioUri = ""
    var pageTextLeft = ""
    var pageTextRight = ""



    /**
     * Sizes start at 200 until real values are set or loaded.
     */
    var widthRight = 200
    var heightRight= 200

    var widthLeft = 200
    var heightLeft = 200

    var isVisibleRight = false
    private val isEmptyRight
        get() = (!File(uriStringRight).exists())

    private val isEmptyLeft
        get() = (!File(uriStringLeft).exists())

    /**
     * True when at least one side's path names a file that exists on disk. The disk is checked
     * again on every read, so deleting an image file changes the result.
     */
    val hasContent
        get() = (!isEmptyLeft || !isEmptyRight)

    var isEditLeft = false
    var isEditRight = false
    var leftLayout: String = "inDown"
    var rightLayout: String = "inDown"

    var position=0
    var leftBookmark=false
    var rightBookmark=false

    /**
     * Only the position is set; every other field keeps its default.
     */
    constructor(position:Int)   {
        this.position=position
    }

    constructor(position:Int, uriStringRight:String, uriStringLeft:String, widthRight:Int, heightRight:Int, widthLeft:Int, heightLeft:Int,
                isVisibleRight:Boolean, rightPageAudioUri:String, leftPageAudioUri:String, pageTextLeft:String, pageTextRight:String,
                leftBookmark:Boolean, rightBookmark:Boolean, leftLayout:String, rightLayout:String)   {
        this.position=position
        this.uriStringRight = uriStringRight
        this.widthRight = widthRight
        this.heightRight = heightRight
        this.uriStringLeft = uriStringLeft
        this.widthLeft = widthLeft
        this.heightLeft = heightLeft
        this.isVisibleRight = isVisibleRight
        this.pageTextLeft = pageTextLeft
        this.pageTextRight = pageTextRight
        this.leftPageAudioUri = leftPageAudioUri
        this.rightPageAudioUri = rightPageAudioUri
        this.leftBookmark = leftBookmark
        this.rightBookmark = rightBookmark
        this.leftLayout = leftLayout
        this.rightLayout = rightLayout
    }

    /**
     * Gson builds each row through this no-argument constructor when pages are loaded, so any
     * field missing from the stored JSON keeps the default above.
     */
    constructor(){

    }
}
