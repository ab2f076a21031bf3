package chat.anti.helpers.video

/**
 * What the metadata of a video file says: duration in milliseconds, frame size and bit rate
 * (bits per second); 0 for a value the file does not give.
 */
class VideoInfo(val duration: Long, val width: Int, val height: Int, val bitrate: Int)
