/*
 * STAND-IN, not part of the app: the mail server of the runs here. GreenMail (a served SMTP
 * server) takes the mail on 127.0.0.1 and this prints each message it received.
 */
package com.sollevia.stub.mail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

public class SmtpStandIn {

    /** Argument: the SMTP port (the app's mail_smtp_port). */
    public static void main(String[] args) throws Exception {
        GreenMail mail = new GreenMail(new ServerSetup(Integer.parseInt(args[0]), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        System.out.println("smtp stand-in ready");
        for (int seen = 0; ; Thread.sleep(300)) {
            MimeMessage[] messages = mail.getReceivedMessages();
            for (; seen < messages.length; seen++) {
                MimeMessage message = messages[seen];
                System.out.println("mail to " + GreenMailUtil.getAddressList(message.getAllRecipients())
                        + ", subject " + message.getSubject() + ":\n" + GreenMailUtil.getBody(message));
                System.out.flush();
            }
        }
    }
}
