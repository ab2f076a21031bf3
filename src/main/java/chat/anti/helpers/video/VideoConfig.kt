package chat.anti.helpers.video

/**
 * Video limits from the backend's config "videoConfig" {maxDuration, width}: the longest video in
 * milliseconds, and the width a sent video is kept within (1920 records 1080p).
 */
class VideoConfig(val maxDuration: Int, val width: Int)
