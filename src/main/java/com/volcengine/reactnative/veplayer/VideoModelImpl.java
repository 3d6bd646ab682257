/*
 * Holds a video's id, duration in seconds and a list of stream variants, reads and writes them as
 * JSON, and turns them into the engine's model and source objects. The JSON constructors and the
 * toJson methods use the same keys, with resolution stored as its integer index, so a toJson
 * result read back gives the same values apart from missing keys falling back to defaults.
 * createVideoModel maps each StreamItem to one BareVideoInfo inside an adaptive BareVideoModel.
 * createVideoModelSource builds on that model and takes its vid from the built model rather than
 * from videoId directly.
 */
package com.volcengine.reactnative.veplayer;

import com.ss.ttvideoengine.Resolution;
import com.ss.ttvideoengine.model.BareVideoInfo;
import com.ss.ttvideoengine.model.BareVideoModel;
import com.ss.ttvideoengine.model.IVideoModel;
import com.ss.ttvideoengine.model.VideoRef;
import com.ss.ttvideoengine.source.VideoModelSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoModelImpl {
    private static final String TAG = "VideoModelImpl";

    public String videoId;
    public long durationInS;
    public List<StreamItem> streamItems;

    /**
     * Only the list is set, so loops over streamItems never meet null; videoId stays null and
     * durationInS stays zero.
     */
    public VideoModelImpl() {
        this.streamItems = new ArrayList<>();
    }

    /**
     * Missing keys fall back to "" for videoId and 0 for durationInS. A streamItems value that is
     * not an array is ignored, and so is any element that is not an object. For example
     * {"videoId":"v1","streamItems":[{"url":"u"},5]} yields one item with url "u".
     */
    public VideoModelImpl(JSONObject jsonObject) {
        this.streamItems = new ArrayList<>();

        this.videoId = jsonObject.optString("videoId", "");
        this.durationInS = jsonObject.optLong("durationInS", 0);

        if (jsonObject.has("streamItems")) {
            JSONArray streamItemsArray = jsonObject.optJSONArray("streamItems");
            if (streamItemsArray != null) {
                for (int i = 0; i < streamItemsArray.length(); i++) {
                    JSONObject itemJson = streamItemsArray.optJSONObject(i);
                    if (itemJson != null) {
                        StreamItem item = new StreamItem(itemJson);
                        this.streamItems.add(item);
                    }
                }
            }
        }
    }

    /**
     * A null list is replaced with a new empty one. A non-null list is stored as given, so later
     * changes the caller makes to it show up here.
     */
    public VideoModelImpl(String videoId, long durationInS, List<StreamItem> streamItems) {
        this.videoId = videoId;
        this.durationInS = durationInS;
        this.streamItems = streamItems != null ? streamItems : new ArrayList<>();
    }

    /**
     * Items whose own toJson returns null are left out of the array instead of aborting the whole
     * object. A JSONException here yields null, which toString handles.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("videoId", this.videoId);
            json.put("durationInS", this.durationInS);

            JSONArray streamItemsArray = new JSONArray();
            for (StreamItem item : this.streamItems) {
                JSONObject itemJson = item.toJson();
                if (itemJson != null) {
                    streamItemsArray.put(itemJson);
                }
            }
            json.put("streamItems", streamItemsArray);

            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        JSONObject json = toJson();
        // Falls back to Object's default string when serialization returns null.
        return json != null ? json.toString() : super.toString();
    }

    /**
     * One playable variant of the video. createVideoModel copies each field into the matching
     * BareVideoInfo builder call; cacheKey becomes the file hash and playAuth goes to spadea.
     */
    public static class StreamItem {
        public String url;
        public String cacheKey;
        public String codecType;
        public String format;
        public int width;
        public int height;
        public int bitrate;
        public Resolution resolution;
        public String playAuth;

        public StreamItem() {}

        /**
         * String fields default to "" and numeric fields to 0. resolution stays null when the key
         * is absent.
         */
        public StreamItem(JSONObject jsonObject) {
            this.url = jsonObject.optString("url", "");
            this.cacheKey = jsonObject.optString("cacheKey", "");
            this.codecType = jsonObject.optString("codecType", "");
            this.format = jsonObject.optString("format", "");
            this.width = jsonObject.optInt("width", 0);
            this.height = jsonObject.optInt("height", 0);
            this.bitrate = jsonObject.optInt("bitrate", 0);
            this.playAuth = jsonObject.optString("playAuth", "");

            // The value is read as an integer index, with 0 as the default, and converted by
            // Resolution.valueOf. Any exception in that step leaves resolution null, so a bad
            // index drops only the resolution rather than the whole item.
            if (jsonObject.has("resolution")) {
                try {
                    int resolutionIndex = jsonObject.optInt("resolution", 0);
                    this.resolution = Resolution.valueOf(resolutionIndex);
                } catch (Exception e) {
                    this.resolution = null;
                }
            }
        }

        public StreamItem(String url, String cacheKey, String codecType, String format,
                          int width, int height, int bitrate, Resolution resolution, String playAuth) {
            this.url = url;
            this.cacheKey = cacheKey;
            this.codecType = codecType;
            this.format = format;
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            this.resolution = resolution;
            this.playAuth = playAuth;
        }

        public JSONObject toJson() {
            try {
                JSONObject json = new JSONObject();
                json.put("url", this.url);
                json.put("cacheKey", this.cacheKey);
                json.put("codecType", this.codecType);
                json.put("format", this.format);
                json.put("width", this.width);
                json.put("height", this.height);
                json.put("bitrate", this.bitrate);
                json.put("playAuth", this.playAuth);
                // Written as its index only when set, which matches the constructor reading it
                // back through Resolution.valueOf.
                if (this.resolution != null) {
                    json.put("resolution", this.resolution.getIndex());
                }
                return json;
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public String toString() {
            JSONObject json = toJson();
            return json != null ? json.toString() : super.toString();
        }
    }

    /**
     * Each stream item becomes a video-type BareVideoInfo with a one-element URL list, so an empty
     * streamItems list gives a model with no video infos. The model is marked adaptive, with
     * dynamic type "segment_base".
     */
    public static IVideoModel createVideoModel(VideoModelImpl videoModelImpl) {
        List videoInfos = new ArrayList<>();
        for (StreamItem streamItem : videoModelImpl.streamItems) {
            videoInfos.add(new BareVideoInfo.Builder()
                .mediaType(VideoRef.TYPE_VIDEO)
                .urls(Arrays.asList(streamItem.url))
                .fileHash(streamItem.cacheKey)
                .bitrate(streamItem.bitrate)
                .resolution(streamItem.resolution)
                .vWidth(streamItem.width)
                .vHeight(streamItem.height)
                .format(streamItem.format)
                .codecType(streamItem.codecType)
                .spadea(streamItem.playAuth)
                .build());
        }
        return new BareVideoModel.Builder()
            .duration(videoModelImpl.durationInS)
            .vid(videoModelImpl.videoId)
            .setVideoInfos(videoInfos)
            .adaptive(true)
            .dynamicType("segment_base")
            .build();
    }

    /**
     * The vid is read back from the built model's video-id reference. The resolution is applied
     * only when it is non-null, so passing null leaves the builder's default in place.
     */
    public static VideoModelSource createVideoModelSource(VideoModelImpl videoModelImpl, Resolution resolution) {
        IVideoModel videoModel = createVideoModel(videoModelImpl);
        VideoModelSource.Builder builder = new VideoModelSource.Builder()
            .setVid(videoModel.getVideoRefStr(VideoRef.VALUE_VIDEO_REF_VIDEO_ID))
            .setVideoModel(videoModel);

        if (resolution != null) {
            builder.setResolution(resolution);
        }

        return builder.build();
    }

    /**
     * Same as the two-argument form with no resolution chosen.
     */
    public static VideoModelSource createVideoModelSource(VideoModelImpl videoModelImpl) {
        return createVideoModelSource(videoModelImpl, null);
    }
}
