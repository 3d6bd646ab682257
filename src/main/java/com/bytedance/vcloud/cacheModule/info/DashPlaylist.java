/*
 * Holds a DASH media presentation as a tree of plain objects (playlist, periods, adaptation sets,
 * representations, base URLs, segment bases, ranges) and builds that tree from a JSON string
 * through parseNativeJson. Parsing runs top down: each array parser loops over its JSON array and
 * hands each element's nested arrays or objects to the next parser. A missing nested key leaves
 * that field null rather than an empty array, and absent scalar keys fall back to fixed defaults.
 * Malformed JSON, or an array element that is not an object, raises JSONException out of the whole
 * parse. PreloadTargetInfo carries three indices and a size the other way, serialising them back
 * to JSON.
 */
package com.bytedance.vcloud.cacheModule.info;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashPlaylist {
    enum DashType {
        UNKNOWN,
        STATIC,
        DYNAMIC;

        /**
         * Maps the integer code from JSON to a type: 0 gives UNKNOWN, 1 STATIC, 2 DYNAMIC, and any
         * other value, such as 3 or -1, also falls back to UNKNOWN, so this never returns null.
         */
        public static DashType from(int i) {
            if (i == 0) {
                return UNKNOWN;
            } else if (i == 1) {
                return STATIC;
            } else if (i == 2) {
                return DYNAMIC;
            }

            return UNKNOWN;
        }
    }

    enum DashElementType {
        UNKNOWN,
        MPD,
        PERIOD,
        ADAPTION_SET,
        REPRESENTATION,
        SEGMENT_BASE,
        BASE_URL,
        INITIALIZATION,
        AUDIO_CHANNEL_CONFIGURATION,
    }

    /**
     * Base of every node in the tree; mType tags the kind of node and is set once by each subclass
     * constructor.
     */
    static class DashElement {
        public DashElementType mType = DashElementType.UNKNOWN;

        public DashElement(DashElementType type) {
            mType = type;
        }
    }

    static class DashBaseURL extends DashElement {
        public String content;
        public String serviceLocation;
        public Range byteRange;

        DashBaseURL() {
            super(DashElementType.BASE_URL);
            content = null;
            serviceLocation = null;
            byteRange = null;
        }
    }

    /**
     * Byte range that uses -1 for unset only when built directly; parseRangeJson writes 0 for a
     * missing start or end, so a parsed Range never carries -1 from defaults.
     */
    static class Range {
        public long start;
        public long end;

        Range() {
            start = -1;
            end = -1;
        }
    }

    static class DashAudioChannelConfiguration extends DashElement {
        public String schemeIdUri;
        public int value;

        DashAudioChannelConfiguration() {
            super(DashElementType.AUDIO_CHANNEL_CONFIGURATION);
            schemeIdUri = null;
            value = 0;
        }
    }

    static class DashInitialization extends DashElement {
        public Range range;

        DashInitialization() {
            super(DashElementType.INITIALIZATION);

            range = null;
        }
    }

    static class DashSegmentBase extends DashElement {
        public Range indexRange;
        public DashInitialization initialization;

        DashSegmentBase() {
            super(DashElementType.SEGMENT_BASE);

            initialization = null;
        }
    }

    static class DashRepresentation extends DashElement {
        public long bandwidth;
        public int width;
        public int height;

        public String id;
        public String codecs;
        public int audioSamplingRate;

        public DashBaseURL[] baseURLs;
        public DashSegmentBase segmentBase;

        public DashAudioChannelConfiguration audioChannelConfiguration;

        DashRepresentation() {
            super(DashElementType.REPRESENTATION);

            bandwidth = 0;
            width = 0;
            height = 0;

            id = null;
            codecs = null;
            audioSamplingRate = 0;

            baseURLs = null;
            segmentBase = null;
        }
    }

    /**
     * A Fraction parsed without a denominator key holds 0 there, so int division of numerator by
     * denominator would throw ArithmeticException unless the reader checks it first.
     */
    static class Fraction {
        public int numerator;
        public int denominator;

        Fraction() {
            numerator = 0;
            denominator = 0;
        }
    }

    static class DashAdaptionSet extends DashElement {
        public String mimeType;
        public Fraction frameRate;

        public boolean segmentAlignment;
        public boolean subsegmentAlignment;
        public int startWithSAP;
        public int subsegmentStartsWithSAP;
        public boolean bitstreamSwitching;

        public DashRepresentation[] representations;

        DashAdaptionSet() {
            super(DashElementType.ADAPTION_SET);

            mimeType = null;
            frameRate = null;

            segmentAlignment = false;
            subsegmentAlignment = false;
            startWithSAP = 0;
            subsegmentStartsWithSAP = 0;
            bitstreamSwitching = false;

            representations = null;
        }
    }

    static class DashPeriod extends DashElement {
        public long start_ms;
        public long duration_ms;
        public String id;
        public DashAdaptionSet[] adaptationSets;

        DashPeriod() {
            super(DashElementType.PERIOD);

            start_ms = 0;
            duration_ms = 0;
            id = null;
            adaptationSets = null;
        }
    }

    public DashType type;
    public long minBufferTime_ms;
    public long mediaPresentationDuration_ms;
    public String profiles;
    public String xmlns;
    public String xmlnsCenc;
    public String xmlnsXsi;
    public String xsiSchemaLocation;
    public DashPeriod[] periods;

    /**
     * The -1 durations mean unknown and match the fallbacks parseNativeJson uses when those keys
     * are absent.
     */
    public DashPlaylist() {
        type = DashType.UNKNOWN;
        minBufferTime_ms = -1;
        mediaPresentationDuration_ms = -1;
        profiles = null;
        xmlns = null;
        xmlnsCenc = null;
        xmlnsXsi = null;
        xsiSchemaLocation = null;
        periods = null;
    }

    /**
     * Returns null only for a null source; otherwise it returns a playlist with each absent
     * top-level key left at its default, e.g. {"type":2} gives type DYNAMIC, both durations -1 and
     * periods null.
     */
    public static DashPlaylist parseNativeJson(String source) throws JSONException {
        if (source == null) {
            return null;
        }

        DashPlaylist playlist = new DashPlaylist();

        // Throws JSONException here if the text is not a JSON object, so no partly filled playlist
        // is returned.
        JSONObject object = new JSONObject(source);

        // The fallback is UNKNOWN's ordinal, 0, which from maps back to UNKNOWN.
        playlist.type = DashType.from(object.optInt("type", (DashType.UNKNOWN).ordinal()));
        playlist.minBufferTime_ms = object.optLong("minBufferTime_ms", -1);
        playlist.mediaPresentationDuration_ms = object.optLong("mediaPresentationDuration_ms", -1);
        playlist.profiles = object.optString("profiles", null);
        playlist.xmlns = object.optString("xmlns", null);
        playlist.xmlnsCenc = object.optString("xmlnsCenc", null);
        playlist.xmlnsXsi = object.optString("xmlnsXsi", null);
        playlist.xsiSchemaLocation = object.optString("xsiSchemaLocation", null);

        // An absent periods key yields null, while an empty JSON array yields a zero-length array.
        playlist.periods = parsePeriodArrayJson(object.optJSONArray("periods"));

        return playlist;
    }

    /**
     * Builds one DashPeriod per element in JSON order, so element i of the JSON array becomes
     * periods[i].
     */
    private static DashPeriod[] parsePeriodArrayJson(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }

        int size = array.length();

        DashPeriod[] periods = new DashPeriod[size];

        for (int i = 0; i < size; i++) {
            // getJSONObject throws if element i is not an object, which aborts the whole parse
            // rather than skipping that element.
            JSONObject object = array.getJSONObject(i);

            DashPeriod period = new DashPeriod();
            // Missing start or duration default to 0 here, unlike the playlist-level durations,
            // which default to -1.
            period.start_ms = object.optLong("start_ms", 0L);
            period.duration_ms = object.optLong("duration_ms", 0L);
            period.id = object.optString("id", null);
            period.adaptationSets = parseAdaptationSetsJson(object.optJSONArray("adaptationSets"));

            periods[i] = period;
        }
        return periods;
    }

    /**
     * Same pattern as the period parser: order is kept, an absent array gives null, and each set's
     * nested frameRate and representations go to their own parsers.
     */
    private static DashAdaptionSet[] parseAdaptationSetsJson(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }

        int size = array.length();

        DashAdaptionSet[] adaptionSets = new DashAdaptionSet[size];

        for (int i = 0; i < size; i++) {
            JSONObject object = array.getJSONObject(i);

            DashAdaptionSet adaptionSet = new DashAdaptionSet();
            adaptionSet.mimeType = object.optString("mimeType", null);
            // An absent frameRate object gives null, not a zero fraction.
            adaptionSet.frameRate = parseFractionJson(object.optJSONObject("frameRate"));
            adaptionSet.segmentAlignment = object.optBoolean("segmentAlignment", false);
            adaptionSet.subsegmentAlignment = object.optBoolean("subsegmentAlignment", false);
            adaptionSet.startWithSAP = object.optInt("startWithSAP", 0);
            adaptionSet.subsegmentStartsWithSAP = object.optInt("subsegmentStartsWithSAP", 0);

            adaptionSet.bitstreamSwitching = object.optBoolean("bitstreamSwitching", false);
            adaptionSet.representations = parseRepresentationArrayJson(object.optJSONArray("representations"));

            adaptionSets[i] = adaptionSet;
        }

        return adaptionSets;
    }

    /**
     * Each representation pulls in three nested parts (the base URL array, the segment base object
     * and the audio channel configuration object), each null when its key is absent.
     */
    private static DashRepresentation[] parseRepresentationArrayJson(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }

        int size = array.length();

        DashRepresentation[] representations = new DashRepresentation[size];

        for (int i = 0; i < size; i++) {
            JSONObject object = array.getJSONObject(i);

            DashRepresentation representation = new DashRepresentation();
            representation.bandwidth = object.optLong("bandwidth", 0);
            representation.width = object.optInt("width", 0);
            representation.height = object.optInt("height", 0);
            representation.id = object.optString("id", null);
            representation.codecs = object.optString("codecs", null);
            representation.audioSamplingRate = object.optInt("audioSamplingRate", 0);

            representation.baseURLs = parseBaseURLArrayJson(object.optJSONArray("baseURLs"));
            representation.segmentBase = parseSegmentBaseJson(object.optJSONObject("segmentBase"));

            representation.audioChannelConfiguration = parseAudioChannelConfiguration(object.optJSONObject("audioChannelConfiguration"));

            representations[i] = representation;
        }

        return representations;
    }

    /**
     * Single-object helpers like this one return null for a null object, so callers pass
     * optJSONObject results straight through without checks.
     */
    private static DashAudioChannelConfiguration parseAudioChannelConfiguration(JSONObject object) {
        if (object == null) {
            return null;
        }

        DashAudioChannelConfiguration audioChannelConfiguration = new DashAudioChannelConfiguration();
        audioChannelConfiguration.schemeIdUri = object.optString("schemeIdUri", null);
        audioChannelConfiguration.value = object.optInt("value", 0);

        return audioChannelConfiguration;
    }

    /**
     * Neither key is required: an empty object gives a non-null DashSegmentBase whose indexRange
     * and initialization are both null.
     */
    private static DashSegmentBase parseSegmentBaseJson(JSONObject object) {
        if (object == null) {
            return null;
        }

        DashSegmentBase segmentBase = new DashSegmentBase();
        segmentBase.indexRange = parseRangeJson(object.optJSONObject("indexRange"));
        segmentBase.initialization = parseInitializationJson(object.optJSONObject("initialization"));

        return segmentBase;
    }

    private static DashInitialization parseInitializationJson(JSONObject object) {
        if (object == null) {
            return null;
        }

        DashInitialization initialization = new DashInitialization();
        initialization.range = parseRangeJson(object.optJSONObject("range"));

        return initialization;
    }

    /**
     * Only this and the other array parsers declare JSONException, because getJSONObject on an
     * element can throw; the single-object helpers use opt methods only.
     */
    private static DashBaseURL[] parseBaseURLArrayJson(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }

        int size = array.length();
        DashBaseURL[] baseURLs = new DashBaseURL[size];

        for (int i = 0; i < size; i++) {
            JSONObject object = array.getJSONObject(i);

            DashBaseURL baseURL = new DashBaseURL();
            baseURL.content = object.optString("content", null);
            baseURL.serviceLocation = object.optString("serviceLocation", null);
            baseURL.byteRange = parseRangeJson(object.optJSONObject("byteRange"));

            baseURLs[i] = baseURL;
        }

        return baseURLs;
    }

    /**
     * Missing start or end become 0, e.g. {"start":100} gives start 100 and end 0.
     */
    private static Range parseRangeJson(JSONObject object) {
        if (object == null) {
            return null;
        }

        Range range = new Range();
        range.start = object.optLong("start", 0);
        range.end = object.optLong("end", 0);

        return range;
    }

    private static Fraction parseFractionJson(JSONObject object) {
        if (object == null) {
            return null;
        }

        Fraction fraction = new Fraction();
        fraction.numerator = object.optInt("numerator", 0);
        fraction.denominator = object.optInt("denominator", 0);

        return fraction;
    }

    /**
     * Three indices and a byte count, all -1 until a caller sets them.
     */
    public static class PreloadTargetInfo {
        public int periodIndex;
        public int adaptationSetIndex;
        public int representationIndex;
        public long preloadSize;

        public JSONObject toJSON() {
            // Any field still negative, including the -1 defaults, makes this return null instead
            // of partial JSON; e.g. indices 0, 1, 2 with preloadSize 4096 give an object with
            // those four keys, while preloadSize -1 gives null.
            if (periodIndex < 0 || adaptationSetIndex < 0 || representationIndex < 0 || preloadSize < 0) {
                return null;
            }

            JSONObject obj = new JSONObject();
            try {
                obj.put("periodIndex", periodIndex);
                obj.put("adaptationSetIndex", adaptationSetIndex);
                obj.put("representationIndex", representationIndex);
                obj.put("preloadSize", preloadSize);
            } catch (JSONException e) {
                return null;
            }

            return obj;
        }

        public PreloadTargetInfo() {
            periodIndex = -1;
            adaptationSetIndex = -1;
            representationIndex = -1;
            preloadSize = -1;
        }
    }
}
