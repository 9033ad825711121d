/*
 * Carries one message of a folder as the app sees it: a UID, which is its only required value,
 * plus envelope fields, flags, an attachment count and body text. Store code creates it with just
 * the UID and fills the rest through the setters as a fetch brings each item.
 */
package cn.bralefen.app.mail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

/**
 * A message of a folder, known by its UID there, with what a fetch brought of it: envelope,
 * flags and body text.
 */
public class Message {
    /**
     * Protected, so subclasses can assign the UID after construction.
     */
    protected String mUid;
    private String mSubject;
    /**
     * The address lists start as empty arrays, so they are not null until a setter is given null.
     */
    private Address[] mFrom = new Address[0];
    private Address[] mTo = new Address[0];
    private Address[] mCc = new Address[0];
    private Date mSentDate;
    private Date mInternalDate;
    private String mMessageId;
    private String mInReplyTo;
    /**
     * A mutable set that getFlags hands out as is; fetch clears and refills this same set in
     * place.
     */
    private final Set<Flag> mFlags = EnumSet.noneOf(Flag.class);
    private int mAttachmentCount;
    private Body mBody;

    public Message(String uid) {
        mUid = uid;
    }

    public String getUid() {
        return mUid;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public Address[] getFrom() {
        return mFrom;
    }

    public void setFrom(Address[] from) {
        mFrom = from;
    }

    public Address[] getTo() {
        return mTo;
    }

    public void setTo(Address[] to) {
        mTo = to;
    }

    public Address[] getCc() {
        return mCc;
    }

    public void setCc(Address[] cc) {
        mCc = cc;
    }

    public Date getSentDate() {
        return mSentDate;
    }

    public void setSentDate(Date sentDate) {
        mSentDate = sentDate;
    }

    public Date getInternalDate() {
        return mInternalDate;
    }

    public void setInternalDate(Date internalDate) {
        mInternalDate = internalDate;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    /** The message this one answers, by its Message-ID. */
    public String getInReplyTo() {
        return mInReplyTo;
    }

    public void setInReplyTo(String inReplyTo) {
        mInReplyTo = inReplyTo;
    }

    /**
     * Returns the live set rather than a copy, so callers add and remove flags on it directly.
     */
    public Set<Flag> getFlags() {
        return mFlags;
    }

    public boolean isSet(Flag flag) {
        return mFlags.contains(flag);
    }

    public int getAttachmentCount() {
        return mAttachmentCount;
    }

    public void setAttachmentCount(int count) {
        mAttachmentCount = count;
    }

    public Body getBody() {
        return mBody;
    }

    /** The body as text. */
    public void setBody(final String text) {
        // Keeps the string and encodes it as UTF-8 on every call, so each getInputStream returns a
        // fresh stream and the body can be read more than once.
        mBody = new Body() {
            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public void writeTo(OutputStream out) throws IOException {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        };
    }
}
