/*
 * Holds the details of one file attached to a message being composed, and writes them as one XML
 * object for the compose request. The constructor sets the display name equal to the name. After
 * that, the getters and setters change each field on its own. ComposeInfo.buildXmlBody calls
 * buildXml for each attachment whose skin flag is false.
 */
package cn.bralefen.app.mail;

import android.net.Uri;

public class AttachmentInfo {

    private String id;

    private String type;

    private String name;

    private String displayname;

    private String contentType;

    private long size;

    private boolean deleted;

    /**
     * When true, ComposeInfo.buildXmlBody leaves this attachment out of the attachments array,
     * even though it is still held in the array.
     */
    private boolean skin = false;

    private Uri uri;

    public AttachmentInfo( String name, String contentType, long size, Uri uri)
    {
        this.name = name;
        // The display name starts as a copy of name, so a later setName does not change the
        // displayName that buildXml writes.
        displayname = name;
        this.contentType = contentType;
        this.size = size;
        this.uri = uri;
    }

    public boolean isSkin() {
        return skin;
    }

    public void setSkin(boolean skin) {
        this.skin = skin;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayname() {
        return displayname;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /**
     * Builds the XML object describing this attachment as an uploaded file.
     */
    public String buildXml()
    {
        // The name element takes uri.getPath() rather than the name field, so uri must be non-null
        // before this is called or a NullPointerException is thrown. The type element always says
        // upload, and id and size are appended as they are, without escaping.
        StringBuilder builder = new StringBuilder();

        builder.append("<object>")
        .append("<int name=\"id\">").append(id).append("</int>")
        .append("<string name=\"type\">upload</string>")
        .append("<string name=\"name\">").append(escapeXml(uri.getPath())).append("</string>")
        .append("<string name=\"displayName\">").append(escapeXml(displayname)).append("</string>")
        .append("<string name=\"contentType\">").append(escapeXml(contentType)).append("</string>")
        .append("<int name=\"size\"> ").append(size).append("</int>")
        .append("</object>");
        return builder.toString();
    }

    /**
     * Null is written as the text "null". "&" is replaced first so the entities added by later
     * replacements stay as they are: a<b&c becomes a&lt;b&amp;c.
     */
    private static String escapeXml(String value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }
}
