/*
 * Collects the recipients, subject, body, S/MIME options, quoting settings and attachments of a
 * message being composed, and turns them into XML request bodies. buildXmlBody writes an object
 * whose attrs hold the message fields, followed by a deliver action. buildComposeActionXML writes
 * a continue action built from actionMid, the quote start and a decrypt password. User text goes
 * through cdata so that it cannot end its CDATA section early. buildXmlBody also rewrites the
 * subject and content fields in place.
 */
package cn.bralefen.app.mail;

public class ComposeInfo {

    private String id;

    private String account;

    /**
     * A null or empty recipient array means its array element is left out of buildXmlBody
     * entirely.
     */
    private String[] to = null;

    private String[] cc = null;

    private String[] bcc = null;

    private String subject;

    private String content;

    /**
     * Read only by buildComposeActionXML, which adds withAttachments only when this is true.
     */
    private boolean withAttachment = false;

    private Action action = Action.Compose;

    private boolean smimeEncrypt = false;

    private boolean smimeSign = false;

    private String smimeEnvelopId;

    private String originContent;

    /**
     * When true and originContent is non-empty, the original text is appended inside the same
     * content CDATA, after a line break.
     */
    private boolean quoteHTMLBody;

    private String quoteHTMLStart;

    private String actionMid;

    private  AttachmentInfo[] attachments = null;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String[] getTo() {
        return to;
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    public String[] getCc() {
        return cc;
    }

    public void setCc(String[] cc) {
        this.cc = cc;
    }

    public String[] getBcc() {
        return bcc;
    }

    public void setBcc(String[] bcc) {
        this.bcc = bcc;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isSmimeEncrypt() {
        return smimeEncrypt;
    }

    public void setSmimeEncrypt(boolean smimeEncrypt) {
        this.smimeEncrypt = smimeEncrypt;
    }

    public boolean isSmimeSign() {
        return smimeSign;
    }

    public void setSmimeSign(boolean smimeSign) {
        this.smimeSign = smimeSign;
    }

    public String getSmimeEnvelopId() {
        return smimeEnvelopId;
    }

    public void setSmimeEnvelopId(String smimeEnvelopId) {
        this.smimeEnvelopId = smimeEnvelopId;
    }

    public String getOriginContent() {
        return originContent;
    }

    public void setOriginContent(String originContent) {
        this.originContent = originContent;
    }

    public String getQuoteHTMLStart() {
        return quoteHTMLStart;
    }

    public void setQuoteHTMLStart(String quoteHTMLStart) {
        this.quoteHTMLStart = quoteHTMLStart;
    }

    public String getActionMid() {
        return actionMid;
    }

    public void setActionMid(String actionMid) {
        this.actionMid = actionMid;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public boolean isQuoteHTMLBody() {
        return quoteHTMLBody;
    }

    public void setQuoteHTMLBody(boolean quoteHTMLBody) {
        this.quoteHTMLBody = quoteHTMLBody;
    }

    public boolean isWithAttachment() {
        return withAttachment;
    }

    public void setWithAttachment(boolean withAttachment) {
        this.withAttachment = withAttachment;
    }

    public AttachmentInfo[] getAttachments() {
        return attachments;
    }

    public void setAttachments(AttachmentInfo[] attachments) {
        this.attachments = attachments;
    }

    public String buildXmlBody()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\"?><object>");
        // The id element is written only for a non-empty id, so a new message has no id in the
        // request.
        if( id != null && id.length() > 0)
        {
            builder.append("<string name=\"id\">").append(id).append("</string>");
        }
        builder.append("<object name=\"attrs\">");
        if( account != null && account.length() > 0 )
            builder.append("<string name=\"account\"><![CDATA[").append(cdata(account)).append("]]></string>");
        if (to != null && to.length > 0) {
            builder.append("<array name=\"to\">");
            for( String _to : to) {
                // rewrite "name <address>" as "\"name\"<address>"
                if( _to.contains("<") && _to.indexOf("<") < _to.indexOf(">"))
                {
                    String _name = "\"" + _to.split("<")[0].trim() + "\"";
                    String _address = _to.substring(_to.indexOf("<"));
                    _to = _name + _address;
                }
                // To entries are trimmed before they are written, while cc and bcc entries are
                // written untrimmed.
                builder.append("<string><![CDATA[").append(cdata(_to.trim())).append("]]></string>");
            }
            builder.append("</array>");
        }
        if (cc != null && cc.length > 0) {
            builder.append("<array name=\"cc\">");
            for( String _cc : cc)
            {
                // With no '>', indexOf returns -1, so "<" can never come before it. An entry with
                // only "<" is therefore written unchanged.
                if( _cc.contains("<") && _cc.indexOf("<") < _cc.indexOf(">"))
                {
                    String _name = "\"" + _cc.split("<")[0].trim() + "\"";
                    String _address = _cc.substring(_cc.indexOf("<"));
                    _cc = _name + _address;
                }
                builder.append("<string><![CDATA[").append(cdata(_cc)).append("]]></string>");
            }

            builder.append("</array>");
        }

        if (bcc != null && bcc.length > 0) {
            builder.append("<array name=\"bcc\">");
            for( String _bcc : bcc)
            {
                if( _bcc.contains("<") && _bcc.indexOf("<") < _bcc.indexOf(">"))
                {
                    String _name = "\"" + _bcc.split("<")[0].trim() + "\"";
                    String _address = _bcc.substring(_bcc.indexOf("<"));
                    _bcc = _name + _address;
                }
                builder.append("<string><![CDATA[").append(cdata(_bcc)).append("]]></string>");
            }
            builder.append("</array>");
        }

        if (subject != null && subject.length() > 0) {
            // The field itself is reassigned, so after this call getSubject returns the text with
            // <br> in place of newlines.
            subject = subject.replace("\n", "<br>");
            builder.append("<string name=\"subject\"><![CDATA[").append(cdata(subject)).append("]]></string>");
        }

        if (content != null && content.length() > 0) {
            content = content.replace("\n", "<br>");
            // Every non-empty content gets one trailing <br>. A quoted original adds a second <br>
            // and is not converted from newlines the way content is.
            builder.append("<string name=\"content\"><![CDATA[").append(cdata(content)).append("<br>");
            if (quoteHTMLBody && originContent != null && originContent.length() > 0)
                builder.append("<br>" + cdata(originContent));
            builder.append("]]></string>");
        }

        if (smimeEncrypt) {
            builder.append("<boolean name=\"smimeEncrypt\">true</boolean>");
            if (smimeEnvelopId != null && smimeEnvelopId.length() > 0) {
                // The envelope id is sent only together with smimeEncrypt, so setting it without
                // encryption has no effect here.
                builder.append("<string name=\"smimeEnvelopId\">").append(smimeEnvelopId).append("</string>");
            }
        }

        if (smimeSign) {
            builder.append("<boolean name=\"smimeSign\">true</boolean>");
        }

        // isHtml is always true, which matches the newline-to-<br> conversion applied above.
        builder.append("<boolean name=\"isHtml\">true</boolean>");

        if (attachments != null && attachments.length > 0) {
            builder.append("<array name=\"attachments\">");
            for( AttachmentInfo attachment : attachments)
            {
                // If every attachment is a skin, an empty attachments array is still written.
                if( !attachment.isSkin())
                    builder.append(attachment.buildXml());
            }

            builder.append("</array>");
        }
        builder.append("</object>");
        // The deliver action sits in the outer object, beside attrs rather than inside it.
        builder.append("<string name=\"action\">deliver</string>");
        builder.append("</object>");
        return builder.toString();
    }

    public String buildComposeActionXML(String decryptPassword)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\"?><object>");
        // This request takes its id from actionMid, not from the id field used by buildXmlBody.
        builder.append("<string name=\"id\">" + actionMid + "</string> ");
        builder.append("<boolean name=\"supportSMIME\">true</boolean>");
        builder.append("<string name=\"action\">continue</string>");
        if( withAttachment )
            builder.append("<boolean name=\"withAttachments\">true</boolean>");
        // Because cdata uses String.valueOf, a null quoteHTMLStart or decryptPassword is sent as
        // the text null.
        builder.append("<string name=\"quoteHTMLStart\"><![CDATA[" + cdata(quoteHTMLStart) + "]]></string>");
        builder.append("<string name=\"quoteTextLinePrefix\"> </string>");
        builder.append("<string name=\"decryptPassword\"><![CDATA[" + cdata(decryptPassword) + "]]></string>");
        builder.append("</object>");
        return builder.toString();
    }

    /**
     * Splits each "]]>" across two CDATA sections, so the text cannot close its section early. For
     * example, a]]>b becomes a]]]]><![CDATA[>b, which reads back as a]]>b once the caller's
     * wrapper is added.
     */
    private static String cdata(String value) {
        return String.valueOf(value).replace("]]>", "]]]]><![CDATA[>");
    }

    /**
     * The kind of message being composed. A new ComposeInfo starts as Compose.
     */
    public enum Action {
        Compose,
        Reply,
        ReplyAll,
        Forward
    }
}
