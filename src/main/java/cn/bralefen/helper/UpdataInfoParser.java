/*
 * Reads the update XML with a pull parser into an UpdataInfo. Every start tag at any depth is
 * checked. The text of version, url and description fills the matching field, and later tags of
 * the same name overwrite earlier ones. Other tags are skipped, and a missing tag leaves its field
 * null.
 */
package cn.bralefen.helper;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * Reads the server's update file: {@code <info><version/><url/><description/></info>}.
 */
public class UpdataInfoParser {
    private UpdataInfoParser() {
    }

    public static UpdataInfo getUpdataInfo(InputStream is) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "UTF-8");
        UpdataInfo info = new UpdataInfo();
        for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type == XmlPullParser.START_TAG) {
                if ("version".equals(parser.getName())) {
                    // nextText reads the element's text and moves to its end tag, so the loop
                    // continues after it.
                    info.setVersion(parser.nextText());
                } else if ("url".equals(parser.getName())) {
                    info.setUrl(parser.nextText());
                } else if ("description".equals(parser.getName())) {
                    info.setDescription(parser.nextText());
                }
            }
        }
        return info;
    }
}
