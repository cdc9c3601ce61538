package com.selnodex.adframe

import android.content.Context
import android.graphics.Color
import android.os.CountDownTimer
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.MediaController
import android.widget.RelativeLayout
import android.widget.VideoView
import com.selnodex.adframe.api.ApiFunc
import java.io.File
import java.io.IOException
import kotlin.random.Random
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows one image or video at a time from a playlist fetched for a module. A repeating 60-second
 * timer posts the module UID through ApiFunc. The callback compares the returned settings with the
 * ones in force, rebuilds mixList and reports the first item through onObjectReady. The host then
 * calls getNext to advance and receives onPlayNext. Item URLs join ipaddr, port and an uploads
 * folder chosen by the file extension.
 */
class CustomView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    baseIpAddress: String = "",
    basePort: String = "",
    moduleUid: String = ""
) : RelativeLayout(context, attrs, defStyleAttr) {
    /**
     * Read when item URLs are built and, through onAttachedToWindow, when a new polling timer is
     * made; a timer already running keeps the address and port it was created with.
     */
    public var ipaddr: String = ""
    public var port: String = ""
    private var moduleUid: String = ""
    /**
     * Latest values parsed from the server; they are compared with the current_ copies below to
     * decide whether playback restarts.
     */
    private var play_mode: Int = 0
    private var image_scale_type: Int = 0
    private var video_scale_type: Int = 0
    private var image_interval: Int = 0
    private var module_play_list: String = ""
    /**
     * Settings in force. They start at 0 and empty, so a first response whose values all equal
     * these defaults is treated as unchanged and starts nothing unless connectRecovery is set.
     */
    private var current_play_mode: Int = 0
    private var current_image_scale_type: Int = 0
    private var current_video_scale_type: Int = 0
    private var current_image_interval: Int = 0
    private var current_module_play_list: String = ""
    /**
     * Index into mixList of the item last handed to the listener; it stays -1 until a settings
     * change or recovery picks index 0.
     */
    public var current_play_idx: Int = -1
    private var listener: MyCustomObjectListener? = null
    public var videoView: VideoView? = null
    public var imageView1: ImageView? = null
    private var mainRelativeLayout: RelativeLayout? = null
    private val mTag = CustomView::class.java.name
    private var countDownTimerPingWeb: CountDownTimer? = null
    public var countDownTimerPingWebRunning: Boolean = false
    private var pingWebInterval: Long = 60 * 1000
    public var countDownTimerImage: CountDownTimer? = null
    /**
     * Image display time in milliseconds, derived from the image_interval code when settings
     * change; this class sets it but never reads it.
     */
    public var imageInterval: Long = 7 * 1000
    /**
     * Playlist filenames in server order; an entry with the mp4 extension is treated as video,
     * anything else as image.
     */
    public var mixList: ArrayList<String> = ArrayList()
    public var isPlaying: Boolean = false
    private var mediaController: MediaController? = null
    /**
     * When true, an unchanged settings response still restarts playback from the first item.
     * Nothing in this class sets it back to false.
     */
    public var connectRecovery: Boolean = false
    public var onInfoCounter: Int = 0

    /**
     * Both callbacks receive "video" or "image", the full item URL and the matching scale type
     * code.
     */
    interface MyCustomObjectListener {
        fun onObjectReady(first: String, path: String, scale: Int)
        fun onPlayNext(next: String, path: String, scale: Int)
    }

    init {
        this.ipaddr = baseIpAddress
        this.port = basePort
        this.moduleUid = moduleUid
        // Runs after the fields above are initialized; getModuleSettingCallback, declared further
        // down, is only read when the timer first finishes, after construction is complete.
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        this.listener = null
        // Inflating with this as root attaches the layout's children to this view, so the ids
        // below are found in it.
        val view: View = View.inflate(context, R.layout.custom_layout, this)
        mainRelativeLayout = view.findViewById(R.id.mainRelativeLayout)
        mainRelativeLayout!!.setBackgroundColor(Color.BLACK)
        imageView1 = view.findViewById(R.id.imageViewFrame1)
        videoView = view.findViewById(R.id.videoViewFrame)
        if (mediaController == null) {
            mediaController = MediaController(context)
            mediaController!!.setAnchorView(videoView)
            mediaController!!.setMediaPlayer(videoView)
            videoView!!.setMediaController(mediaController)
            // Swallow all touches so the media controls never appear
            videoView!!.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    return true
                }
            })
        }
        // Only starts the polling timer; no request is sent until the first interval ends.
        getModuleSetting(ipaddr, port, moduleUid)
    }

    public fun setCustomObjectListener(listener: MyCustomObjectListener) {
        this.listener = listener
    }

    public fun getCurrentImageInterval(): Int {
        // Returns the raw interval code from the server, not milliseconds.
        return current_image_interval
    }

    /**
     * OkHttp invokes these methods on its own worker thread, not the main thread, so the listener
     * calls below come from that thread.
     */
    private val getModuleSettingCallback: Callback = object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            Log.e(mTag, "e = " + e)
        }

        @Throws(IOException::class)
        override fun onResponse(call: Call, response: Response) {
            Log.d(mTag, "onResponse : " + response.body.toString())
            try {
                // Expects a JSON array and uses its first object. A body that isn't an array, an
                // empty array, a missing key, or a value of another type than the Int and String
                // casts expect throws and falls to the catch below, leaving the current_ settings
                // untouched.
                val json = JSONArray(response.body!!.string())
                val obj = json.getJSONObject(0)
                play_mode = obj.get("play_mode") as Int
                image_scale_type = obj.get("image_scale_type") as Int
                video_scale_type = obj.get("video_scale_type") as Int
                image_interval = obj.get("image_interval") as Int
                module_play_list = obj.get("module_play_list") as String
                // A difference in any of the five values counts as a settings change and restarts
                // playback from the first item.
                if (((current_play_mode == play_mode) && (current_image_scale_type == image_scale_type) &&
                            (current_video_scale_type == video_scale_type) && (current_image_interval == image_interval) && (current_module_play_list == module_play_list))) {
                    if (connectRecovery == true) {
                        Log.e(mTag, "connectRecovery = " + connectRecovery)
                        if (mixList.size > 0) {
                            // Recovery replays from index 0 using the playlist already in place,
                            // without rebuilding it.
                            current_play_idx = 0
                            if (File(mixList[current_play_idx]).extension == "mp4") {
                                val url: String =
                                    ipaddr + ":" + port + "/uploads/videos/" + mixList[current_play_idx]
                                listener!!.onObjectReady("video", url, current_video_scale_type)
                            } else {
                                val url: String =
                                    ipaddr + ":" + port + "/uploads/images/" + mixList[current_play_idx]
                                listener!!.onObjectReady("image", url, current_image_scale_type)
                            }
                        }
                    } else {
                        Log.d(mTag, "setting remain the same status, don't change!")
                    }
                } else {
                    Log.d(mTag, "setting change...")
                    Log.d(mTag, "Stop current play...")

                    current_play_mode = play_mode
                    current_image_scale_type = image_scale_type
                    current_video_scale_type = video_scale_type
                    current_image_interval = image_interval
                    current_module_play_list = module_play_list

                    // Example: code 2 gives 15,000 ms; 0 or any unlisted code gives 7,000 ms.
                    when (current_image_interval) {
                        1 -> imageInterval = 10*1000
                        2 -> imageInterval = 15*1000
                        3 -> imageInterval = 30*1000
                        else -> imageInterval = 7000
                    }

                    mixList.clear()
                    // Example: "a.mp4,b.jpg" yields two entries; an empty string yields one empty
                    // entry, so the size check below still passes and an image URL ending in the
                    // folder path is reported.
                    for (s in module_play_list.split(",")) {
                        mixList.add(s)
                    }
                    Log.d(mTag, "mixList = " + mixList)
                    if (mixList.size > 0) {
                        current_play_idx = 0
                        // File.extension is the text after the last dot, compared
                        // case-sensitively, so "clip.MP4" goes to the images folder.
                        if (File(mixList[current_play_idx]).extension == "mp4") {
                            val url: String =
                                ipaddr + ":" + port + "/uploads/videos/" + mixList[current_play_idx]
                            // listener!! throws if no listener is set yet; the catch below
                            // swallows it, and because the current_ settings were already stored
                            // above, a later identical response takes the unchanged branch.
                            listener!!.onObjectReady(
                                "video",
                                url,
                                current_video_scale_type
                            )
                        } else {
                            val url: String =
                                ipaddr + ":" + port + "/uploads/images/" + mixList[current_play_idx]
                            listener!!.onObjectReady(
                                "image",
                                url,
                                current_image_scale_type
                            )

                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(mTag, "e = " + e)
            }
        }
    }

    private fun getModuleSetting(baseIpAddress: String, port: String, moduleUid: String) {
        // The request body is rebuilt on every call, but only the instance captured by a newly
        // created timer is ever sent.
        var obj = JSONObject()
        obj.put("module_uid", moduleUid)
        // Guards against a second polling timer. Once created, the timer is nulled only when the
        // view is detached, so later calls while it runs only build the request object.
        if (countDownTimerPingWeb == null && countDownTimerPingWebRunning == false) {
            countDownTimerPingWebRunning = true
            // The first fetch happens only after one full interval, not at construction. Each
            // onFinish fetches and restarts the timer, so settings are polled every
            // pingWebInterval (60 s) until the view is detached.
            countDownTimerPingWeb = object : CountDownTimer(pingWebInterval, pingWebInterval) {
                override fun onTick(millisUntilFinished: Long) {
                    Log.d(mTag, pingWebInterval.toString() + " ms passed...")
                }

                override fun onFinish() {
                    // The flag is cleared and set again around the request; the restarted timer
                    // keeps the guard in getModuleSetting closed.
                    countDownTimerPingWebRunning = false
                    ApiFunc().getModuleSetting(baseIpAddress, port, obj, getModuleSettingCallback)
                    // Restarting the same timer from onFinish repeats the cycle without creating a
                    // new object.
                    this.start()
                    countDownTimerPingWebRunning = true
                }
            }
            countDownTimerPingWeb?.start()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Creates a new polling timer after a detach; while one exists this call does nothing
        // beyond building the request body.
        getModuleSetting(ipaddr, port, moduleUid)
    }

    override fun onDetachedFromWindow() {
        countDownTimerPingWeb?.cancel()
        // Nulling the timer and clearing the flag reopen the guard so the next attach can start a
        // fresh timer.
        countDownTimerPingWeb = null
        countDownTimerPingWebRunning = false
        super.onDetachedFromWindow()
    }

    internal var netErrRunnable = Runnable {
        // Only logs; nothing in this class posts it.
        Log.e(mTag, "->Network Error")
    }
    /**
     * Precondition: mixList must not be empty. With an empty list Random.nextInt(0) throws in
     * random mode, and loop mode indexes position 0 of an empty list.
     */
    fun getNext() {
        var next  = 0
        // Mode 1 picks at random, redrawing while the pick equals the current index; with one item
        // the repeat is accepted so the loop ends.
        if (current_play_mode == 1) {// random
            do {
                next = Random.nextInt(mixList.size)
                Log.d(mTag, "next = " + next)
            } while ((next == current_play_idx) && (mixList.size > 1))
            current_play_idx = next
        } else { //loop
            // Example: three items with current index 2 become 3, which wraps to 0. From -1 the
            // first call yields 0.
            current_play_idx++
            if (current_play_idx == mixList.size) {
                current_play_idx = 0
            }
        }
        // Same URL rule as the settings callback, but reported through onPlayNext on the thread
        // that called getNext.
        if (File(mixList[current_play_idx]).extension == "mp4") {
            val url: String = ipaddr + ":" + port + "/uploads/videos/" + mixList[current_play_idx]
            listener!!.onPlayNext("video", url, current_video_scale_type)
        } else {
            val url: String = ipaddr + ":" + port + "/uploads/images/" + mixList[current_play_idx]
            listener!!.onPlayNext(
                "image",
                url,
                current_image_scale_type
            )
        }
    }
}
