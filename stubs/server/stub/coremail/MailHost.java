/*
 * Part of the Coremail stand-in: its mail store, a served IMAP server (GreenMail) on loopback with
 * the mailboxes of the users of the Coremail data file (login: email, with their password), and
 * IMAP over SSL with a self-signed certificate (GreenMail's own) in front of it. The mail of the
 * data file is in the mailboxes from the start.
 */
package stub.coremail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Date;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor starts the plain IMAP server first, because each accepted SSL connection opens a
 * plain socket to it and two daemon threads copy bytes each way, closing the socket they write to
 * when their input ends. Users are registered before the data file's mail is delivered, because
 * deliver looks the mailbox up by email. stop closes the SSL listener, which ends the accept loop,
 * and then stops the mail server.
 */
public class MailHost {
    private final GreenMail greenMail;
    private final ServerSocket imaps;

    /** IMAP on imapPort, IMAP over SSL (a self-signed certificate) on imapPort + 1. */
    public MailHost(CoremailServer coremail, final int imapPort) throws Exception {
        greenMail = new GreenMail(new ServerSetup(imapPort, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
        greenMail.start();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = GreenMail.class.getResourceAsStream("/greenmail.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        imaps = ssl.getServerSocketFactory().createServerSocket(imapPort + 1, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!imaps.isClosed()) {
                try {
                    Socket client = imaps.accept();
                    Socket server = new Socket("127.0.0.1", imapPort);
                    pipe(client.getInputStream(), server.getOutputStream(), server);
                    pipe(server.getInputStream(), client.getOutputStream(), client);
                } catch (Exception e) {
                    // closed, or a client that went away
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        JSONArray users = coremail.getData().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            greenMail.setUser(user.getString("email"), user.getString("email"), user.getString("password"));
        }
        coremail.setMailHost(this);
        JSONArray mail = coremail.getData().optJSONArray("mail");
        for (int i = 0; mail != null && i < mail.length(); i++) {
            JSONObject entry = mail.getJSONObject(i);
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
            message.setFrom(new InternetAddress(entry.getString("from")));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(entry.getString("to")));
            message.setSubject(entry.getString("subject"), "UTF-8");
            message.setSentDate(new Date(entry.getLong("date")));
            message.setText(entry.getString("body"), "UTF-8");
            message.saveChanges();
            message.setHeader("Message-ID", entry.getString("messageId"));
            if (entry.has("inReplyTo")) {
                message.setHeader("In-Reply-To", entry.getString("inReplyTo"));
            }
            deliver(entry.getString("to"), message);
        }
    }

    private static void pipe(InputStream in, OutputStream out, Socket close) {
        Thread thread = new Thread(() -> {
            try {
                in.transferTo(out);
            } catch (Exception e) {
                // one side closed
            }
            try {
                close.close();
            } catch (Exception e) {
                // already closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public int getImapPort() {
        return greenMail.getImap().getPort();
    }

    /** Puts the message into the mailbox of the user with that email. */
    public void deliver(String email, MimeMessage message) throws Exception {
        greenMail.getUserManager().getUser(email).deliver(message);
    }

    public GreenMail getGreenMail() {
        return greenMail;
    }

    public void stop() throws Exception {
        imaps.close();
        greenMail.stop();
    }
}
