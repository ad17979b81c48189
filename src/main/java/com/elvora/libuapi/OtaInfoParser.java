/*
 * Turns an XML OTA info document, given as bytes, into an OtaDescription, and can pack that
 * description into a fixed 1474-byte binary record. parseOtaInfo runs one pull parser over the
 * input. When the root element is description, it hands that same parser to parseDescriptionTag,
 * which reads each child's text with getNextText and skips the rest of each child with consumeTag.
 * All of these share the parser's cursor, so each helper must leave it on the END_TAG of the
 * element it handled; the caller's next read then starts at the following sibling. Most read
 * errors are printed and reported as null or false.
 */
package com.elvora.libuapi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OtaInfoParser
{
    final private static String TAG = "OtaInfoParser"; 

    /**
     * Skips the rest of an element whose START_TAG has already been read. It recurses into nested
     * children so that their END_TAGs are not taken for this element's own. Returns true with the
     * parser on the element's END_TAG, and false on a read error or if the document ends first.
     * For example, positioned after <a> with input "x<b>y</b></a>": the text is ignored, the
     * recursive call skips <b>, and </a> ends the loop.
     */
    private boolean consumeTag(XmlPullParser parser){
        int eventType = -1;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                eventType = parser.next();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            if (eventType == XmlPullParser.START_TAG) {
                // Consume unwanted tag
                consumeTag(parser);

            } else if (eventType == XmlPullParser.END_TAG) {
                // End of the consumed tag reached
                return true;
            }
        }
        
        return false;
    }

    /**
     * Reads exactly one event after a START_TAG. An immediate END_TAG means an empty element and
     * gives "". A TEXT event gives its content and leaves the parser on that text. Anything else,
     * such as a nested start tag, or a read error gives null. After a text result the caller still
     * has to consume up to the element's END_TAG.
     */
    private String getNextText(XmlPullParser parser) {
        try {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG) {
                // An empty element
                return "";
            }
            if (eventType != XmlPullParser.TEXT) {
                return null;
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return parser.getText();
    }
    
    /**
     * Converts hex digits two at a time into bytes, with the first digit as the high nibble; for
     * example "1aF0" gives {0x1A, (byte) 0xF0}. The string needs an even length, because each step
     * reads charAt(i+1).
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    // OTA #defs 
    private static final String mBriefTag = "brief";
    private static final String mNameTag = "name";
    private static final String mNotesTag = "notes";
    private static final String mFileTag = "file";
    private static final String mSizeTag = "size";
    private static final String mMd5Tag = "md5";
    private static final String mPidTag = "pid";
    private static final String mVersionTag = "version";
    private static final String mUpdatesTag = "updates";
    private static final String mRtcTag = "rtc";
    /**
     * parseOtaInfo parses the document only when its root element has this name.
     */
    private static final String mDescriptionTag = "description";
    // Class for storing version numbers
    class Version {
        int major;
        int minor;

        Version(int major, int minor) {
            this.major = major;
            this.minor = minor;
        }

        Version(byte[] buffer) {
            this(buffer, 0);
        }
        
        /**
         * Reads the pair in the same layout writeTo uses: major at offset, minor at offset + 1.
         */
        Version(byte[] buffer, int offset) {
            major = CUtils.readU8(buffer, offset);
            minor = CUtils.readU8(buffer, offset + 1);
        }

        void writeTo(byte[] buffer, int offset) {
            CUtils.writeU8(major, buffer, offset);
            CUtils.writeU8(minor, buffer, offset + 1);
        }

        byte[] toBytes() {
            byte[] buffer = new byte[2];
            writeTo(buffer, 0);
            return buffer;
        }
    };

    // Class for storing #def parsed content
    class OtaDescription{
        String brief;
        String name; 
        String notes; 
        String file;
        /**
         * Stays -1 when there is no size element, and becomes 0 when its text is not an integer.
         */
        int size;
        /**
         * Empty unless an md5 element supplies hex text; only the first 16 bytes are packed into
         * the record.
         */
        byte[] md5;
        int pid;
        Version version;
        /**
         * Holds one entry per updates element, in document order; the packed record has room for
         * 20.
         */
        Version[] updates;
        String rtc; 

        OtaDescription (String brief, String name, String notes,
                        String file, int size, byte[] md5, int pid,
                        Version version, Version[] updates, String rtc){
            this.brief = brief;
            this.name = name; 
            this.notes = notes; 
            this.file = file;
            this.size = size;
            this.md5 = md5;
            this.pid = pid;
            this.version = version;
            this.updates = updates;
            this.rtc = rtc; 
        }

        /**
         * Lays out the fixed record counted from the start of buffer, which must hold at least
         * 1474 bytes. The whole buffer is zeroed first, and each string is copied with one byte
         * fewer than its slot, so every string slot keeps at least one trailing zero byte. For
         * example, a 200-byte name fills bytes 512 to 638 and byte 639 stays 0. Strings are
         * encoded with the platform default charset through getBytes.
         */
        void writeTo(byte[] buffer, int offset){
            Arrays.fill(buffer, (byte) 0);
            byte[] briefBytes = brief.getBytes();
            System.arraycopy(briefBytes, 0, buffer, 0,
                             Math.min(briefBytes.length, 511));
            byte[] nameBytes = name.getBytes();
            System.arraycopy(nameBytes, 0, buffer, 512,
                             Math.min(nameBytes.length, 127));
            byte[] notesBytes = notes.getBytes();
            System.arraycopy(notesBytes, 0, buffer, 640,
                             Math.min(notesBytes.length, 127));
            byte[] fileBytes = file.getBytes();
            System.arraycopy(fileBytes, 0, buffer, 768,
                             Math.min(fileBytes.length, 511));
            // The numeric fields follow the string area: size at 1280, md5 in 1284 to 1299, pid at
            // 1300, version at 1302 and the update count at 1304.
            CUtils.writeU32(size, buffer, 1280);
            System.arraycopy(md5, 0, buffer, 1284, Math.min(md5.length, 16));
            CUtils.writeU16(pid, buffer, 1300);
            version.writeTo(buffer, 1302);
            CUtils.writeU16(updates.length, buffer, 1304);
            Version nullPair = new Version(0, 0);
            // Writes exactly 20 two-byte slots, from 1306 to 1345. Slots past the end of updates
            // get the pair 0.0, so with 3 updates, slots 3 to 19 are zero.
            for (int i = 0; i < 20; i++){
                if (i < updates.length){
                    updates[i].writeTo(buffer, 1306 + 2 * i);
                } else {
                    nullPair.writeTo(buffer, 1306 + 2 * i);
                }
            }
            // rtc takes the last slot, 1346 to 1473, which is why toBytes allocates 1474 bytes.
            byte[] rtcBytes = rtc.getBytes();
            System.arraycopy(rtcBytes, 0, buffer, 1346,
                             Math.min(rtcBytes.length, 127));
        }

        byte[] toBytes() {
            byte[] buffer = new byte[1474];
            writeTo(buffer, 0);
            return buffer;
        }
    }

    // Parse inner value of a #Def description tag
    private OtaDescription parseDescriptionTag(XmlPullParser parser){
        // Called with the parser just past <description>. The loop stops at the first END_TAG it
        // sees at this level, which is description's own, because each child is read through to
        // its END_TAG before the next pass.
        boolean bDone = false;
        int eventType = -1;

        // Initialize values    
        String brief = ""; 
        String name = ""; 
        String notes = ""; 
        String file = "";
        int size = -1; 
        byte[] md5 = new byte[0];
        int pid = 0; 
        Version version = new Version(0, 0);
        ArrayList<Version> updates = new ArrayList<Version>();
        String rtc = ""; 

        // Parse the description tags
        while (!bDone && (eventType != XmlPullParser.END_DOCUMENT )) {
            try {
                eventType = parser.next();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                if (tagName != null){
                    if (tagName.equals(mBriefTag)){
                        brief = getNextText(parser);
                    } else if (tagName.equals(mNameTag)) {
                        name = getNextText(parser);
                    } else if (tagName.equals(mNotesTag)) {
                        notes = getNextText(parser);
                    } else if (tagName.equals(mFileTag)) {
                        file = getNextText(parser);
                    } else if (tagName.equals(mSizeTag)) {
                        try{
                            // A null from getNextText also ends up here, because Integer.parseInt
                            // rejects null with NumberFormatException; size then becomes 0.
                            size = Integer.parseInt(getNextText(parser));
                        } catch (NumberFormatException e){
                            size = 0;
                        }
                    } else if (tagName.equals(mMd5Tag)) {
                        md5 = hexStringToByteArray(getNextText(parser));
                    } else if (tagName.equals(mPidTag)) {
                        try{
                            pid = Integer.parseInt(getNextText(parser));
                        } catch (NumberFormatException e){
                            pid = 0;
                        }
                    } else if (tagName.equals(mVersionTag)) {
                        String text = getNextText(parser);
                        // Dots and dashes both separate the parts. "2.5" and "2-5" both give major
                        // 2, minor 5; "1.2.3" uses only 1 and 2; a single part such as "3" leaves
                        // 0.0; and a non-numeric part becomes 0 on its own.
                        String[] segs = text.replace('.', '-').split("-");
                        int major = 0, minor = 0;
                        if (segs.length >= 2){
                            try{
                                major = Integer.parseInt(segs[0]);
                            } catch (NumberFormatException e){
                                major = 0;
                            }
                            try{
                                minor = Integer.parseInt(segs[1]);
                            } catch (NumberFormatException e){
                                minor = 0;
                            }
                        }
                        version = new Version(major, minor);
                    } else if (tagName.equals(mUpdatesTag)) {
                        String text = getNextText(parser);
                        // Parsed the same way as version; each updates element appends one pair,
                        // so repeated elements build the list in document order.
                        String[] segs = text.replace('.', '-').split("-");
                        int major = 0, minor = 0;
                        if (segs.length >= 2){
                            try{
                                major = Integer.parseInt(segs[0]);
                            } catch (NumberFormatException e){
                                major = 0;
                            }
                            try{
                                minor = Integer.parseInt(segs[1]);
                            } catch (NumberFormatException e){
                                minor = 0;
                            }
                        }
                        updates.add(new Version(major, minor));
                    } else if (tagName.equals(mRtcTag)) {
                        rtc = getNextText(parser);
                    }         
                    // Consume unwanted tag, unless an empty element has already ended
                    try {
                        // After a text read the parser sits on the TEXT event, and for an
                        // unrecognised tag it still sits on the START_TAG; in both cases
                        // consumeTag skips to this child's END_TAG, nested elements included. For
                        // an empty element, getNextText has already consumed the END_TAG, and
                        // calling consumeTag then would swallow description's END_TAG instead.
                        if (parser.getEventType() != XmlPullParser.END_TAG)
                            consumeTag(parser);
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Exit parser
                bDone = true;
            }
        }
        
        OtaDescription ota_infor = new OtaDescription(
                brief, name, notes, file, size, md5, pid, version, 
                updates.toArray(new Version[0]), rtc); 
        return ota_infor;
    }


    // Parse an OTA info file from byte array
    public OtaDescription parseOtaInfo(byte[] result){
        boolean bDone = false;
        int eventType = -1;
        XmlPullParserFactory factory = null;
        XmlPullParser parser = null;
        ByteArrayInputStream in=new ByteArrayInputStream(result);
        // Stays null unless a description root is found and its children are read without a read
        // error.
        OtaDescription description = null;
        try {
            factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        factory.setNamespaceAware(false);
        try {
            parser = factory.newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        try {
            parser.setInput(in,"UTF-8");

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        // Only the root element is examined. A root named description is parsed; any other root is
        // skipped whole by consumeTag, and the method returns null. Either way the document ends
        // after the root, which stops the loop.
        while (!bDone && (eventType != XmlPullParser.END_DOCUMENT )) {
            try {
                eventType = parser.next();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            if (eventType == XmlPullParser.START_DOCUMENT) {
            
            } else if (eventType == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                if (tagName != null) {
                    if (tagName.equals(mDescriptionTag)){
                        description = parseDescriptionTag(parser);
                    } else {
                        // Consume unwanted tag
                        consumeTag(parser);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Exit parser
                bDone = true;
            }
        }

        return description;
    }
}
