/*
 * Records one microphone clip into a fixed MP4 file in the external cache, lets the user play it
 * back, and reports to the caller whether anything was recorded. Pressing Record checks
 * permissions, then configures the MediaRecorder and starts a Handler loop that redraws the Record
 * button's label as a level meter every 150 ms. Stop ends the recorder and the loop, then enables
 * Play and Done. The isRecording flag and the nullable recorder are shared state that Stop,
 * Cancel, Back, onDestroy and the failure path all use to end a recording. A non-empty "text"
 * extra is shown above the buttons.
 */
package com.mimevia.tools.mypicturebooks

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import java.io.IOException

class RecordAudioActivity : Activity() {

    private lateinit var bRecordCancel: Button
    private lateinit var bRecordDone: Button
    private lateinit var bRecordPlay: Button
    private lateinit var bRecordRecord: Button
    private lateinit var bRecordStop: Button
    private lateinit var tvTextWithAudio: TextView

    /**
     * Set before the recorder is prepared and cleared by stopRecordingIfNeeded or
     * endFailedRecording, so MediaRecorder.stop() is only called while this is true.
     */
    private var isRecording = false

    /**
     * Flips between 0 and 1 on each tick, so the label gains an extra trailing dot every other
     * frame and appears to blink.
     */
    private var toggleRecordingAnimation: Int = 0
    /**
     * Set by stop() and read only by done() to choose RESULT_OK over RESULT_CANCELED.
     */
    private var somethingIsRecorded: Boolean = false

    /**
     * Null after a recording ends or fails; recordWithPermission creates a new one when it is
     * null.
     */
    private var myAudioRecorder: MediaRecorder? = MediaRecorder()
    /**
     * Every recording writes to this same path, so a new recording replaces the previous file.
     */
    private lateinit var outputFile: String

    //buttons:
    private val imStopDark = R.drawable.ic_action_stop_dark
    /**
     * The dark icons go with disabled buttons and the plain icons with enabled ones.
     */
    private val imPlayDark = R.drawable.ic_action_play_dark
    private val imRecordDark = R.drawable.ic_action_dot_dark
    private val imDoneDark = R.drawable.ic_action_accept_dark
    private val imStop = R.drawable.ic_action_stop
    private val imPlay = R.drawable.ic_action_play
    private val imRecord = R.drawable.ic_action_dot
    private val imDone = R.drawable.ic_action_accept

    //Handler for amplitude:
    private val mHandler = Handler()

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        val id = item.itemId

        return if (id == R.id.action_settings) {
            true
        } else super.onOptionsItemSelected(item)

    }

    // Shows the current input level on the record button, refreshed every 150 ms:
    private val runnable = object : Runnable {
        @SuppressLint("SetTextI18n")
        override fun run() {
            if (myAudioRecorder != null) {
                // maxAmplitude is the peak since the last call, and dividing by 32767 gives a
                // ratio of at most 1, so the result is 0 dB or less. For example, 3277 gives about
                // 0.1, so log10 is -1, the level is -20 dB, and the label gets four dots. A
                // reading of 0 gives log10 of -Infinity, which toInt turns into Int.MIN_VALUE, so
                // it falls in the lowest bucket.
                val amplitude = (Math.log10(myAudioRecorder!!.maxAmplitude / 32767.0) * 20).toInt() // Calculate the amplitude in dB
                val amplitudeString: String
                amplitudeString = if (amplitude < -40) {
                    " ."
                } else if (amplitude >= -40 && amplitude < -30) {
                    " . ."
                } else if (amplitude >= -30 && amplitude < -20) {
                    " . . ."
                } else if (amplitude >= -20 && amplitude < -10) {
                    " . . . ."
                } else if (amplitude >= -10 && amplitude < -5) {
                    " . . . . ."
                } else if (amplitude >= -5 && amplitude <= 0) {
                    " . . . . . ."
                } else
                    ""

                if (toggleRecordingAnimation == 1) {
                    this@RecordAudioActivity.bRecordRecord.text = getString(R.string.bRecordRecording) + " " + amplitudeString
                    toggleRecordingAnimation = 0
                } else {
                    this@RecordAudioActivity.bRecordRecord.text = getString(R.string.bRecordRecording) + " " + amplitudeString + " ."
                    toggleRecordingAnimation = 1
                }
                // The loop reposts itself. It ends when removeCallbacks runs or when a tick finds
                // the recorder null.
                mHandler.postDelayed(this, 150)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record_audio)

        bindViews()

        // At start only Record and Cancel can be used.
        bRecordStop.setCompoundDrawablesWithIntrinsicBounds(imStopDark, 0, 0, 0)
        bRecordPlay.setCompoundDrawablesWithIntrinsicBounds(imPlayDark, 0, 0, 0)
        bRecordDone.setCompoundDrawablesWithIntrinsicBounds(imDoneDark, 0, 0, 0)

        bRecordDone.isEnabled = false
        bRecordStop.isEnabled = false
        bRecordPlay.isEnabled = false

        outputFile = "$externalCacheDir/myrecording.mp4"

        // BUTTON LISTENERS:

        bRecordRecord.setOnClickListener { record() }

        bRecordStop.setOnClickListener { stop() }

        // An IOException from setDataSource or prepare is only logged, and nothing plays.
        bRecordPlay.setOnClickListener {
            try {
                play()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        bRecordDone.setOnClickListener { done() }

        bRecordCancel.setOnClickListener { cancel() }

        // Only an empty extra hides the view. Any other value, including a missing extra, leaves
        // it visible.
        if (intent.getStringExtra("text") == "") {
            tvTextWithAudio.visibility = View.GONE
            tvTextWithAudio.text = ""
        } else {
            tvTextWithAudio.visibility = View.VISIBLE
            tvTextWithAudio.text = intent.getStringExtra("text")
        }
    }

    private fun bindViews() {
        bRecordRecord = findViewById(R.id.bRecordRecord)
        bRecordStop = findViewById(R.id.bRecordStop)
        bRecordPlay = findViewById(R.id.bRecordPlay)
        bRecordDone = findViewById(R.id.bRecordDone)
        bRecordCancel = findViewById(R.id.bRecordCancel)
        tvTextWithAudio = findViewById(R.id.tvTextWithAudio)
    }

    /**
     * Nulling the recorder after release makes the next recording build a fresh MediaRecorder.
     */
    private fun stopRecordingIfNeeded() {
        if (isRecording) {
            myAudioRecorder?.stop()
            myAudioRecorder?.release()
            myAudioRecorder = null
            isRecording = false
        }
    }

    /**
     * Done is enabled only after stop(), so no recording is active here.
     */
    private fun done() {
        mHandler.removeCallbacks(runnable)
        setResult(if (somethingIsRecorded) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
        finish()
    }

    /**
     * Stops any recording in progress before finishing, so the microphone is freed.
     */
    private fun cancel() {
        mHandler.removeCallbacks(runnable)
        stopRecordingIfNeeded()
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }


    fun toast(context: Context, messageId: Int) {
        Toast.makeText(context, getString(messageId), Toast.LENGTH_SHORT).show()
    }

    private fun record() {

        // RECORD_AUDIO permission is required in SDK 23 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both permissions are requested together. When either is missing, this click starts
            // no recording. A toast is shown first if the system advises a rationale.
            val permissions = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                recordWithPermission()
            } else {
                if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    toast(this, R.string.permission_required)
                }
                requestPermissions(permissions, 360)
            }
        } else recordWithPermission()

    }


    /**
     * The MediaRecorder setters follow its required order: source, then output format, then
     * encoder and file, and all of these come before prepare and start. A wrong order or a failed
     * prepare throws, and the catch blocks below handle it.
     */
    private fun recordWithPermission() {
        try {
            // The level loop is posted before the recorder starts. On failure, endFailedRecording
            // removes it again.
            mHandler.postDelayed(runnable, 150)

            isRecording = true

            // the previous recorder is released when a recording stops
            if (myAudioRecorder == null) {
                myAudioRecorder = MediaRecorder()
            }
            myAudioRecorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
            myAudioRecorder?.setAudioSamplingRate(44100)
            myAudioRecorder?.setAudioEncodingBitRate(96000)
            myAudioRecorder?.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            myAudioRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            myAudioRecorder?.setOutputFile(outputFile)
            myAudioRecorder?.prepare()
            myAudioRecorder?.start()

            // While recording, only Stop (and Cancel) is enabled.
            bRecordPlay.setCompoundDrawablesWithIntrinsicBounds(imPlayDark, 0, 0, 0)
            bRecordPlay.isEnabled = false
            bRecordRecord.setCompoundDrawablesWithIntrinsicBounds(imRecordDark, 0, 0, 0)
            bRecordRecord.isEnabled = false
            bRecordStop.setCompoundDrawablesWithIntrinsicBounds(imStop, 0, 0, 0)
            bRecordStop.isEnabled = true
            bRecordDone.setCompoundDrawablesWithIntrinsicBounds(imDoneDark, 0, 0, 0)
            bRecordDone.isEnabled = false
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            endFailedRecording()
        } catch (e: IOException) {
            e.printStackTrace()
            endFailedRecording()
        }

    }

    /**
     * A recorder that could not start is released, so the level loop ends and stop() is never
     * called on it.
     */
    private fun endFailedRecording() {
        mHandler.removeCallbacks(runnable)
        myAudioRecorder?.release()
        myAudioRecorder = null
        isRecording = false
    }

    /**
     * Releases the recorder before removing the loop. A tick in between would find the recorder
     * null and not repost itself.
     */
    private fun stop() {
        stopRecordingIfNeeded()
        mHandler.removeCallbacks(runnable)

        // UI
        bRecordRecord.text = getString(R.string.bRecordRecord)

        bRecordStop.setCompoundDrawablesWithIntrinsicBounds(imStopDark, 0, 0, 0)
        bRecordStop.isEnabled = false

        bRecordPlay.setCompoundDrawablesWithIntrinsicBounds(imPlay, 0, 0, 0)
        bRecordPlay.isEnabled = true

        bRecordRecord.setCompoundDrawablesWithIntrinsicBounds(imRecord, 0, 0, 0)
        bRecordRecord.isEnabled = true

        bRecordDone.setCompoundDrawablesWithIntrinsicBounds(imDone, 0, 0, 0)
        bRecordDone.isEnabled = true
        // Stop is enabled only while recording, so reaching this means a clip was written.
        somethingIsRecorded = true
    }

    @Throws(IllegalArgumentException::class, SecurityException::class, IllegalStateException::class, IOException::class)
    fun play() {
        // Each press creates a new player, which is released when it finishes. Quick repeated
        // presses play overlapping copies.
        val mediaPlayer = MediaPlayer()
        mediaPlayer.setDataSource(outputFile)
        mediaPlayer.prepare()
        mediaPlayer.setOnCompletionListener { it.release() }
        mediaPlayer.start()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.record_audio, menu)
        return true
    }

    override fun onDestroy() {
        // Leaving the screen in any way ends a recording and frees the microphone.
        mHandler.removeCallbacks(runnable)
        stopRecordingIfNeeded()
        // If a recording was stopped above, the recorder is already null. Otherwise this releases
        // the idle recorder.
        myAudioRecorder?.release()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // The default back handling then finishes the activity without a result set, which the
        // caller receives as RESULT_CANCELED.
        stopRecordingIfNeeded()
        super.onBackPressed()
    }
}
