/*
 * Builds a new mail session from the SMTP host and port resources, then assembles a
 * multipart/alternative message with a plain-text part and an HTML part, both UTF-8. The sender
 * address comes from resources; the recipient, subject and bodies come from the constructor.
 * Transport.send delivers the message in one blocking call.
 */
package com.sollevia.chacondio.service;

import android.content.Context;

import com.sollevia.chacondio.ChaconDioApplication;
import com.sollevia.chacondio.R;

import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * Sends one mail, as text and HTML, through the SMTP server that the resources name. send()
 * blocks: call it off the main thread.
 */
public class MailService {

    private final String mAddress;
    private final String mSubject;
    private final String mTextBody;
    private final String mHtmlBody;

    public MailService(String address, String subject, String textBody, String htmlBody) {
        mAddress = address;
        mSubject = subject;
        mTextBody = textBody;
        mHtmlBody = htmlBody;
    }

    public void send() throws Exception {
        // Reading resources through the application object means callers pass no Context.
        Context context = ChaconDioApplication.getApplication();
        Properties properties = new Properties();
        properties.put("mail.smtp.host", context.getString(R.string.mail_smtp_host));
        // The port is stored as an integer resource but is given to the mail properties as a
        // string.
        properties.put("mail.smtp.port", String.valueOf(context.getResources().getInteger(R.integer.mail_smtp_port)));
        Session session = Session.getInstance(properties);

        MimeBodyPart text = new MimeBodyPart();
        text.setText(mTextBody, "UTF-8");
        MimeBodyPart html = new MimeBodyPart();
        html.setContent(mHtmlBody, "text/html; charset=UTF-8");
        // In multipart/alternative, a mail reader shows the last part it can render. Text goes
        // first and HTML last, so HTML-capable readers show the HTML and others fall back to the
        // text.
        MimeMultipart body = new MimeMultipart("alternative");
        body.addBodyPart(text);
        body.addBodyPart(html);

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(context.getString(R.string.mail_from)));
        // An address that InternetAddress cannot parse throws before anything is sent.
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(mAddress));
        message.setSubject(mSubject, "UTF-8");
        message.setContent(body);
        // Connection and delivery failures propagate as exceptions through send's throws clause.
        Transport.send(message);
    }
}
