/*
 * Each call to sendEmail builds its own session from the current system properties, fills a
 * MimeMessage from the fixed sender, the subject given at construction and the caller's body and
 * recipients, and sends it. The object keeps nothing but the subject, so one Mail can send many
 * messages.
 */
package com.mivitra.taxidriver.client.core.utils;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A plain-text mail sent by SMTP. The mail host is the setting mail.smtp.host / mail.smtp.port
 * (system properties), smtp.mail.example:25 when unset.
 */
public class Mail {

    private static final String FROM = "gps.tracking@mail.example";

    private final String mSubject;

    public Mail(String subject) {
        mSubject = subject;
    }

    public void sendEmail(String body, String to) throws MessagingException {
        Properties props = new Properties();
        // The properties are read on every send, so a change takes effect on the next mail.
        props.setProperty("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.mail.example"));
        props.setProperty("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(new InternetAddress(FROM));
        // InternetAddress.parse takes a comma-separated list, so one call can reach several
        // recipients; a badly formed list throws AddressException, which is a MessagingException.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        message.setSubject(mSubject);
        message.setSentDate(new Date());
        message.setText(body);
        // Transport.send connects to the host and blocks until the message is accepted or a
        // MessagingException is thrown; on Android this network call cannot run on the main
        // thread.
        Transport.send(message);
    }
}
